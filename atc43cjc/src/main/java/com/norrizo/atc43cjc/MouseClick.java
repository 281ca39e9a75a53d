/*
 * Handles one mouse click on its own thread by offering it to each visible row in turn until a
 * node's mouseAction reports that it was handled.
 */
package com.norrizo.atc43cjc;

import java.awt.event.MouseEvent;

public class MouseClick extends Thread
{
   MouseEvent event = null;
   TreeControl control = null;

   public MouseClick(MouseEvent e, TreeControl c)
   {
      event = e;
      control = c;
   }

   public void run()
   {
      Tree node;

      boolean bNodeFound = false;
      // We scan only the visible part of the tree. Offscreen nodes will not likely be clicked.

      int idxFirstNode = control.yScrollPosition / control.yStep;
      // Each row is yStep units tall, counted from the scroll offset: with yScrollPosition 90,
      // yStep 18 and height 180, rows 5 to 15 are tried, capped at the last row.
      int idxLastNode = (control.yScrollPosition + control.offDimension.height) / control.yStep;

      idxLastNode = (idxLastNode < control.virtualTree.size() - 1) ? idxLastNode : control.virtualTree.size() - 1;

      for (int i = idxFirstNode; (i <= idxLastNode) && !bNodeFound; i++)
      {
         node = (Tree) control.virtualTree.elementAt(i);

		 bNodeFound = node.mouseAction(event);
         
      }
   }
}
