/*
 * Handles one key press on its own thread, acting on the node that is current when run() starts.
 * Backspace selects the parent, and Enter activates the node and then toggles it open or closed.
 * Left collapses an open node or else selects the parent, and Right expands a closed node or calls
 * selectSon on an open one that has children. Up and Down move between siblings; other keys do
 * nothing.
 */
package com.norrizo.atc43cjc;

import java.awt.event.KeyEvent;

public class KeyPressed extends Thread
{
   KeyEvent event = null;
   TreeControl control = null;

   public KeyPressed(KeyEvent e, TreeControl c)
   {
      event = e;
      control = c;
   } 

   public void run()
   {
      Tree currentNode = control.currentNode;

      switch(event.getKeyCode())
      {
         case KeyEvent.VK_BACK_SPACE:
            if(currentNode != null)
               currentNode.selectFather();
            break;

         case KeyEvent.VK_ENTER:
            if(currentNode != null)
            {
               currentNode.activate();

               if(!currentNode.bOpen)
                  control.expand(currentNode);
               else
                  control.collapse(currentNode);
            }
            break;

         case KeyEvent.VK_LEFT:
            if(currentNode != null)
            {
               if(currentNode.bOpen)
                  control.collapse(currentNode);
               else
                  currentNode.selectFather();
            }
            break;

         case KeyEvent.VK_UP:
            // With no current node, Up and Down make the root the current node instead.
            if(currentNode != null)
               currentNode.selectUpSibling();
            else
				control.root.setAsCurrentNode();
            break;

         case KeyEvent.VK_RIGHT:
            if(currentNode != null)
            {
				if(!currentNode.bOpen)
					control.expand(currentNode);
				else if(!currentNode.nodeSons.isEmpty())
					currentNode.selectSon();	
			}
            break;

         case KeyEvent.VK_DOWN:
            if(currentNode != null)
               currentNode.selectDownSibling();
            else
				control.root.setAsCurrentNode();
            break;
      }
   }
}
