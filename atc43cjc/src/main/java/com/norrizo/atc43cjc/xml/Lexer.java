/*
 * Splits XML-like text from a BufferedReader into short token codes, one per getSymbol call; for
 * names and quoted attribute values, the token's text is kept in a field and read back through
 * getText. Whitespace is skipped, newlines are counted for getLineNumber and error messages, and
 * "<!-- -->" comments produce no token. Lookahead uses mark and reset on the reader, so the
 * constructor rejects readers without mark support.
 */
package com.norrizo.atc43cjc.xml;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;

public class Lexer
{    
    // Symbols
    public static final short EOF = 0;
    public static final short LT = 1;
    public static final short GT = 2;
    public static final short EQ = 3;
    public static final short SLASH = 4;
    public static final short NAME = 5;
    public static final short ATTR_VALUE = 6;
    public static final short QUESTION = 7;
    public static final short NULL = 8;

    BufferedReader inputStream = null;
    /**
     * Holds the text of the last NAME or ATTR_VALUE; other tokens leave it unchanged.
     */
    String yytext ="";
    /**
     * Counts '\n' characters consumed outside quoted values, starting at zero.
     */
    long yyline = 0;

    public Lexer(BufferedReader input) throws LexerException
    {
        inputStream = input;

        if(!inputStream.markSupported())
        {
            throw new LexerException("Fatal error: mark operation not supported by the input stream.");
        }
        
    }

    public long getLineNumber() 
    {
        return yyline;
    }

    public short getSymbol() throws IOException, LexerException
    {    
        int c;

        try
        {
            while(true)
            {
                c = inputStream.read();
        
                switch(c)
                {
                    case' ':
                    case'\t':
                    case'\r':
                        break;
                    case'\n':
                        yyline++;
                        break;
                    case'<':
                    	inputStream.mark(4);
                    	int question = inputStream.read();
                    	int hyphen1 = inputStream.read();
                    	int hyphen2 = inputStream.read();
                    	if(question == '!' && hyphen1 == '-' && hyphen2 == '-' )
                    	{
                    		// skip comment up to the closing "-->"
                    		hyphen2 = -1;
	                    	while(!(hyphen1 == '-' && hyphen2 == '-' ))
	                    	{
	                    		hyphen1 = hyphen2;
	                    		hyphen2 = inputStream.read();
	                    		if(hyphen2 == -1)
	                    			throw new EOFException();
	                    		if(hyphen2 == '\n')
	                    			yyline++;
	                    	}
	                    	// The "--" must be followed at once by '>', otherwise the comment is
	                    	// rejected.
	                    	c = inputStream.read();
	                    	if( c != '>' )
	                    		throw new LexerException( "Wrong comment, line: " + yyline );
	                    	// Leaving the switch continues the outer loop, so the comment yields
	                    	// no token.
	                    	break;
                    	}
                    	else
                    	{
                    		inputStream.reset();
                    		return LT;
                    	}
                    	
                    case'>':
                        return GT;
                    case'=':
                        return EQ;
                    case'/':
                        return SLASH;
                    case'?':
                        return QUESTION;
                    default:
                        // A name starts with a letter, '_' or ':' and continues with isNameChar
                        // characters.
                        if(isLetter(c) || c == '_' || c == ':')
                        {    
                            StringBuffer szText = new StringBuffer();
                            do
                            {
                                szText.append((char)c);
                                // Marking before each read lets the first non-name character be
                                // pushed back, so "id=" yields NAME "id" and leaves '=' for the
                                // next call.
                                inputStream.mark(2);
                                c = inputStream.read();
                            }while(isNameChar(c));
                            inputStream.reset();
    
                            yytext = szText.toString();
                            return NAME;
                        }
        
                        // Everything up to the next double quote is taken literally, with no
                        // escapes. Newlines inside the value do not advance yyline.
                        if(c == '\"')
                        {
                            StringBuffer szText = new StringBuffer();
                            c = inputStream.read();                        
                            while(c != '\"')
                            {
                                if(c == -1)
                                    throw new EOFException();
                                szText.append((char)c);
                                c = inputStream.read();
                            }
                    
                            yytext = szText.toString();
                            return ATTR_VALUE;
                        }
        
                        // End of input between tokens gives NULL. End of input inside a comment or
                        // a quoted value throws EOFException, which the catch turns into EOF.
                        if(c == -1)
                        {
                            return NULL;
                        }
                        // Any other character, for example '&' or a single quote, is rejected.
                        throw new LexerException("Unexpected symbol: " + (char)c);
                }
            }
        }
        catch(EOFException exEOF)
        {
            return EOF;
        }    
    }

    public String getText()
    {
        return yytext;
    }
    
    /**
     * Only ASCII letters are accepted.
     */
    private boolean isLetter(int c)
    {
        if((c >= 'A' && c <= 'Z') ||
            (c >= 'a' && c <= 'z'))
        return true;
        
        return false;
    }
    
    private boolean isNameChar(int c)
    {
        if((c >= 'A' && c <= 'Z') ||
            (c >= 'a' && c <= 'z') ||
            (c >= '0' && c <= '9') ||
            (c == '.') || (c == '-') || (c == '_') || (c == ':'))
        return true;
        
        return false;
    }    
    
}
