/*
 * Embeds the tree display in an applet. init() reads page parameters into a TreeControl and an
 * ImageList, starts a TreeLoader thread, and lays out the control with two scroll bars that start
 * hidden. start() waits for that loader only when a load callback is named, then draws the tree
 * into an offscreen buffer and calls the callback through navigateURL. The public methods let page
 * script drive the tree by handing their arguments to the TreeControl, and imageUpdate passes the
 * background image size to the control once it is known.
 */
package com.norrizo.atc43cjc;

import com.norrizo.atc43cjc.xml.Parser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.image.ImageObserver;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JScrollBar;

import netscape.javascript.JSObject;

public class AnimatedTreeControl extends JApplet
{
   /**
    * Passed to the TreeControl constructor; init adds up to three default icons to it before the
    * loader thread starts.
    */
   ImageList imageList = null;   

   /**
    * Holds either the image named by backgroundImageFile or a 200 by 200 square painted in the
    * background color; imageUpdate compares against this reference to pick out size updates for
    * it.
    */
   Image imgBackground = null;

   /**
    * Created at the start of init, before any parameter is read, because every later step and
    * every script-facing method dereferences it.
    */
   TreeControl tc = null;

   // Notifies Javascript that the tree has loaded.
   String onLoadFnName = null;

   // Loads the tree file; start() waits for it before it draws the tree and calls onLoadFnName.
   TreeLoader treeLoader = null;

   /**
    * Both bars are added hidden in init; their listeners copy the bar value into the control's
    * scroll offset, in the same units as yStep and xStep.
    */
   JScrollBar vBar = new JScrollBar(JScrollBar.VERTICAL);
   JScrollBar hBar = new JScrollBar(JScrollBar.HORIZONTAL);

   class VBarListener implements AdjustmentListener
   {
      public void adjustmentValueChanged(AdjustmentEvent e)
      {
         // While TreeControl's static blockedInput flag is set, bar movement is ignored and the
         // stored offset stays unchanged.
         if (TreeControl.blockedInput) return;

         tc.yScrollPosition = e.getValue();
         tc.repaint();
      }
   }

   class HBarListener implements AdjustmentListener
   {
      public void adjustmentValueChanged(AdjustmentEvent e)
      {
         // Same rule as the vertical bar: a blocked input leaves xScrollPosition as it was.
         if(TreeControl.blockedInput) return;

         tc.xScrollPosition = e.getValue();
         tc.repaint();
      }
   }

   /** Javascript Interface */
   public boolean addNode(String parentID, String xmlNode)
   {
      // Each script-facing method passes its arguments unchanged to the TreeControl and returns
      // its result.
      return tc.addNode(parentID, xmlNode);
   }

   /** Javascript Interface */
   public boolean collapse(String nodeID)
   {
      return tc.collapseNode(nodeID);
   }

   /** Javascript Interface */
   public boolean deleteNode(String nodeID)
   {
      return tc.deleteNode(nodeID);
   }

   /** Javascript Interface */
   public boolean expand(String nodeID)
   {
      return tc.expandNode(nodeID);
   }

   /** Javascript Interface */
   public boolean expandPath(String path)
   {
      return tc.expandPath(path);
   }

   public String getAppletInfo()
   {
      return "Animated Tree Control\n\nTree Control Applet\nCreation date: (5/11/00 12:08:55 PM)\n@author: Alex Sample\nAS\n";
   }

