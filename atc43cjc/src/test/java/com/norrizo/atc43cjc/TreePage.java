/*
 * Starts the example applet page for tests, optionally with a changed copy of its HTML, through
 * the AppletViewer host, which calls init() and start(). The constructor then blocks until the
 * tree control has finished initializing, has its off-screen graphics and is showing. The helpers
 * read the visible rows, find a row by its node ID, dispatch mouse events in tree coordinates and
 * read the lines the page printed. A test opens a page, uses it, and must close it.
 */
package com.norrizo.atc43cjc;

import static org.junit.Assert.fail;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import browser.AppletViewer;

/** The example page started through the applet host, as a user starts it. */
class TreePage {
   static final File EXAMPLE = new File("example");

   final AppletViewer page;
   final AnimatedTreeControl applet;
   final TreeControl tc;

   /** The example page, each "name", "value" pair replacing or adding a parameter (or the width or height). */
   static TreePage open(String... params) throws Exception {
      return new TreePage(AppletViewer.open(page(params)));
   }

   /**
    * With no parameters the original page is returned as is. Otherwise the copy goes to a
    * temporary directory, so codebase is set to the example folder's absolute URI to keep the
    * applet's classes and files resolving there. Parameters must come in name, value pairs.
    */
   static File page(String... params) throws Exception {
      File file = new File(EXAMPLE, "index.html");
      if (params.length > 0) {
         String html = new String(Files.readAllBytes(file.toPath()), "UTF-8")
            .replace("<applet ", "<applet codebase=\"" + EXAMPLE.getAbsoluteFile().toURI() + "\" ");
         for (int i = 0; i < params.length; i += 2) {
            String tag = "<param name=\"" + params[i] + "\" value=\"" + params[i + 1] + "\">";
            // width and height replace the tag's attribute; a parameter the page already has is
            // replaced at its first match; any other parameter is added just before </applet>.
            if (params[i].equals("width") || params[i].equals("height"))
               html = html.replaceFirst(params[i] + "=\"\\d+\"", params[i] + "=\"" + params[i + 1] + "\"");
            else if (html.contains("<param name=\"" + params[i] + "\""))
               html = html.replaceFirst("<param name=\"" + params[i] + "\" value=\"[^\"]*\">", tag);
            else
               html = html.replace("</applet>", tag + "\n</applet>");
         }
         Path dir = Files.createTempDirectory("page");
         file = dir.resolve("index.html").toFile();
         Files.write(file.toPath(), html.getBytes("UTF-8"));
      }
      return file;
   }

   TreePage(AppletViewer page) {
      this.page = page;
      applet = (AnimatedTreeControl) page.applet;
      tc = applet.tc;
      // Polling stops only when all three conditions hold, so a test never starts against a
      // half-built tree.
      waitFor(() -> !tc.bInitializing && tc.offGraphics != null && applet.isShowing());
   }

   /** Waits until the condition holds and then no expansion or collapse is under way. */
   static void waitFor(BooleanSupplier condition) {
      // The loop polls every 20 ms and gives up after 10 seconds. It also waits for the static
      // blockedInput flag to clear.
      for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() || TreeControl.blockedInput; )
      {
         if (System.currentTimeMillis() > end)
            fail("timed out");
         try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
      }
   }

   /** The visible rows' texts. */
   String rows() {
      // Rows come in the order of virtualTree, joined by commas.
      return Arrays.stream(tc.virtualTree.toArray()).map(row -> ((Tree) row).nodeText).collect(Collectors.joining(","));
   }

   Tree row(String id) {
      for (Object row : tc.virtualTree.toArray())
         if (id.equals(((Tree) row).nodeID))
            return (Tree) row;
      throw new AssertionError("no row " + id);
   }

   /** A mouse event of the given kind over the middle of a box of the tree. */
   void mouse(int id, Rectangle box, int clicks, int modifiers) {
      // Box coordinates are in tree space, so the scroll offsets are subtracted. A box at y 40
      // with height 20 and yScrollPosition 30 gives an event y of 40 + 10 - 30 = 20.
      tc.dispatchEvent(new MouseEvent(tc, id, System.currentTimeMillis(), modifiers,
         box.x + box.width / 2 - tc.xScrollPosition, box.y + box.height / 2 - tc.yScrollPosition, clicks, false));
   }

   boolean printed(String line) {
      return page.printed.contains(line);
   }

   String last() {
      // Throws if the page has printed nothing yet.
      return page.printed.get(page.printed.size() - 1);
   }

   void close() {
      page.close();
   }
}
