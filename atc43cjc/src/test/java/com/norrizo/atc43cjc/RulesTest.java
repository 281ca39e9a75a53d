/*
 * Tests for the tree control's loading rules, run in JUnit. Small XML documents go to Parser, and
 * each test asserts either the exact error message or the Tree nodes built into the shared
 * TreeControl. Parser.parseFont gets good and bad font specs. The example page is opened through
 * TreePage with changed parameters, and the tests read the colours, steps and scroll increments
 * the control ends up with.
 */
package com.norrizo.atc43cjc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.Test;

import com.norrizo.atc43cjc.xml.LexerException;
import com.norrizo.atc43cjc.xml.Parser;
import com.norrizo.atc43cjc.xml.ParserException;

/** The rules the jobs rest on: the tree file's parser, parseFont and the page's parameters. */
public class RulesTest {
   /**
    * JUnit 4 makes a new instance for each test method, so these are fresh in every test and a
    * tree parsed in one test never shows up in another.
    */
   ImageList images = new ImageList(null);
   TreeControl tc = new TreeControl(images, null);

   /**
    * Gives the control a known 12-point Dialog font before the Parser is built over the string.
    */
   Parser parser(String xml) throws Exception {
      tc.setFont(new Font("Dialog", Font.PLAIN, 12));
      return new Parser(new BufferedReader(new StringReader(xml)), tc, images);
   }

   /**
    * Only parser and lexer failures are turned into their message; any other exception propagates.
    * A document that parses fails the test with the input in the message.
    */
   String error(String xml) throws Exception {
      try {
         parser(xml).parse();
      } catch (ParserException | LexerException e) {
         return e.getMessage();
      }
      throw new AssertionError("parsed: " + xml);
   }

   @Test
   public void parserReportsErrors() throws Exception {
      assertEquals("Syntax error, line: 1\n\"name\" attribute is missing.",
         error("<tree>\n<root name=\"r\"><folder id=\"f\"/></root></tree>"));
      assertEquals("Syntax error, line: 2 Unknown element: branch",
         error("<tree><root name=\"r\">\n\n<branch/></root></tree>"));
      assertEquals("Wrong name 'leaf', line: 0", error("<tree><root name=\"r\"><folder name=\"f\"></leaf></root></tree>"));
      // The image has a name but no file, which is enough for the combined message.
      assertEquals("Syntax error, line: 0\n\"name\" or \"file\" attributes are missing.",
         error("<tree><imageList><image name=\"i\"/></imageList><root name=\"r\"/></tree>"));
      assertEquals("Syntax error, line: 0\n\"url\" attribute is missing.",
         error("<tree><root name=\"r\"><link target=\"t\"/></root></tree>"));
      // An unquoted attribute value gives only the bare prefix, a stray # between elements gives
      // no line at all, and a -- inside a comment is rejected.
      assertEquals("Syntax error, line: 0", error("<tree><root name=\"r\" id=/></tree>"));
      assertEquals("Unexpected symbol: #", error("<tree><root name=\"r\"/>#</tree>"));
      assertEquals("Wrong comment, line: 0", error("<tree><!-- a -- b --><root name=\"r\"/></tree>"));
   }

   @Test
   public void parserBuildsTheTree() throws Exception {
      tc.displayWindowName = "main";
      // Entities are decoded once: &amp;lt; becomes &lt;, not <, while &lt;b&gt; and &quot;c&quot;
      // become <b> and "c". The XML declaration and a comment spanning lines are accepted before
      // the tree element.
      parser("<?xml version=\"1.0\"?>\n<!-- comment\n-->\n<tree><imageList><image name=\"pic\" file=\"p.png\"></image></imageList>"
         + "<root name=\"a &amp;lt; &lt;b&gt; &quot;c&quot;\" hidden=\"YES\">"
         + "<folder name=\"f\" auto=\"yes\" oImage=\"pic\" color=\"FF0000\"><leaf name=\"l\" selected=\"Yes\" color=\"#00\"><link url=\"u\"/></leaf></folder>"
         + "<folder name=\"g\" auto=\"Yes\" refreshURL=\"r.xml\"/></root></tree>").parse();

      assertEquals("a &lt; <b> \"c\"", tc.root.nodeText);
      assertTrue(tc.bHiddenRoot);
      // nodeSons keeps document order, so f is index 0 and g is index 1.
      Tree f = (Tree) tc.root.nodeSons.elementAt(0), g = (Tree) tc.root.nodeSons.elementAt(1);
      Tree leaf = (Tree) f.nodeSons.elementAt(0);
      assertTrue(f.bOpen);
      assertFalse(g.bOpen); // auto is case-sensitive
      assertEquals("r.xml", g.refreshURL);
      // pic is the only entry of the imageList, so oImage="pic" resolves to index 0.
      assertEquals(0, f.indexOpenImage);
      assertEquals(-2, f.indexCloseImage); // no default icon
      // A six-digit hex value without # is read as RGB, while "#00" leaves the colour at -1.
      assertEquals(0xFF0000, f.nodeColor);
      assertEquals(-1, leaf.nodeColor);
      // selected="Yes" marks the leaf as the selection candidate, and the link with no target
      // takes displayWindowName.
      assertSame(leaf, tc.selectionCandidate);
      assertEquals("main", ((TLink) leaf.nodeLinks.elementAt(0)).target);
      assertSame(f, leaf.father);
      // g has no child elements in the XML, yet the parser gives it an nChild of 1.
      assertEquals(1, g.nChild);
   }