   /**
   * This method is called asynchronously to notify of new image width and height
   * when the '-1' width/height parameters are passed to getImage
   */
   public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
   {
      // Only size updates for the background image are passed to the control; other images
      // reaching this observer just cause the repaint below.
      if ((infoflags & (ImageObserver.HEIGHT | ImageObserver.WIDTH)) != 0)
      {
         if (img == imgBackground)
         {
            tc.setBackgroundImage(imgBackground, new Dimension(width, height));
            tc.repaint();
         }
      }

      // Returning false tells AWT that no more updates are wanted, which happens once loading
      // fails or a frame or the whole image is complete; that case repaints at once, while partial
      // progress asks for a repaint within 100 ms.
      boolean result =  ((infoflags & (ImageObserver.ERROR | ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) == 0);

      if ((infoflags & (ImageObserver.ERROR | ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0)
        tc.repaint();
      else
        tc.repaint(100);

      return result;
   }


   public void init()
   {
      super.init();
 
      imageList = new ImageList(this);
      tc = new TreeControl(imageList, this);

      // Each default icon that is given takes the next index, counted by numDefaultImages: with
      // only closeFolderIconFile and leafIconFile set, the closed icon gets 0 and the leaf gets 1.
      // ImageList.reset keeps exactly these leading entries.
      String imageFile = getParameter("openFolderIconFile");
      if (imageFile != null)
      {
         imageList.add("__oImage", imageFile);
         tc.defaultOpenImageIndex = imageList.numDefaultImages;
		 imageList.numDefaultImages++;
      }

      imageFile = getParameter("closeFolderIconFile");
      if (imageFile != null)
      {
         imageList.add("__cImage", imageFile);
         tc.defaultCloseImageIndex = imageList.numDefaultImages;
         imageList.numDefaultImages++;
      }

      imageFile = getParameter("leafIconFile");
      if (imageFile != null)
      {
         imageList.add("__leaf", imageFile);
         tc.defaultLeafImageIndex = imageList.numDefaultImages;
         imageList.numDefaultImages++;
      }

      tc.selChangedFnName = getParameter("selChangedFnName");
      tc.onPopupFnName = getParameter("onPopupFnName");
      onLoadFnName = getParameter("onLoadFnName");

      // Colors are set before the background image because the generated background is filled with
      // tc.bkgColor.
      initializeColorScheme(tc);
      initializeBackgroundImage();
      initializeDisplayDest(tc);
      initializeScrollingParams(tc);
      initializeRegistrationKey(tc);

      try
      {
         // A missing useCompressedInput parameter makes getParameter return null, and the
         // NullPointerException is caught to set the flag to false; any value other than true, in
         // any letter case, also gives false.
         tc.bUseCompressedInput = getParameter("useCompressedInput").equalsIgnoreCase("true");
      }
      catch (NullPointerException fe)
      {
         tc.bUseCompressedInput = false;
      }

//    Start loading the tree on a different thread
      treeLoader = new TreeLoader(this);
      // The loader runs concurrently with the interface setup below; start() joins it only when a
      // load callback is set.
      treeLoader.start();

//    --- GUI initialization ---
      tc.setBackground(tc.bkgColor);
      // Both the control and the applet take the background color chosen by initializeColorScheme.
      setBackground(tc.bkgColor);

      getContentPane().setLayout(new BorderLayout());

      vBar.setVisible(false);
      hBar.setVisible(false);

      // BorderLayout puts the vertical bar on the right and the horizontal bar along the bottom,
      // and the tree fills the remaining center.
      getContentPane().add("East", vBar);
      getContentPane().add("South", hBar);

      vBar.addAdjustmentListener(new VBarListener());
      hBar.addAdjustmentListener(new HBarListener());

      getContentPane().add("Center", tc);

      tc.requestFocus();
   }

   /** Javascript interface */
   public void initialize(String treeDescription)
   {
      tc.initializeFromString(treeDescription);
   }

   private void initializeBackgroundImage()
   {
      String fileName = getParameter("backgroundImageFile");

      if (fileName != null)
      {
         // getImage returns at once while loading goes on, and getWidth and getHeight give -1
         // until the size is known; in that case imageUpdate on this applet supplies the size
         // later.
         imgBackground = getImage(getCodeBase(), fileName);

         int width = imgBackground.getWidth(this);
         int height = imgBackground.getHeight(this);

         if ((width != -1) && (height != -1))
            tc.setBackgroundImage(imgBackground, new Dimension(width, height));
      }
      else
      {
         // create the img.
         imgBackground = createImage(200, 200);
         // With no file given, the background is a solid 200 by 200 square in the background
         // color, so its size is known immediately.
         Graphics g = imgBackground.getGraphics();

         Color old = getForeground();
         g.setColor(tc.bkgColor);
         g.fillRect(0, 0, 200, 200);
         g.setColor(old);
         g.dispose();

         tc.setBackgroundImage(imgBackground, new Dimension(200, 200));
      }
   }

   private void initializeColorScheme(TreeControl control)
   {
      // set bkgColor if the params exist
      String red = getParameter("bkgColorR");
      // For each color the three decimal R, G, B parameters are applied first and the single hex
      // parameter after, so the hex value wins when both are given. A parse failure or an
      // out-of-range component is swallowed and leaves the earlier color.
      String green = getParameter("bkgColorG");
      String blue = getParameter("bkgColorB");

      if ((red != null) && (green != null) && (blue != null))
      {
         try
         {
            control.bkgColor = new Color(Integer.parseInt(red),
                                         Integer.parseInt(green),
                                         Integer.parseInt(blue));
         }
         catch (Exception ex) {}
      }

      // set bkgColor if the params exist
      String bkgColor = getParameter("bkgColor");

      if (bkgColor != null)
      {
         // The hex form is parsed in base 16 with no prefix, so a leading # makes parsing fail and
         // the value is ignored. The Color constructor uses the low 24 bits as red, green and
         // blue, so 0000FF gives pure blue.
         try { control.bkgColor = new Color(Integer.parseInt(bkgColor, 16)); } catch (Exception ex) {}
      }

      // set selectionColor if the params exist
      red = getParameter("selectionColorR");
      green = getParameter("selectionColorG");
      blue = getParameter("selectionColorB");

      if ((red != null) && (green != null) && (blue != null))
      {
         try
         {
            control.selectionColor = new Color(Integer.parseInt(red),
                                               Integer.parseInt(green),
                                               Integer.parseInt(blue));
         }
         catch (Exception ex) {}
      }

      // set selectionColor if the params exist
      String selectionColor = getParameter("selectionColor");

      if (selectionColor != null)
      {
         try {control.selectionColor = new Color(Integer.parseInt(selectionColor, 16)); }  catch (Exception ex) {}
      }

      // set selectedTextColor if the params exist
      red = getParameter("selectedTextColorR");
      green = getParameter("selectedTextColorG");
      blue = getParameter("selectedTextColorB");

      if ((red != null) && (green != null) && (blue != null))
      {
          try
          {
             control.selectedTextColor = new Color(Integer.parseInt(red),
                                          Integer.parseInt(green),
                                          Integer.parseInt(blue));
          }
          catch (Exception ex) {}
      }

      // set selectedTextColor if the params exist
      String selectedTextColor = getParameter("selectedTextColor");

      if (selectedTextColor != null)
      {
         try { control.selectedTextColor = new Color(Integer.parseInt(selectedTextColor, 16)); } catch (Exception ex) {}
      }

      // set activeTextColor if the params exist
      String activeTextColor = getParameter("activeTextColor");

      // activeTextColor and linkTextColor accept only the hex form.
      if (activeTextColor != null)
      {
          try { control.activeTextColor = new Color(Integer.parseInt(activeTextColor, 16)); } catch (Exception ex) {}
      }

      // set textColor if the params exist
      red = getParameter("textColorR");
      green = getParameter("textColorG");
      blue = getParameter("textColorB");

      if ((red != null) && (green != null) && (blue != null))
      {
         try
         {
              control.textColor = new Color(Integer.parseInt(red),
                                    Integer.parseInt(green),
                                    Integer.parseInt(blue));
         }
         catch (Exception ex) {}
      }

      // set textColor if the params exist
      String textColor = getParameter("textColor");

      if (textColor != null)
      {
           try { control.textColor = new Color(Integer.parseInt(textColor, 16)); } catch (Exception ex) {}
      }

      // set linkTextColor if the params exist
      String linkTextColor = getParameter("linkTextColor");

      if (linkTextColor != null)
      {
         try { control.linkTextColor = new Color(Integer.parseInt(linkTextColor, 16)); } catch (Exception ex) {}
      }

      // set font. If the parameter is missing, use a default font.
      String defaultFont = getParameter("defaultFont");

      if (defaultFont != null)
      {
         try
         {
            Font font = Parser.parseFont(defaultFont);

            control.setFont(font);
            // Line height becomes the font size plus 2, but never less than 18: size 12 gives 18
            // and size 20 gives 22. A font that fails to parse leaves both font and yStep
            // unchanged, and without the parameter only the font is set, not yStep.
            control.yStep = font.getSize() + 2 > 18 ? font.getSize() + 2 : 18;
         }
         catch (Exception ex) {}
      }
      else
        control.setFont(new Font("Arial", Font.PLAIN, 12));

      String lineHeight = getParameter("lineHeightPercent");

      if (lineHeight != null)
      {
         try
         {
            int height = Integer.parseInt(lineHeight);
            // Percentages from 80 to 999 scale the current yStep with integer division, so 150
            // applied to 18 gives 27; other values are ignored. This runs after the font step, so
            // it scales the height taken from the font.
            if(height < 80 || height >= 1000)
               ;
            else
               control.yStep = (height * control.yStep) / 100;
         }
         catch (Exception ex) {}
      }

      String rowsOffset = getParameter("rowsOffset");

      if (rowsOffset != null)
      {
         try
         {
            int nRowOffset = Integer.parseInt(rowsOffset);
            // Negative row offsets are ignored; zero is accepted.
            if(nRowOffset < 0)
               ;
            else
               control.xStep = nRowOffset;
         }
         catch (Exception ex) {}
      }

      String encoding = getParameter("encoding");

      if(encoding != null)
         control.encoding = encoding;

      String loadingMessage = getParameter("loadingMessage");

      if(loadingMessage != null)
         control.strLoading = loadingMessage;

      String iconSize = getParameter("iconSize");

      if(iconSize != null)
      {
         try
         {
            int nIconSize = Integer.parseInt(iconSize);
            // Negative sizes are ignored. A valid size is stored and also raises yStep to at least
            // that size after the percentage scaling, so an icon size of 24 gives rows of at least
            // 24 even with lineHeightPercent 80.
            if(nIconSize < 0)
               ;
            else
            {
               control.iconSize = nIconSize;
               // Make sure the line height accomodates the icon size
               if(control.yStep < nIconSize)
                  control.yStep = nIconSize;
            }
         }
         catch (Exception ex) {}
      }
   }

   private void initializeDisplayDest(TreeControl control)
   {
      // where to display the title link
      String target = getParameter("documentWindowName");

      // Without documentWindowName, displayWindowName is not assigned here.
      if (target != null)
         control.displayWindowName = target;
   }

   private void initializeRegistrationKey(TreeControl control)
   {
      // Both values are stored as given, and are null when the parameters are absent.
      control.registrationKey = getParameter("registrationKey");
      control.userName = getParameter("registrationName");
   }

   private void initializeScrollingParams(TreeControl control)
   {
      String frameDelay = getParameter("frameDelay");

      if (frameDelay != null)
      {
          try
          {
             int delay = Integer.parseInt(frameDelay);
             // Delays below zero are ignored, so 0 is allowed; slide steps must be at least 1.
             if(delay < 0)
                ;
             else
                control.nFrameDelay = delay;
          }
          catch (Exception ex) {}
      }

      String slideStep = getParameter("slideStep");

      if (slideStep != null)
      {
          try
          {
             int step = Integer.parseInt(slideStep);
             if(step <= 0)
                ;
             else
                control.nSlideStep = step;
          }
          catch (Exception ex) {}
      }

      // The bars step 18 units by default; scrollBarUnitIncrement overrides this only for values
      // from 1 to 99.
      vBar.setUnitIncrement(18);
      hBar.setUnitIncrement(18);

      String sbUnitIncrement = getParameter("scrollBarUnitIncrement");

      if(sbUnitIncrement != null)
      {
         try
         {
            int unit = Integer.parseInt(sbUnitIncrement);
            if(unit <= 0 || unit >= 100)
               ;
            else
            {
               vBar.setUnitIncrement(unit);
               hBar.setUnitIncrement(unit);
            }
         }
         catch(Exception ex) {}
      }

      String useAnimation = getParameter("useAnimation");
      // Boolean(String) is true only for the text true in any letter case, so any other value that
      // is present turns the option off instead of leaving it unchanged.
      if(useAnimation != null)
         control.bDoAnimation = new Boolean(useAnimation);

      String singleOpenedFolder = getParameter("singleOpenedFolder");
      if(singleOpenedFolder != null)
         control.bSingleOpenedFolder = new Boolean(singleOpenedFolder);

      String usePlusMinusBox = getParameter("usePlusMinusBox");
      if(usePlusMinusBox != null)
         control.bPlusMinusBox = new Boolean(usePlusMinusBox);

      String useConnectionLines = getParameter("useConnectionLines");
      if(useConnectionLines != null)
         control.bConnectionLines = new Boolean(useConnectionLines);
   }

   /**
    * Loads tree fragments on demand.
    */
   public boolean loadChildElements (String folderID, String xmlFragmentURL)
   {
      return tc.loadChildElements(folderID, xmlFragmentURL);
   }

   protected void navigateURL(String url, String target)
   {
      // Whitespace here means any character at or below the space code, trimmed from both ends by
      // moving limit and begin.
      int limit = url.length();
      int begin = 0;

      while ((limit > 0) && (url.charAt(limit - 1) <= ' '))
         limit--;		//eliminate trailing whitespace

      while ((begin < limit) && (url.charAt(begin) <= ' '))
         begin++;		// eliminate leading whitespace

      // The protocol is the text from the first non-blank character up to the first colon, or the
      // whole trimmed string when there is no colon.
      int end = url.indexOf(':');
      String protocol = url.substring(begin, end == -1 ? limit : end);

      //Check for a JavaScript URL.
      if (protocol.equals("javascript"))
      {
        try
        {
           // javascript: URLs are evaluated in the page's window through JSObject using the whole
           // untrimmed string; an error is only printed.
           JSObject window = JSObject.getWindow(this);
           window.eval(url);
        }
        catch (Exception ex)
        {
           System.err.println("Javascript error: " + ex.getMessage());
        }

        return;
      }

      URL urlOpen = null;

      // Other URLs are tried as absolute first; a relative one such as docs/a.html has no
      // protocol, throws MalformedURLException, and is then resolved against the applet's code
      // base. If both attempts fail, nothing is shown.
      try { urlOpen = new URL(url); }
      catch (MalformedURLException me)
      {
         try { urlOpen = new URL(getCodeBase(), url); }
         catch (MalformedURLException me1) { System.err.println("Bad url: " + url); }
      }

      if (urlOpen != null)
          getAppletContext().showDocument(urlOpen, target);
   }

   /** Javascript Interface */
   public void reload(String inputURL)
   {
      // The string is converted with the control's stringToURL before the tree is reloaded from
      // it.
      tc.initializeFromFile(tc.stringToURL(inputURL));
   }

   /**
    * Does nothing unless onLoadFnName was given; in that case it blocks until the loader thread
    * ends so the callback sees a complete tree. An interrupt during the wait is ignored and
    * drawing goes ahead anyway.
    */
   public void start()
   {
      // Notify Javascript that the tree has loaded.
      if (onLoadFnName != null)
      {
          // The tree needs to be loaded and drawn first so methods like getNodeStatus that depend on
          // the tree can run properly.
          try { treeLoader.join(); } catch (InterruptedException e) {}
          Dimension compSize = tc.getPreferredSize();
          Dimension containerSize = tc.getSize();

          Dimension dimension = new Dimension(0, 0);

          // The buffer is as wide as the larger of the preferred and current widths and as tall as
          // the current height, each plus barWidth: a preferred width of 300, a size of 200 by 150
          // and a barWidth of 16 give 316 by 166.
          dimension.width = (compSize.width > containerSize.width ? compSize.width : containerSize.width) + tc.barWidth;
          dimension.height = containerSize.height + tc.barWidth;

          // MouseClick and MouseOverMonitor read offDimension.height to find the visible rows, so
          // it is set here together with the buffer.
          tc.offDimension = dimension;

          tc.offImage = createImage(dimension.width, dimension.height);
          tc.offGraphics = tc.offImage.getGraphics();

          tc.drawTree(tc.offGraphics);

          // The callback is called with no arguments through navigateURL's javascript branch, so a
          // script error is printed and not thrown.
          navigateURL("javascript:" + onLoadFnName + "()", null);
      }
   }
}
