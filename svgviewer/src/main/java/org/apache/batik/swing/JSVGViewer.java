package org.apache.batik.swing;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.InputMap;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.swing.gvt.GVTTreeRendererAdapter;
import org.apache.batik.swing.gvt.GVTTreeRendererEvent;
import org.apache.batik.swing.gvt.JGVTComponent;
import org.w3c.dom.Document;

/**
 * The viewer of SVGViewerApplet: a canvas with the keys of a keymap, and a thumbnail overview of
 * the whole document that a toggle shows and hides. The toggle's action command is its new state,
 * "true" or "false"; its starting state is the applet's THUMBNAIL_STATE parameter.
 */
public class JSVGViewer extends JPanel
{
	private static final long serialVersionUID = 1L;

	/** A canvas that lets its bridge context be read. */
	public static class ViewCanvas extends JSVGCanvas
	{
		private static final long serialVersionUID = 1L;

		public BridgeContext getBridgeContext() {
			return bridgeContext;
		}
	}

	public ViewCanvas viewCanvas = new ViewCanvas();

	public JGVTComponent thumbnail = new JGVTComponent(false, false);
	public JToggleButton thumbnailToggle = new JToggleButton("Thumbnail");

	public JSVGViewer(Applet applet, String keymapFile, int width, int height) {
		super(new BorderLayout());
		setPreferredSize(new Dimension(width, height));
		// Scripts and executeScript need an update manager, which only a dynamic document has.
		viewCanvas.setDocumentState(JSVGCanvas.ALWAYS_DYNAMIC);
		readKeymap(keymapFile);

		thumbnail.setPreferredSize(new Dimension(width / 4, height / 4));
		thumbnail.setVisible(false);
		viewCanvas.addGVTTreeRendererListener(new GVTTreeRendererAdapter() {
			public void gvtRenderingCompleted(GVTTreeRendererEvent e) {
				showThumbnail();
			}
		});
		// The item listener runs before the action listeners, which then read the new state.
		thumbnailToggle.setActionCommand("false");
		thumbnailToggle.addItemListener(e -> {
			thumbnailToggle.setActionCommand(String.valueOf(thumbnailToggle.isSelected()));
			thumbnail.setVisible(thumbnailToggle.isSelected());
			validate(); // the thumbnail renders at the size it has
			showThumbnail();
		});
		if (applet instanceof ActionListener)
			thumbnailToggle.addActionListener((ActionListener) applet);
		thumbnailToggle.setSelected("true".equalsIgnoreCase(applet.getParameter("THUMBNAIL_STATE")));

		add(thumbnailToggle, BorderLayout.NORTH);
		add(viewCanvas, BorderLayout.CENTER);
		add(thumbnail, BorderLayout.EAST);
	}

	/** Puts each KeyStroke of the keymap, a java.util.Properties XML resource, to its canvas action. */
	protected void readKeymap(String keymapFile) {
		Properties keymap = new Properties();
		try (InputStream in = JSVGViewer.class.getResourceAsStream(keymapFile)) {
			keymap.loadFromXML(in);
		} catch (IOException e) {
			System.err.println("Cannot read the keymap " + keymapFile + ": " + e);
		}
		InputMap keys = viewCanvas.getInputMap();
		for (String key : keymap.stringPropertyNames())
			keys.put(KeyStroke.getKeyStroke(key), keymap.getProperty(key));
	}

	/** Shows the canvas's graphics in the visible thumbnail, scaled to fit. */
	protected void showThumbnail() {
		GraphicsNode node = viewCanvas.getGraphicsNode();
		Rectangle2D bounds = node == null ? null : node.getBounds();
		if (!thumbnail.isVisible() || bounds == null)
			return;
		Dimension size = thumbnail.getPreferredSize();
		double scale = Math.min(size.width / bounds.getWidth(), size.height / bounds.getHeight());
		AffineTransform fit = AffineTransform.getScaleInstance(scale, scale);
		fit.translate(-bounds.getX(), -bounds.getY());
		thumbnail.setGraphicsNode(node);
		thumbnail.setRenderingTransform(fit);
	}

	public void setDocument(Document doc) {
		viewCanvas.setDocument(doc);
	}

	/** Stops the canvas and lets go of its document, which Batik does on the Swing thread. */
	public void destroy() {
		SwingUtilities.invokeLater(() -> {
			viewCanvas.dispose(); // stops the canvas's work first
			thumbnail.setGraphicsNode(null);
			removeAll();
		});
	}
}
