/*
 * Tests drive the tree control through its example page, opened in the applet host by TreePage,
 * and check the visible rows, the painted pixels, mouse and key handling, tooltips, scroll bars,
 * the page-script commands and the load callback. Rows are compared as the comma-joined names that
 * tree.rows() returns. Asynchronous work such as animation, icon loading and reloading is awaited
 * with waitFor. Every test leaves an open page in the shared field tree, because close() runs
 * after each test and closes it.
 */
package com.norrizo.atc43cjc;

import static com.norrizo.atc43cjc.TreePage.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import browser.AppletViewer;

import org.junit.After;
import org.junit.Test;

/** The jobs of the tree control, started from its example page through the applet host. */
public class AnimatedTreeControlTest {
   /**
    * Rows of the example tree as it opens: the root Products is shown and Hardware is open on
    * Servers, Laptops and Parts.
    */
   static final String START = "Products,Hardware,Servers,Laptops,Parts,News,Software,Help";

   /**
    * Page under test, assigned by each test; a test that closes it midway must reopen one before
    * it ends.
    */
   TreePage tree;

   @After
   public void close() {
      tree.close();
   }

   /**
    * Scans each pixel of the node's repaintBox and stops at the first match; the 0xFFFFFF mask
    * drops the alpha byte that getRGB returns. For example, a box at x 10 with width 3 checks
    * columns 10, 11 and 12, and an empty box returns false.
    */
   boolean hasPixel(BufferedImage image, Tree node, int rgb) {
      for (int x = node.repaintBox.x; x < node.repaintBox.x + node.repaintBox.width; x++)
         for (int y = node.repaintBox.y; y < node.repaintBox.y + node.repaintBox.height; y++)
            if ((image.getRGB(x, y) & 0xFFFFFF) == rgb)
               return true;
      return false;
   }

   /** The example page, its tree's root hidden. */
   static TreePage openHiddenRoot() throws Exception {
      // Copies the example tree.xml to a temporary file, adding hidden="yes" to the root by plain
      // text replacement, so the attribute must appear exactly as id="root" or the root stays
      // shown.
      File file = File.createTempFile("hidden", ".xml");
      Files.writeString(file.toPath(), Files.readString(new File(TreePage.EXAMPLE, "tree.xml").toPath())
         .replace("id=\"root\"", "id=\"root\" hidden=\"yes\""));
      return TreePage.open("treeStructureFile", file.toURI().toString());
   }

   @Test
   public void loadsAndDrawsTheTree() throws Exception {
      tree = TreePage.open();
      assertEquals(START, tree.rows());
      // Painting before every icon reports ALLBITS would draw half-loaded icons and break the
      // pixel checks below.
      waitFor(() -> tree.tc.imageList.images.stream() // the icons load in the background
         .allMatch(icon -> (tree.applet.checkImage((Image) icon, null) & ImageObserver.ALLBITS) != 0));
      // Image sized to the control, so each node's repaintBox lies inside it.
      BufferedImage image = new BufferedImage(tree.tc.getWidth(), tree.tc.getHeight(), BufferedImage.TYPE_INT_RGB);
      SwingUtilities.invokeAndWait(() -> tree.tc.paint(image.getGraphics())); // not while the Swing thread paints

      assertEquals(0xFFFFF0, image.getRGB(200, 5) & 0xFFFFFF); // bkgColor
      assertEquals(0xF0A030, image.getRGB(28, 8) & 0xFFFFFF); // the open folder icon of the root
      assertTrue(hasPixel(image, tree.row("help"), 0x4080E0)); // leafIconFile
      assertTrue(hasPixel(image, tree.row("laptops"), 0x008000)); // the node's color
      assertTrue(hasPixel(image, tree.row("servers"), 0x0000C0)); // linkTextColor
      assertTrue(hasPixel(image, tree.row("news"), 0x808080)); // the +/- box and the connection lines
      assertEquals("Dialog", tree.tc.getFont().getName());
   }

