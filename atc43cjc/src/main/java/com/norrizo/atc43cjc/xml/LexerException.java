/*
 * Checked exception for lexer errors; the no-argument form supplies a generic message.
 */
package com.norrizo.atc43cjc.xml;

public class LexerException extends Exception {
	
	public LexerException() {
		super("Unspecified lexer exception.");
	}
	
	public LexerException( final String gripe ) {
		super(gripe);
	}
	
}
