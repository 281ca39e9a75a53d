/*
 * Stand-in for the browser's Java Plug-in: a script object of the page that hosts an applet.
 * The stand-in page, browser.AppletViewer, is the applet context and the window object at once.
 */
package netscape.javascript;

import java.applet.Applet;
import java.applet.AppletContext;

public abstract class JSObject {

    /** The window object of the page that hosts the applet. */
    public static JSObject getWindow(Applet applet) throws JSException {
        AppletContext page = applet.getAppletContext();
        if (page instanceof JSObject)
            return (JSObject) page;
        throw new JSException("the applet is not on a page");
    }

    public abstract Object call(String methodName, Object... args) throws JSException;

    public abstract Object eval(String script) throws JSException;

    public abstract Object getMember(String name) throws JSException;

    public abstract void setMember(String name, Object value) throws JSException;

    public abstract void removeMember(String name) throws JSException;

    public abstract Object getSlot(int index) throws JSException;

    public abstract void setSlot(int index, Object value) throws JSException;
}
