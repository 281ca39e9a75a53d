/*
 * Tracks pointer movement over the tree control to show a tooltip and a hand cursor for the row
 * under the pointer. The constructor registers this object as the control's motion listener.
 * mouseMoved ignores moves while TreeControl.blockedInput is set. Otherwise it shifts the pointer
 * by the scroll offsets, tests it against the folderBox of each visible row, stores the tooltip
 * text, position and size in its fields, and repaints.
 */
package com.norrizo.atc43cjc;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

public class MouseOverMonitor extends Thread implements MouseMotionListener
{
   boolean bTooltipsActive = false;
   boolean bTooltipOn = false;

   int x = 0;
   int y = 0;
   int width = 0;
   int height = 0;

   String tooltipText = null;
   Tree tooltipNode = null;

   Tree handCursorNode = null;

   TreeControl control = null;

   public MouseOverMonitor(TreeControl control)
   {
      this.control = control;
      control.addMouseMotionListener(this);
   }

   public void mouseDragged(MouseEvent e) {}

   public void mouseMoved(MouseEvent e)
   {
      if(TreeControl.blockedInput) return;

      boolean bNodeFound = false;

      Tree node = null;
      int idxFirstNode = control.yScrollPosition / control.yStep;
      int idxLastNode = (control.yScrollPosition + control.offDimension.height) / control.yStep;

      idxLastNode = (idxLastNode < control.virtualTree.size() - 1) ? idxLastNode : control.virtualTree.size() - 1;

      for (int i = idxFirstNode; (i <= idxLastNode) && !bNodeFound; i++)
      {
         Point position = new Point(e.getPoint().x + control.xScrollPosition, e.getPoint().y + control.yScrollPosition);

         node = (Tree) control.virtualTree.elementAt(i);
         bNodeFound = node.folderBox.contains(position);

         // check tooltip
         if (bNodeFound)
         {
            if ((node.nodeTooltip != null) && (tooltipNode != node))
            {
               tooltipNode = node;

               tooltipText = node.nodeTooltip;
               width = control.getFontMetrics(control.getFont()).stringWidth(tooltipText) + 2;
               height = control.getFont().getSize() + 2;

               x = e.getPoint().x;
               // The tooltip box is the string width plus 2 wide and the font size plus 2 tall,
               // and its top sits that height above the pointer: a 12 point font at pointer y 50
               // gives a height of 14 and a y of 36.
               y = e.getPoint().y - height;

               bTooltipOn = true;

               control.repaint();
            }

            if (!node.nodeLinks.isEmpty() && (handCursorNode != node))
            {
               handCursorNode = node;
               control.setCursor(new Cursor(Cursor.HAND_CURSOR));
            }
         }
      }

      // If no row is hit, or the hit row has no tooltip, the tooltip is cleared and the control
      // repaints; the cursor is reset in the same way when the row has no links, so this runs on
      // every move outside a row.
      if (!bNodeFound || (tooltipNode != node))
      {
         tooltipNode = null;
         bTooltipOn = false;
         control.repaint();
      }

      if (!bNodeFound || (handCursorNode != node))
      {
         handCursorNode = null;
         control.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      }
   }
}
