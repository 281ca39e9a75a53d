/*
 * Stand-in for the browser's Java Plug-in: the exception that its page script objects throw.
 */
package netscape.javascript;

public class JSException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public JSException(String message) {
        super(message);
    }
}