   @Test
   public void loadsCompressedInput() throws Exception {
      // Writes the same example tree once as gzip and once as a zip entry; each is opened with
      // useCompressedInput and must give the same rows as the plain file.
      File gzip = File.createTempFile("tree", ".xml.gz");
      try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gzip))) {
         Files.copy(new File(TreePage.EXAMPLE, "tree.xml").toPath(), out);
      }
      File zip = File.createTempFile("tree", ".zip");
      try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
         out.putNextEntry(new ZipEntry("tree.xml"));
         Files.copy(new File(TreePage.EXAMPLE, "tree.xml").toPath(), out);
      }
      for (File file : new File[] {gzip, zip}) {
         tree = TreePage.open("useCompressedInput", "true", "treeStructureFile", file.toURI().toString());
         assertEquals(START, tree.rows());
         // Closed inside the loop so the next open does not leave this page running.
         tree.close();
      }
      // Reopened only so the shared close() after the test has an open page.
      tree = TreePage.open();
   }

   @Test
   public void mouseTogglesSelectsAndFollowsLinks() throws Exception {
      tree = TreePage.open();
      Tree parts = tree.row("parts");
      // One click on the toggle box opens Parts and shows Disks; a second click closes it again,
      // awaited because the toggle animates.
      tree.mouse(MouseEvent.MOUSE_CLICKED, parts.toggleBox, 1, InputEvent.BUTTON1_MASK);
      waitFor(() -> tree.rows().contains("Parts,Disks"));
      tree.mouse(MouseEvent.MOUSE_CLICKED, parts.toggleBox, 1, InputEvent.BUTTON1_MASK);
      waitFor(() -> !parts.bOpen && !tree.rows().contains("Disks"));

      // A left click on a folder box selects the node and follows its link: showDocument gets the
      // absolute URI of servers.html with the target content, and selectionChanged is called with
      // the node's id.
      tree.mouse(MouseEvent.MOUSE_CLICKED, tree.row("servers").folderBox, 1, InputEvent.BUTTON1_MASK);
      waitFor(() -> tree.printed("showDocument " + new File(TreePage.EXAMPLE, "servers.html").getAbsoluteFile().toURI() + " content"));
      assertSame(tree.row("servers"), tree.tc.currentNode);
      assertTrue(tree.printed("eval javascript:selectionChanged('servers')"));

      tree.mouse(MouseEvent.MOUSE_CLICKED, tree.row("help").folderBox, 1, InputEvent.BUTTON1_MASK);
      waitFor(() -> tree.printed("eval javascript:showHelp()"));

      // The right button calls showMenu with the node's id instead of following the link.
      tree.mouse(MouseEvent.MOUSE_CLICKED, tree.row("laptops").folderBox, 1, InputEvent.BUTTON3_MASK);
      waitFor(() -> tree.printed("eval javascript:showMenu('laptops')"));

      // A double click both opens Parts and selects it.
      tree.mouse(MouseEvent.MOUSE_CLICKED, tree.row("parts").folderBox, 2, InputEvent.BUTTON1_MASK);
      waitFor(() -> tree.rows().contains("Parts,Disks") && tree.printed("eval javascript:selectionChanged('parts')"));
   }

   void key(int key, String selected) {
      // Calls keyPressed directly with no modifiers and no character, so focus is not needed, then
      // waits until the selected node has the expected id.
      tree.tc.keyPressed(new KeyEvent(tree.tc, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED));
      waitFor(() -> tree.tc.currentNode != null && selected.equals(tree.tc.currentNode.nodeID));
   }

   void key(int key, String selected, String rows) {
      key(key, selected);
      waitFor(() -> rows.equals(tree.rows()));
   }

   @Test
   public void keysMoveTheSelectionAndToggle() throws Exception {
      tree = TreePage.open();
      String closed = "Products,Hardware,News,Software,Help";
      // The first DOWN, with nothing selected yet, selects the root. RIGHT on the open Hardware
      // moves to its first child, LEFT on a child moves to the parent, and LEFT or RIGHT on
      // Hardware itself closes or opens it while the selection stays. BACK_SPACE goes to the
      // parent, ENTER on a folder toggles it, and DOWN then skips the closed children.
      key(KeyEvent.VK_DOWN, "root");
      key(KeyEvent.VK_DOWN, "hw");
      key(KeyEvent.VK_RIGHT, "servers");
      key(KeyEvent.VK_DOWN, "laptops");
      key(KeyEvent.VK_UP, "servers");
      key(KeyEvent.VK_LEFT, "hw");
      key(KeyEvent.VK_LEFT, "hw", closed);
      key(KeyEvent.VK_RIGHT, "hw", START);
      key(KeyEvent.VK_BACK_SPACE, "root");
      key(KeyEvent.VK_DOWN, "hw");
      key(KeyEvent.VK_ENTER, "hw", closed);
      key(KeyEvent.VK_DOWN, "news");
      key(KeyEvent.VK_DOWN, "sw");
      key(KeyEvent.VK_DOWN, "help");
      // ENTER on a node with a javascript link runs it, as a click would.
      key(KeyEvent.VK_ENTER, "help");
      waitFor(() -> tree.printed("eval javascript:showHelp()"));
   }

   @Test
   public void hoverShowsTooltipAndHandCursor() throws Exception {
      tree = TreePage.open();
      // A move with no button and no clicks over Servers, which has a tooltip and a link, turns
      // the tooltip on and shows the hand cursor; over Laptops the tooltip goes off and the
      // default cursor returns.
      tree.mouse(MouseEvent.MOUSE_MOVED, tree.row("servers").folderBox, 0, 0);
      assertTrue(tree.tc.tooltipsMonitor.bTooltipOn);
      assertEquals("Rack servers", tree.tc.tooltipsMonitor.tooltipText);
      assertEquals(Cursor.HAND_CURSOR, tree.tc.getCursor().getType());

      tree.mouse(MouseEvent.MOUSE_MOVED, tree.row("laptops").folderBox, 0, 0);
      assertFalse(tree.tc.tooltipsMonitor.bTooltipOn);
      assertEquals(Cursor.DEFAULT_CURSOR, tree.tc.getCursor().getType());
   }

   @Test
   public void scrollBarsAppearAndScroll() throws Exception {
      // A 100 by 100 page is too small for the tree, so both bars appear; the vertical bar's
      // maximum reaches the control's preferred height once layout is done.
      tree = TreePage.open("width", "100", "height", "100");
      waitFor(() -> tree.applet.hBar.isVisible() && tree.applet.vBar.getMaximum() == tree.tc.getPreferredSize().height);
      // Setting the bar values on the Swing thread fires their listeners, which copy the values
      // into the control's scroll positions.
      SwingUtilities.invokeAndWait(() -> { // as the user drags them
         tree.applet.vBar.setValue(36);
         tree.applet.hBar.setValue(10);
      });
      assertEquals(36, tree.tc.yScrollPosition);
      assertEquals(10, tree.tc.xScrollPosition);

      // The click must still select Laptops once the view is scrolled.
      tree.mouse(MouseEvent.MOUSE_CLICKED, tree.row("laptops").folderBox, 1, InputEvent.BUTTON1_MASK);
      waitFor(() -> tree.tc.currentNode == tree.row("laptops"));
   }

   @Test
   public void pageScriptAddsAndDeletesNodes() throws Exception {
      tree = TreePage.open();
      // addNode puts Tablets last under Hardware and prints its result, which last() returns as
      // "name -> value"; an unknown parent id gives false.
      tree.page.script("addNode hw node.xml");
      assertEquals("addNode -> true", tree.last());
      assertEquals("Products,Hardware,Servers,Laptops,Parts,Tablets,News,Software,Help", tree.rows());
      tree.page.script("addNode nothing node.xml");
      assertEquals("addNode -> false", tree.last());
      // open.xml is a test resource whose folder Insects is open, so Ant and Bee get rows at once.
      String open = getClass().getResource("/open.xml").toString(); // an open folder
      tree.page.script("addNode hw " + open);
      assertEquals("Products,Hardware,Servers,Laptops,Parts,Tablets,Insects,Ant,Bee,News,Software,Help", tree.rows());

      tree.page.script("deleteNode laptops");
      assertEquals("deleteNode -> true", tree.last());
      assertEquals("Products,Hardware,Servers,Parts,Tablets,Insects,Ant,Bee,News,Software,Help", tree.rows());
      tree.tc.paint(new BufferedImage(260, 160, BufferedImage.TYPE_INT_RGB).getGraphics()); // the sons' lines
      tree.page.script("expand parts");
      // Adding to and deleting from Parts while Hardware is collapsed changes no visible row.
      tree.page.script("collapse hw"); // Parts stays open, without a row
      tree.page.script("addNode parts node.xml");
      assertEquals("addNode -> true", tree.last());
      tree.page.script("deleteNode disks");
      assertEquals("deleteNode -> true", tree.last());
      assertEquals("Products,Hardware,News,Software,Help", tree.rows());
      tree.page.script("expand hw");
      assertEquals("Products,Hardware,Servers,Parts,Tablets,Tablets,Insects,Ant,Bee,News,Software,Help", tree.rows()); // Parts' Tablets, then Hardware's
      assertTrue(tree.row("parts").bOpen);
      // Rows are indexed from 0 with Products at 0, so News at index 9 sits at 9 times yStep.
      assertEquals(9 * tree.tc.yStep, tree.row("news").repaintBox.y);
      // Deleting a folder removes the rows of its whole subtree.
      tree.page.script("deleteNode hw");
      assertEquals("Products,News,Software,Help", tree.rows());
      tree.page.script("deleteNode nothing");
      assertEquals("deleteNode -> false", tree.last());
      tree.page.script("expand sw");
      tree.page.script("addNode sw " + open); // at the end of the rows
      assertEquals("addNode -> true", tree.last());
      assertEquals("Products,News,Software,Editor,Insects,Ant,Bee,Help", tree.rows());

      tree.close();
      // With the root hidden, Hardware takes index 0: after News is deleted, Help moves to index
      // 5, and a node added under the root takes index 6.
      tree = openHiddenRoot();
      tree.page.script("deleteNode news");
      assertEquals("Hardware,Servers,Laptops,Parts,Software,Help", tree.rows());
      assertEquals(5 * tree.tc.yStep, tree.row("help").repaintBox.y);
      tree.page.script("addNode root node.xml");
      assertEquals("Hardware,Servers,Laptops,Parts,Software,Help,Tablets", tree.rows());
      assertEquals(6 * tree.tc.yStep, tree.row("tablets").repaintBox.y);
   }

   @Test
   public void pageScriptExpandsAndCollapses() throws Exception {
      tree = TreePage.open();
      // Expanding a node inside the closed Parts opens the path down to Disks and selects it.
      tree.page.script("expand disks");
      assertEquals("expand -> true", tree.last());
      assertEquals("Products,Hardware,Servers,Laptops,Parts,Disks,News,Software,Help", tree.rows());
      assertSame(tree.row("disks"), tree.tc.currentNode);
      tree.page.script("expand nothing");
      assertEquals("expand -> false", tree.last());

      tree.page.script("collapse hw");
      assertEquals("collapse -> true", tree.last());
      assertEquals("Products,Hardware,News,Software,Help", tree.rows());
      tree.page.script("collapse nothing");
      assertEquals("collapse -> false", tree.last());

      // expandPath finds nodes by name from the root, opens Software and selects Editor while
      // Hardware stays collapsed.
      tree.page.script("expandPath /Products/Software/Editor");
      assertEquals("expandPath -> true", tree.last());
      assertEquals("Products,Hardware,News,Software,Editor,Help", tree.rows());
      assertSame(tree.row("editor"), tree.tc.currentNode);
      tree.page.script("expandPath /Products/Nothing");
      assertEquals("expandPath -> false", tree.last());
   }

   @Test
   public void pageScriptLoadsTrees() throws Exception {
      tree = openHiddenRoot(); // a new tree's root is shown again
      tree.page.script("loadChildElements sw more.xml");
      assertEquals("loadChildElements -> true", tree.last());
      tree.page.script("expand sw");
      assertEquals(START.replace("Products,", "").replace("Software", "Software,Editor,Compiler"), tree.rows());
      tree.page.script("loadChildElements nothing more.xml");
      assertEquals("loadChildElements -> false", tree.last());

      // initialize builds a new tree from inline XML, and its root Empty is shown.
      tree.page.script("initialize <tree><root name=\"Empty\"><leaf name=\"One\"/></root></tree>");
      assertEquals("Empty,One", tree.rows());

      // Reload runs in the background, so its rows are awaited.
      tree.page.script("reload tree.xml");
      waitFor(() -> tree.rows().equals(START));
   }

   @Test
   public void refreshUrlAndLoadCallback() throws Exception {
      tree = TreePage.open();
      // The treeLoaded callback is the first thing the page prints.
      assertEquals("eval javascript:treeLoaded()", tree.page.printed.get(0));
      tree.page.script("expand news");
      assertEquals(START.replace("News", "News,Today,Archive"), tree.rows());
      tree.close();

      // Five thousand leaves make the load take long enough for start() to run before it ends.
      File big = File.createTempFile("big", ".xml"); // long enough to load that start() comes first
      Files.writeString(big.toPath(), "<tree><root name=\"Big\">" + "<leaf name=\"Leaf\"/>".repeat(5000) + "</root></tree>");
      AppletViewer page = AppletViewer.open(TreePage.page("treeStructureFile", big.toURI().toString()));
      // Read right after the page opens; the test requires that loading is already done by then
      // and that treeLoaded is still the first output.
      boolean loaded = !((AnimatedTreeControl) page.applet).tc.bInitializing; // when start() told the page
      // Wrapped in a TreePage so the shared close() ends this page too.
      tree = new TreePage(page);
      assertTrue(loaded);
      assertEquals("eval javascript:treeLoaded()", page.printed.get(0));
   }
}