   @Test
   public void parseFontReadsNameStyleAndSize() throws Exception {
      // The spec is name/style/size. The style is matched without regard to case, | combines
      // styles, and an unknown style such as "heavy" falls back to PLAIN.
      assertEquals(new Font("Arial", Font.BOLD, 12), Parser.parseFont("Arial/BOLD/12"));
      assertEquals(new Font("Serif", Font.ITALIC, 9), Parser.parseFont("Serif/italic/9"));
      assertEquals(new Font("Serif", Font.BOLD | Font.ITALIC, 14), Parser.parseFont("Serif/italic|bold/14"));
      assertEquals(new Font("Serif", Font.PLAIN, 10), Parser.parseFont("Serif/heavy/10"));
      try {
         Parser.parseFont(null);
         fail();
      } catch (ParserException e) {
         assertEquals("Null argument.", e.getMessage());
      }
      // A missing style or size, or a size that is not a number, must throw some RuntimeException;
      // the test does not pin which one.
      for (String bad : new String[] {"Arial", "Arial/bold", "Arial/bold/x"})
         try {
            Parser.parseFont(bad);
            fail(bad);
         } catch (RuntimeException e) {
         }
   }

   @Test
   public void colourParametersHexWinsAndBadValuesAreIgnored() throws Exception {
      // bkgColor "zz" is unreadable, so the R, G and B values 10, 20 and 30 give the colour.
      // selectionColor 00FF00 is valid and wins over its triple 1, 2, 3.
      TreePage tree = TreePage.open("bkgColor", "zz", "bkgColorR", "10", "bkgColorG", "20", "bkgColorB", "30",
         "selectionColor", "00FF00", "selectionColorR", "1", "selectionColorG", "2", "selectionColorB", "3",
         "textColorR", "300", "textColorG", "0", "textColorB", "0", "linkTextColor", "-");
      try {
         assertEquals(new Color(10, 20, 30), tree.tc.bkgColor);
         assertEquals(new Color(0x00FF00), tree.tc.selectionColor);
         assertEquals(new Color(0x000000), tree.tc.textColor); // the page's hex value; 300 is out of range
         // An unreadable "-" leaves the link text colour black.
         assertEquals(Color.black, tree.tc.linkTextColor);
         // The control's own AWT background follows bkgColor.
         assertEquals(new Color(10, 20, 30), tree.tc.getBackground());
      } finally {
         tree.close();
      }
   }

   @Test
   public void sizeParametersKeepTheirBounds() throws Exception {
      // Out-of-range values do not pass through: slideStep 0 ends as 18 and a unit increment of
      // 100 ends as 18. frameDelay 5 is kept.
      TreePage tree = TreePage.open("defaultFont", "Dialog/bold/20", "lineHeightPercent", "150", "rowsOffset", "-3",
         "slideStep", "0", "frameDelay", "5", "scrollBarUnitIncrement", "100", "useAnimation", "yes", "useConnectionLines", "TRUE");
      try {
         assertEquals(33, tree.tc.yStep); // (20 + 2) * 150 / 100
         assertEquals(20, tree.tc.xStep);
         assertEquals(18, tree.tc.nSlideStep);
         assertEquals(5, tree.tc.nFrameDelay);
         assertEquals(18, tree.applet.vBar.getUnitIncrement());
         // Lowercase "yes" does not turn animation on, while "TRUE" does turn connection lines on.
         assertFalse(tree.tc.bDoAnimation);
         assertTrue(tree.tc.bConnectionLines);
         assertEquals(new Font("Dialog", Font.BOLD, 20), tree.tc.getFont());
      } finally {
         tree.close();
      }
      // iconSize 30 outweighs the font and the 79 percent when yStep is set, and a unit increment
      // of 7 is kept for the horizontal bar.
      tree = TreePage.open("lineHeightPercent", "79", "iconSize", "30", "rowsOffset", "0", "scrollBarUnitIncrement", "7");
      try {
         assertEquals(30, tree.tc.yStep); // the icon, not the font or the percentage
         assertEquals(0, tree.tc.xStep);
         assertEquals(7, tree.applet.hBar.getUnitIncrement());
      } finally {
         tree.close();
      }
   }
}
