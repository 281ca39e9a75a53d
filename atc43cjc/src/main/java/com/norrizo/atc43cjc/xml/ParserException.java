/*
 * Checked exception whose message defaults to a generic text when none is supplied.
 */
package com.norrizo.atc43cjc.xml;

public class ParserException extends Exception {
    public ParserException() {
        super("Unspecified parser exception.");
    }

    public ParserException(String message) {
        super(message);
    }
}
