/*
 * Runs SVGViewerApplet inside AppletViewer from an HTML page and checks what it draws and how it
 * answers commands, keys, clicks and cookies. The open method fills the shared fields page, applet
 * and canvas, so it must run before the text, pixel, script or key helpers are used. Each test
 * then drives the applet through page commands and Swing events. Where a result appears later, the
 * test waits for it with waitFor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.batik.swing.JSVGViewer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

import browser.AppletViewer;

/** The jobs of SVGViewerApplet, started from its example page through the applet host. */
public class SVGViewerAppletTest {
    static final File EXAMPLE = new File("example/index.html");

    AppletViewer page;
    SVGViewerApplet applet;
    JSVGViewer.ViewCanvas canvas;

    @Before
    public void noCookies() {
        // The cookie store is static and shared by every test. Clearing it stops a thumbnail state
        // saved by one test from changing how the next page opens.
        AppletViewer.cookies.clear();
    }

    @After
    public void close() {
        // page stays null if a test fails before open. A test that reopens a page has replaced
        // page, so this closes the last page opened.
        if (page != null)
            page.close();
    }

    /**
     * Checks the condition every 20 ms and fails the test once 15 seconds have passed. An
     * interrupt is rethrown unchecked so the test ends instead of looping.
     */
    static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Opens the page and waits until the diagram is drawn and its scripts have run. */
    void open(File file) throws Exception {
        page = AppletViewer.open(file);
        applet = (SVGViewerApplet) page.applet;
        canvas = applet.viewer.viewCanvas;
        // The diagram counts as ready once the canvas has an update manager and an offscreen
        // image, and the data text is no longer "Data". For the inline markup the text is
        // "inline", so that last check passes at once.
        waitFor(() -> canvas.getUpdateManager() != null && canvas.getOffScreen() != null
            && !text("data").equals("Data"));
    }

    String text(String id) {
        // getTextContent joins the text of all descendants, so nested text nodes are read as one
        // string.
        return applet.doc.getElementById(id).getTextContent();
    }

    /** The colour drawn at a point of the document. */
    int pixel(double x, double y) {
        // Maps document coordinates to canvas pixels with the current rendering transform. For
        // example, a scale of 2 with no translation turns (300, 120) into pixel (600, 240).
        Point2D at = canvas.getRenderingTransform().transform(new Point2D.Double(x, y), null);
        BufferedImage image = canvas.getOffScreen();
        // The mask drops the alpha byte, so results compare with plain 0xRRGGBB values.
        return image.getRGB((int) at.getX(), (int) at.getY()) & 0xFFFFFF;
    }

    String script(String line) {
        page.script(line);
        // The reply to a command is the last line printed, in the form "name -> result".
        return page.printed.get(page.printed.size() - 1);
    }

    @Test
    public void showsTheSvgFileAndInlineMarkup() throws Exception {
        open(EXAMPLE);
        assertEquals(0xFFA500, pixel(300, 120)); // the orange circle
        page.close();

        File inline = File.createTempFile("inline", ".html");
        // With isSvgContent set, svgFile carries the SVG markup itself, HTML-escaped inside the
        // attribute.
        Files.write(inline.toPath(), ("<applet code=\"SVGViewerApplet\" width=\"200\" height=\"200\">"
            + "<param name=\"isSvgContent\" value=\"true\"><param name=\"svgFile\" value=\""
            + "&lt;svg xmlns=&quot;http://www.w3.org/2000/svg&quot; width=&quot;100&quot; height=&quot;100&quot;&gt;"
            + "&lt;rect width=&quot;100&quot; height=&quot;100&quot; fill=&quot;#00ff00&quot;/&gt;"
            + "&lt;text id=&quot;data&quot;&gt;inline&lt;/text&gt;&lt;/svg&gt;\"></applet>").getBytes("UTF-8"));
        open(inline);
        assertEquals(0x00FF00, pixel(50, 50));
    }

    @Test
    public void diagramScriptsSeeTheAppletAndShareMainData() throws Exception {
        open(EXAMPLE);
        waitFor(() -> text("data").equals("Data: Order 42")); // the onload script
        script("setMainData Order 43");
        script("executeScript showData()");
        waitFor(() -> text("data").equals("Data: Order 43"));
        // isThumbnail is visible to the diagram's scripts, and it is false in the main view.
        script("executeScript applet.setMainData(isThumbnail + ' from the diagram')");
        waitFor(() -> "false from the diagram".equals(applet.getMainData()));
        assertEquals("getMainData -> false from the diagram", script("getMainData"));
    }

