/*
 * Stand-in for the browser page and its Java Plug-in, the host of the applets.
 *
 *   java --limit-modules java.se -cp <classes and jars> browser.AppletViewer <page.html>
 *
 * Shows the page's first applet in a window. The page's window object prints what its script
 * would run; its document keeps cookies. Each line on standard input is page script that calls a
 * public method of the applet: "method arg ...".
 */
package browser;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;

import netscape.javascript.JSObject;

public class AppletViewer extends JSObject implements AppletStub, AppletContext {

    private static final Pattern APPLET = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    /** Every line the page printed, in order, where a test can read it. */
    public final List<String> printed = Collections.synchronizedList(new ArrayList<String>());
    public final Applet applet;
    public final JFrame frame;

    private final URL documentBase;
    private final URL codeBase;
    private final Map<String, String> parameters = new HashMap<String, String>();
    private final Document document = new Document();

    public static void main(String[] args) throws Exception {
        AppletViewer page = open(new File(args[0]));
        BufferedReader script = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = script.readLine()) != null; )
            page.script(line);
    }

    /** Loads the page, shows its applet in a window, then calls init() and start(). */
    public static AppletViewer open(File page) throws Exception {
        String html = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
        return new AppletViewer(page.toURI().toURL(), html);
    }

    private AppletViewer(URL page, String html) throws Exception {
        Matcher tag = APPLET.matcher(html);
        if (!tag.find())
            throw new IllegalArgumentException("no <applet> tag in " + page);
        Map<String, String> attributes = attributes(tag.group(1));
        Matcher param = PARAM.matcher(tag.group(2));
        while (param.find()) {
            Map<String, String> p = attributes(param.group(1));
            parameters.put(p.get("name").toLowerCase(), p.get("value"));
        }
        documentBase = page;
        String codebase = attributes.get("codebase");
        codeBase = new URL(page, codebase == null ? "." : codebase.endsWith("/") ? codebase : codebase + "/");

        String code = attributes.get("code").replaceAll("\\.class$", "").replace('/', '.');
        applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
        applet.setStub(this);
        applet.setPreferredSize(new Dimension(Integer.parseInt(attributes.get("width")),
                Integer.parseInt(attributes.get("height"))));

        // The applets create images in init(), which needs a displayable component.
        frame = new JFrame(page.toString());
        frame.add(applet);
        frame.pack();
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
                System.exit(0);
            }
        });
        frame.setVisible(true);
        applet.init();
        frame.validate();
        applet.start();
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> attributes = new HashMap<String, String>();
        Matcher a = ATTRIBUTE.matcher(text);
        while (a.find()) {
            String value = a.group(2) != null ? a.group(2) : a.group(3) != null ? a.group(3) : a.group(4);
            attributes.put(a.group(1).toLowerCase(), value.replace("&lt;", "<").replace("&gt;", ">")
                    .replace("&quot;", "\"").replace("&amp;", "&"));
        }
        return attributes;
    }

    /** Page script: calls the applet's public method whose parameters are all String. */
    public void script(String line) {
        String[] words = line.trim().split("\\s+", 2);
        if (words[0].isEmpty())
            return;
        for (Method method : applet.getClass().getMethods()) {
            int count = method.getParameterCount();
            String[] args = count == 0 ? new String[0] : (words.length > 1 ? words[1] : "").split("\\s+", count);
            if (!method.getName().equals(words[0]) || args.length != count
                    || !Arrays.stream(method.getParameterTypes()).allMatch(String.class::equals))
                continue;
            try {
                print(words[0] + " -> " + method.invoke(applet, (Object[]) args));
            } catch (InvocationTargetException e) {
                print(words[0] + " -> " + e.getCause());
            } catch (IllegalAccessException e) {
                print(words[0] + " -> " + e);
            }
            return;
        }
        print(words[0] + " -> no such method");
    }

    /** Ends the applet as the browser does when the page is left. */
    public void close() {
        applet.stop();
        applet.destroy();
        frame.dispose();
    }

    private void print(String line) {
        System.out.println(line);
        printed.add(line);
    }

    // ------------------------------------------------------------- AppletStub

    public boolean isActive() {
        // Always true here, while a browser's stub reports the applet inactive once stop() is
        // called.
        return true;
    }

    public URL getDocumentBase() {
        return documentBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return parameters.get(name.toLowerCase());
    }

    public AppletContext getAppletContext() {
        return this;
    }

    /** The page keeps the size that its tag gives. */
    public void appletResize(int width, int height) {
    }

    // ----------------------------------------------------------- AppletContext

    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        // Always null in this stub, unlike a browser's context, which returns the applet of that
        // name on the page.
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(List.of(applet));
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target) {
        // Only prints the URL and target, while a browser loads the document in that target.
        print("showDocument " + url + " " + target);
    }

    public void showStatus(String status) {
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }

    // ------------------------------------------------------ the window object

    public Object call(String name, Object... args) {
        List<String> texts = new ArrayList<String>();
        for (Object arg : args == null ? new Object[0] : args)
            texts.add(String.valueOf(arg));
        // Prints the call and returns null, while a browser runs the script function and returns
        // its result.
        print("call " + name + "(" + String.join(", ", texts) + ")");
        return null;
    }

    public Object eval(String script) {
        // Prints the script instead of evaluating it, and always returns null.
        print("eval " + script);
        return null;
    }

    public String toString() {
        return "[object Window]";
    }

    public Object getMember(String name) {
        // Only document is a member here, while a browser's window object has many more.
        return name.equals("document") ? document : null;
    }

    public void setMember(String name, Object value) {
    }

    public void removeMember(String name) {
    }

    public Object getSlot(int index) {
        return null;
    }

    public void setSlot(int index, Object value) {
    }

    /** The browser's cookie jar, which every page of this process shares. */
    public static final Map<String, String> cookies = new LinkedHashMap<String, String>();

    /** The page's document: its cookie member reads and writes the cookie jar. */
    static class Document extends JSObject {

        public Object getMember(String name) {
            if (!name.equals("cookie"))
                return null;
            List<String> pairs = new ArrayList<String>();
            synchronized (cookies) {
                for (Map.Entry<String, String> cookie : cookies.entrySet())
                    pairs.add(cookie.getKey() + "=" + cookie.getValue());
            }
            return String.join("; ", pairs);
        }

        /** "NAME=value; expires=..." stores or replaces NAME. */
        public void setMember(String name, Object value) {
            if (!name.equals("cookie"))
                return;
            // Only the NAME=value part is kept, so expires and path are dropped and a stored
            // cookie never expires, unlike in a browser.
            String pair = String.valueOf(value).split(";", 2)[0];
            int equals = pair.indexOf('=');
            synchronized (cookies) {
                cookies.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
            }
        }

        public String toString() {
            return "[object HTMLDocument]";
        }

        public Object call(String name, Object... args) {
            return null;
        }

        public Object eval(String script) {
            return null;
        }

        public void removeMember(String name) {
        }

        public Object getSlot(int index) {
            return null;
        }

        public void setSlot(int index, Object value) {
        }
    }
}
