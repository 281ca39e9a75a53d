/*
 * Embeds a Batik SVG viewer in an applet and links page JavaScript with the SVG document's
 * ECMAScript. init parses the SVG named by the svgFile parameter, and start hands it to the
 * viewer. When the tree build finishes, gvtBuildCompleted binds the applet into the SVG
 * interpreter so scripts can call back into it. executeScript queues page-supplied scripts, which
 * run evaluates on Batik's update thread. A thumbnail state is kept in a browser cookie:
 * getParameter reads it, and action events write it with a thirty-day expiry.
 */
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.JApplet;

import netscape.javascript.JSObject;

import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.UpdateManager;
import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.script.Interpreter;
import org.apache.batik.swing.JSVGViewer;
import org.apache.batik.swing.svg.GVTTreeBuilderEvent;
import org.apache.batik.swing.svg.GVTTreeBuilderListener;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Document;

public class SVGViewerApplet extends JApplet
   implements GVTTreeBuilderListener, ActionListener, Runnable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Null after stop() has released the viewer; start() checks this to decide whether init must
	 * build everything again.
	 */
	protected JSVGViewer viewer = null;

    protected Document doc;
	private String svgFile;
    private String mainData;

    /** Creates viewer in a JApplet */
    public void init() {
	getContentPane().setLayout(new BorderLayout());
	mainData = getParameter("mainData") ;

	int width  = this.getWidth();
	int height = this.getHeight();

	viewer = new JSVGViewer(this, "keymap.xml", width, height);

	// Registered on the canvas, so gvtBuildCompleted fires each time start() sets a document.
	viewer.viewCanvas.addGVTTreeBuilderListener(this);
	getContentPane().add("Center", viewer);
	try {

	    String parser = XMLResourceDescriptor.getXMLParserClassName();
	    SAXSVGDocumentFactory f = new SAXSVGDocumentFactory(parser);

	    String isSvgContent = this.getParameter("isSvgContent") ;
	    svgFile = this.getParameter("svgFile") ;

	    // When isSvgContent is "true" in any case, svgFile holds the SVG markup itself, parsed
	    // from its UTF-8 bytes with the code base as document URI; otherwise svgFile is a path
	    // resolved against the code base.
	    if ( (isSvgContent != null) && isSvgContent.toLowerCase().equals("true") ) {
		doc = f.createDocument ((getCodeBase().toString()), new ByteArrayInputStream(svgFile.getBytes("UTF8")) );
	    }
	    else {
		URL docUrl = new URL (getCodeBase(), svgFile);
		doc = f.createDocument(docUrl.toString());
	    }

	} catch (Exception ex) {
	    // A parse failure is only printed, leaving doc null or unchanged for start().
	    ex.printStackTrace();
	}
    }

    /** Shows the document parsed in init; when stop() has released the viewer, init builds both again */
    public void start() {
	try {
	    if (viewer == null) {
		init();
		validate();
	    }
	    viewer.setDocument (doc);
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    public void stop() {
	// Dropping every field here makes the next start() go through init and read the parameters
	// again.
	doc = null;
	svgFile = null;
	mainData = null;
	viewer.destroy();
	getContentPane().remove(viewer);
	viewer = null;
	super.stop();
    }

    // ------------------- implementation of the GVTTreeBuilderListener

    public void gvtBuildCompleted(GVTTreeBuilderEvent e) {
	try {
	    // The bound value is always the string "false".
	    String isThumbnail = "false";

	    BridgeContext bridgeContext = viewer.viewCanvas.getBridgeContext();

	    if (bridgeContext != null) {
		Interpreter interpreter = bridgeContext.getInterpreter("text/ecmascript");
		if (interpreter != null) {
		    // Exposes this applet's public methods to SVG scripts under the name "applet".
		    interpreter.bindObject("applet", this);
		    interpreter.bindObject("isThumbnail", isThumbnail);
		}
	    }

	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    // --------------------- empty implementation of the GVTTreeBuilderListener

    public void gvtBuildCancelled(GVTTreeBuilderEvent e) { }
    public void gvtBuildFailed(GVTTreeBuilderEvent e) { }
    public void gvtBuildStarted(GVTTreeBuilderEvent e) { }

    // ----------------------------- additional methods

    public int getClientWidth() {
	return viewer.getWidth();
    }

    public int getClientHeight() {
	return viewer.getHeight();
    }

    public Object getWindow() {
	return JSObject.getWindow(this);
    }

    public Object executeMethod(String methodName,Object[] args) {
        // Calls a global function of the page's window with the given arguments and returns its
        // result.
        return JSObject.getWindow(this).call(methodName,args);
    }

    public Object getDocument() {
	JSObject win = JSObject.getWindow(this);
	return win.getMember("document");
    }

    public void resetDigramTransform() {
	viewer.viewCanvas.resetRenderingTransform();
    }

    private String scriptString = "";
    public void executeScript(String script) {

	// Each call queues its own script; a shared pending one would be overwritten by the next call.
	UpdateManager updateManager = viewer.viewCanvas.getUpdateManager();
	// run() executes on the update thread, so evaluation is serialised with Batik's own document
	// changes.
	updateManager.getUpdateRunnableQueue().invokeLater(() -> { scriptString = script; run(); });
    }

    public String getMainData(){
	return mainData ;
    }

    public void setMainData(String mainData){
	this.mainData = mainData ;
    }

    /** Evaluates the pending script on the update queue */
    public void run() {

	BridgeContext bridgeContext = viewer.viewCanvas.getBridgeContext();
        Interpreter interpreter = bridgeContext.getInterpreter("text/ecmascript");
	// scriptString is reset after evaluation, so a later run() with nothing queued does nothing.
	if ( (interpreter != null) && (scriptString != "") ) {
	    interpreter.evaluate(scriptString);
	    scriptString = "";
	}
    }

    // THUMBNAIL_STATE is read from the browser cookie instead of the applet parameters
    public String getParameter(String key) {

        if (key.equalsIgnoreCase("THUMBNAIL_STATE"))
            return (getThumbnailCookie());
        else
            return (super.getParameter(key));
    }

    public void actionPerformed(ActionEvent ae) {
	// The action command text becomes the stored thumbnail state.
	setThumbnailCookie(ae.getActionCommand());
    }

	static String COOKIE_KEY = "THUMBNAIL_STATE=";
	/**
	 * 16 characters, so at least 17 are needed for a value of one or more characters.
	 */
	static int COOKIE_KEY_LEN = COOKIE_KEY.length();
	static int COOKIE_KEY_LEN_PLUS_ONE = COOKIE_KEY_LEN + 1 ;

    public String getThumbnailCookie() {
    try {
        JSObject myBrowser = JSObject.getWindow(this);
        JSObject myDocument = (JSObject) myBrowser.getMember("document");
        String ckStr = (String) myDocument.getMember("cookie");
        // Splitting on ";" leaves a leading space on each later cookie, so the key is located with
        // indexOf rather than at position 0.
        String[] cookies = ckStr.split(";");

        for (int idx=0; idx<cookies.length; idx++) {
			int j = cookies[idx].indexOf(COOKIE_KEY) ;
			// Example: for the piece " THUMBNAIL_STATE=on", j is 1 and the length 19 is at least
			// 18, so the substring from 17, "on", is returned.
			if ( j >= 0 && cookies[idx].length() >= (j + COOKIE_KEY_LEN_PLUS_ONE) &&
				cookies[idx].substring(j, j + COOKIE_KEY_LEN).equalsIgnoreCase(COOKIE_KEY) ) {
				return cookies[idx].substring(j + COOKIE_KEY_LEN);
			}
        }
        return "";
    } catch (Exception e) {
        // Any failure, such as no reachable browser window or no cookie string, yields the same
        // empty result as a missing cookie.
        return "";
    }
    }

    public void setThumbnailCookie(String text) {
    try {
        JSObject myBrowser = JSObject.getWindow(this);
        JSObject myDocument = (JSObject) myBrowser.getMember("document");
        String cText = "THUMBNAIL_STATE=" + text + ";";
        GregorianCalendar gc = new GregorianCalendar();
        // The expiry is thirty days from now, written as day name, day, month abbreviation and
        // two-digit year in US form, followed by a fixed GMT time.
        gc.add(GregorianCalendar.DAY_OF_MONTH, 30);
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yy", Locale.US);
        String dText = " expires=" + sdf.format(gc.getTime()) + " 00:00:01 GMT";
        
        // Assigning document.cookie adds or replaces only this one cookie. Errors are ignored, so
        // the state is simply not saved.
        myDocument.setMember("cookie", cText+dText);
    } catch (Exception e) {
	}
    }

}