    @Test
    public void executeScriptChangesTheDocument() throws Exception {
        open(EXAMPLE);
        script("executeScript document.getElementById('box').setAttribute('fill', 'red')");
        script("executeScript document.getElementById('data').firstChild.data = 'second'"); // at once
        waitFor(() -> pixel(100, 120) == 0xFF0000 && text("data").equals("second"));
        assertEquals("red", ((Element) applet.doc.getElementById("box")).getAttribute("fill"));
    }

    void key(String key) throws Exception {
        // Runs on the event thread and calls the action bound to the keystroke with a null event.
        // A key with no binding fails with a NullPointerException.
        SwingUtilities.invokeAndWait(() ->
            canvas.getActionMap().get(canvas.getInputMap().get(KeyStroke.getKeyStroke(key))).actionPerformed(null));
    }

    @Test
    public void keymapKeysZoomScrollAndReset() throws Exception {
        open(EXAMPLE);
        AffineTransform start = canvas.getRenderingTransform();
        key("ADD");
        assertTrue(canvas.getRenderingTransform().getScaleX() > start.getScaleX());
        key("RIGHT");
        AffineTransform moved = canvas.getRenderingTransform();
        // The delta of 0.5 requires the translation to move by more than half a pixel.
        assertNotEquals(start.getTranslateX(), moved.getTranslateX(), 0.5);
        script("resetDigramTransform");
        assertEquals(start, canvas.getRenderingTransform());

        key("control O");
        assertTrue(canvas.getRenderingTransform().getScaleX() < start.getScaleX());
        key("HOME");
        assertEquals(start, canvas.getRenderingTransform());
    }

    @Test
    public void clientSizeWindowDocumentAndPageFunctions() throws Exception {
        open(EXAMPLE);
        assertEquals("getClientWidth -> 400", script("getClientWidth"));
        assertEquals("getClientHeight -> 300", script("getClientHeight"));
        assertEquals("getWindow -> [object Window]", script("getWindow"));
        assertEquals("getDocument -> [object HTMLDocument]", script("getDocument"));

        // The box is hit at its document point (100, 120), mapped to screen pixels. The press,
        // release and click events are dispatched straight to the canvas.
        Point2D box = canvas.getRenderingTransform().transform(new Point2D.Double(100, 120), null);
        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED})
            canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
                (int) box.getX(), (int) box.getY(), 1, false, MouseEvent.BUTTON1));
        // The page prints this line when the diagram's click handler calls the page function.
        waitFor(() -> page.printed.contains("call boxClicked(box)"));
    }

    @Test
    public void thumbnailToggleIsKeptInTheCookie() throws Exception {
        open(EXAMPLE);
        JSVGViewer viewer = applet.viewer;
        assertFalse(viewer.thumbnailToggle.isSelected());
        assertFalse(viewer.thumbnail.isVisible());
        SwingUtilities.invokeAndWait(viewer.thumbnailToggle::doClick);
        assertTrue(viewer.thumbnail.isVisible());
        waitFor(() -> viewer.thumbnail.getOffScreen() != null);
        assertEquals("true", AppletViewer.cookies.get("THUMBNAIL_STATE"));
        page.close();

        // The cookie set above was not cleared, so this page must open with the thumbnail shown.
        open(EXAMPLE);
        assertTrue(applet.viewer.thumbnailToggle.isSelected());
        assertTrue(applet.viewer.thumbnail.isVisible());
        SwingUtilities.invokeAndWait(applet.viewer.thumbnailToggle::doClick);
        assertFalse(applet.viewer.thumbnail.isVisible());
        assertEquals("false", AppletViewer.cookies.get("THUMBNAIL_STATE"));
    }

    @Test
    public void stopReleasesTheViewerAndStartShowsItAgain() throws Exception {
        open(EXAMPLE);
        JSVGViewer viewer = applet.viewer;
        assertEquals("stop -> null", script("stop"));
        assertNull(applet.viewer);
        assertNull(viewer.getParent());
        // The document and child components are released after stop returns, so the test waits for
        // them.
        waitFor(() -> canvas.getSVGDocument() == null && viewer.getComponentCount() == 0);

        assertEquals("start -> null", script("start")); // the browser comes back to the page
        // start builds a new viewer, so canvas must be read again or pixel would keep using the
        // released canvas.
        canvas = applet.viewer.viewCanvas;
        waitFor(() -> canvas.getOffScreen() != null && text("data").equals("Data: Order 42"));
        assertEquals(0xFFA500, pixel(300, 120));
    }
}
