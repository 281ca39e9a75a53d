package com.norrizo.atc43cjc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

// ======================================================================== //
// Tree objects to be processed in the treeview                             //
// ======================================================================== //
public class Tree
{
	public static final int ROOT = 0;
	public static final int DIRECTORY = 1;
	public static final int LEAF = 2;

	// Each treeview item is a treenode.
	int nodeType = -1;
	String nodeText = null;
	String nodeTooltip = null;
	Vector nodeLinks = null;
	String refreshURL = null;
	Font nodeFont = null;
	int nodeColor = -1;
	String nodeID = null;
	short indexOpenImage = ImageList.NULL;
	short indexCloseImage = ImageList.NULL;

	public Vector nodeSons = null; //Branching :vector of nodes

	//Positon data (positions within an item)
	int toggleBoxSize;
	int iconSize;
	int toggleBoxX;
	int toggleBoxY;
	int iconX;
	int iconY;
	int textX;
	int textY;
	int textLength; //For selection painting
	boolean bOpen;

	Rectangle toggleBox = null;
	Rectangle folderBox = null;
	Rectangle repaintBox = null; //Repaint rectangle
	int virtualTreeIndex = -1; //Index number in the virtual tree
	TreeControl control = null;
	Tree father = null; //Father node

	int nChild = -1; //Number of the child in his father's vector

	public Tree(int aType, boolean aOpen, short oImageIndex, short cImageIndex,
		String text,
		Vector aLinks,
		Font font, int color, String id, String aURL,
		String tooltip, TreeControl aControl)
	{
		nodeType = aType;
		nodeText = text;
		nodeLinks = aLinks;
		nodeFont = font;
		bOpen = aOpen;
		nodeColor = color;
		nodeTooltip = tooltip;
		nodeID = id;
		refreshURL = aURL;
		control = aControl;
		indexOpenImage = oImageIndex;
		indexCloseImage = cImageIndex;

		nodeSons = new Vector();
		int toggleBoxIconDistance = 0;
		int iconTextDistance = 0;
		if(oImageIndex == ImageList.NO_IMAGE || cImageIndex == ImageList.NO_IMAGE)
		{ //No icon
			iconSize = 0;
			iconTextDistance = 0;
		}
		else
		{
			iconSize = control.iconSize; //Size of the items icon
			iconTextDistance = 3;
			// (distance between the icon and the text)
		}

		if(!control.bPlusMinusBox)
		{
			toggleBoxSize = iconSize; //Size of the toggle box
			toggleBoxIconDistance = -iconSize; //toggle box x to item's icon x
			toggleBoxX = 0; //Toggles box x,y in item
		}
		else
		{
			toggleBoxSize = 8;
			toggleBoxIconDistance = 8;
			toggleBoxX = 4;
		}
		// With the plus/minus box and a 16-pixel icon: iconX = 4 + 8 + 8 = 20 and textX = 20 + 16
		// + 3 = 39. Without it, the distance cancels the box size, so iconX = 0 and the icon
		// itself is the toggle area.
		iconX = toggleBoxX + toggleBoxSize + toggleBoxIconDistance;
		// With yStep 18: iconY = 0, toggleBoxY = 5, textY = 13.
		iconY = control.yStep - iconSize - 2;
		toggleBoxY = (control.yStep - toggleBoxSize) / 2;
		textX = iconX + iconSize + iconTextDistance;
		textY = control.yStep - 5;

		//For selection painting
		textLength = (control.getFontMetrics(nodeFont)).stringWidth(nodeText);
	}

	public void activate()
	{
		// Every link is navigated, in vector order, before the active node changes.
		for(int i = 0; i < nodeLinks.size(); i++)
		{
			TLink targetedLink = (TLink)nodeLinks.elementAt(i);
			control.applet.navigateURL(targetedLink.url, targetedLink.target);
		}
		Tree oldActiveNode = control.activeNode;
		control.activeNode = this;
		if(oldActiveNode != null)
			oldActiveNode.repaint();
	}

	public void addNodeElements(Vector elements) //Browsing : attach several Tree elements
	{
		for(int i = 0; i < elements.size(); i++)
		{
			Object element = elements.elementAt(i);
			// Elements that are neither Tree nor TLink are ignored.
			if(element instanceof Tree)
			{
				addSon((Tree)element);
			}
			if(element instanceof TLink)
			{
				nodeLinks.addElement(element);
			}
		}
	}

	public void addSon(Tree node) //Browsing : attach a Tree element
	{
		node.setFather(this);
		// nChild must equal the node's index in nodeSons, because draw uses nChild - 1 and nChild
		// + 1 to find neighbouring siblings.
		node.nChild = nodeSons.size();
		nodeSons.addElement(node);
	}

	//Rendering
	public void draw(Graphics g, int Y_OFFSET)
	{
		//Repaint Box coordinatesS
		int x = repaintBox.x;
		// repaintBox holds virtual coordinates; subtracting Y_OFFSET gives the drawing position.
		int y = repaintBox.y - Y_OFFSET;

		//Text painting
		int textPositionX = x + textX;
		int textPositionY = y + textY;
		g.setFont(nodeFont);
		if(control.currentNode == this)
		{
			g.setColor(control.selectionColor);
			g.fillRect(textPositionX, y, textLength, control.yStep - 2);

			g.setColor(control.selectedTextColor);
			g.drawString(nodeText, textPositionX, textPositionY);
		}
		else if(control.activeNode == this)
		{ //text of active node is printed in activeTextColor
			g.setColor(control.activeTextColor);
			g.drawString(nodeText, textPositionX, textPositionY);
		}
		else
		{
			// Without its own color, a node with links uses linkTextColor and one without uses
			// textColor.
			if(nodeColor == -1)  //For folders and leaves that have no specific color
				if(nodeLinks.isEmpty())
					g.setColor(control.textColor);
				else
					g.setColor(control.linkTextColor);
			else
				g.setColor(new Color(nodeColor));
			g.drawString(nodeText, textPositionX, textPositionY);
		}

		//Images paiting
		if(indexOpenImage != ImageList.NO_IMAGE)
		{
			Image icon =
				control.imageList.getImage(
				bOpen
				? indexOpenImage
				: indexCloseImage);
			g.drawImage(icon, x + iconX, y + iconY, control); //x + iconX, because x is control's position and iconX position in item
		}

		//Toggle-Box painting (+/-) except for leaves.
		//Box coordinates in control
		int toggleBoxPositionX = x + toggleBoxX;
		int toggleBoxPositionY = y + toggleBoxY;

		if(nodeType != LEAF && control.bPlusMinusBox)
		{
			// The minus bar is always drawn and the vertical bar only when closed, giving "+" for
			// closed and "-" for open. The offsets 2, 4 and 6 assume the 8-pixel box set in the
			// constructor.
			g.setColor(control.linesColor);
			g.drawRect(toggleBoxPositionX,
				toggleBoxPositionY,
				toggleBoxSize,
				toggleBoxSize);
			g.setColor(control.textColor);
			g.drawLine(
				toggleBoxPositionX + 2, toggleBoxPositionY + 4,
				toggleBoxPositionX + 6, toggleBoxPositionY + 4);
			if(!bOpen)
				g.drawLine(
				toggleBoxPositionX + 4, toggleBoxPositionY + 2,
				toggleBoxPositionX + 4, toggleBoxPositionY + 6);
		}

		//Drawing connection lines
		if(control.bConnectionLines && control.bPlusMinusBox)
		{
			//Useful node positions
			int middleToggleBoxX = toggleBoxPositionX + toggleBoxSize / 2;
			int middleToggleBoxY = toggleBoxPositionY + toggleBoxSize / 2;
			int rightToggleBox = toggleBoxPositionX + toggleBoxSize;
			int bottomToggleBox = toggleBoxPositionY + toggleBoxSize;

			g.setColor(control.linesColor);

			switch(nodeType)
			{
				case ROOT:
					drawDottedLine(g,
					rightToggleBox, middleToggleBoxY,
					iconX - 1, middleToggleBoxY); //Line to the folder's icon
					break;
				// Leaf lines dereference father, so every drawn leaf needs a father.
				case LEAF:
					if(control.bHiddenRoot && father.nodeType == ROOT)
						break; //No connection lines for a leaf whose father is the hidden root
					else
					{
						drawDottedLine(g,
							middleToggleBoxX, middleToggleBoxY,
							x + iconX - 1, middleToggleBoxY); //Line to the item's icon
						drawDottedLine(g,
							middleToggleBoxX, middleToggleBoxY,
							middleToggleBoxX, y - 2); //Vertical line
						if(nChild != 0)
						{ //Paints the up vertical line
							// The upward line ends at the bottom of the previous sibling's row.
							int siblingY = ((Tree)father.nodeSons.elementAt(nChild - 1)).repaintBox.y - Y_OFFSET;
							drawDottedLine(g,
								middleToggleBoxX, middleToggleBoxY,
								middleToggleBoxX, siblingY + control.yStep);
						}
						if(nChild != father.nodeSons.size() - 1)
						{ //Puts down vertical line
							// The downward line ends at the top of the next sibling's toggle box.
							int siblingToggleBoxPositionY = (((Tree)father.nodeSons.elementAt(
								nChild + 1)).repaintBox.y - Y_OFFSET) + toggleBoxY;
							drawDottedLine(g,
								middleToggleBoxX, middleToggleBoxY,
								middleToggleBoxX, siblingToggleBoxPositionY);
						}
					}
					break;
				case DIRECTORY:
					if(control.bHiddenRoot && father.nodeType == ROOT)
					{
						drawDottedLine(g,
						rightToggleBox, middleToggleBoxY,
						iconX - 1, middleToggleBoxY); //Line to the item's icon
						break;
					}
					else
					{
						drawDottedLine(g,
						rightToggleBox, middleToggleBoxY,
						x + iconX - 1, middleToggleBoxY); //Line to the folder's icon
						drawDottedLine(g,
						middleToggleBoxX, toggleBoxPositionY,
						middleToggleBoxX, y - 2); //Vertical line
						if(nChild != 0)
						{ //Paints upwards line
							int siblingY = ((Tree)father.nodeSons.elementAt(nChild - 1)).repaintBox.y - Y_OFFSET;
							drawDottedLine(g,
							toggleBoxPositionX + toggleBoxSize / 2,
							toggleBoxPositionY,
							toggleBoxPositionX + toggleBoxSize / 2,
							siblingY + control.yStep);
						}
						if(nChild != father.nodeSons.size() - 1)
						{ //Paits downward line
							int siblingToggleBoxPositionY = (((Tree)father.nodeSons.elementAt(
								nChild + 1)).repaintBox.y - Y_OFFSET) + toggleBoxY;
							drawDottedLine(g,
								middleToggleBoxX, bottomToggleBox,
								middleToggleBoxX, siblingToggleBoxPositionY);
						}
					}
					break;
			}
		}
	}

	private void drawDottedLine(Graphics g, int x1, int y1, int x2, int y2)
	{
		int sign;
		if(x1 == x2)
		{
			sign = (y2 - y1) / Math.abs(y2 - y1);
			// Moves the start to an odd coordinate, so dots of separately drawn vertical segments
			// line up on the same rows.
			y1 = ((y1 % 2) == 0
				? y1 + sign
				: y1);
			for(int y = y1; (y * sign) < ((y2 + 1) * sign); y += 2 * sign)
			{
				g.drawLine(x1, y, x1, y);
			}
		}

		if(y1 == y2)
		{
			sign = (x2 - x1) / Math.abs(x2 - x1);
			for(int x = x1; (x * sign) < ((x2 + 1) * sign); x += 2 * sign)
				g.drawLine(x, y1, x, y1);
			return;
		}
	}

	public int getYOffset() //Offset when opening local tree (branch)
	{
		// Counts rows: one for this node plus the rows of open descendants. An open directory with
		// two leaves gives 3; closed, it gives 1.
		int offset = 1;
		if(nodeType != LEAF)
		{
			if(bOpen)
			{
				for(int i = 0; i < nodeSons.size(); i++)
				{
					offset += ((Tree)nodeSons.elementAt(i)).getYOffset();
				}
				return offset;
			}
			else return offset;
		}
		else  return offset;
	}

	public boolean mouseAction(MouseEvent event) //Mouse clicks
	{
		//User interface
		Point position = new Point(
			event.getPoint().x + control.xScrollPosition,
			event.getPoint().y + control.yScrollPosition);
		int nClicks = event.getClickCount();

		//Expand collapse button
		Rectangle virtualToggleBox;
		if(control.bPlusMinusBox)
		{
			virtualToggleBox =
				new Rectangle(
				toggleBox.x - 4,
				toggleBox.y - 4,
				toggleBox.width + 8,
				toggleBox.height + 8);
		}
		else
			virtualToggleBox = toggleBox;
		// The toggle box is tested before the item box and the event is consumed, so one click
		// toggles without also selecting or activating.
		if(virtualToggleBox.contains(position)
			&& nClicks >= 1
			&& event.getID() == MouseEvent.MOUSE_CLICKED
			&& !event.isConsumed())
		{
			event.consume();
			if(bOpen)
				control.collapse(this);
			else control.expand(this);
			return true;
		}

		//All the box item
		if(folderBox.contains(position)
			&& event.getID() == MouseEvent.MOUSE_CLICKED
			&& !event.isConsumed())
		{
			event.consume();
			// A double click toggles the branch and still falls through to select and activate the
			// node.
			if(nClicks >= 2)
			{
				if(bOpen)
					control.collapse(this);
				else control.expand(this);
			}
			setAsCurrentNode();
			// A right click with a popup function set calls that script function instead of
			// activating the node.
			if((event.getModifiers() & InputEvent.BUTTON3_MASK) != 0
				&& control.onPopupFnName != null)
			{
				control.applet.navigateURL(
					new StringBuffer("javascript:").append(control.onPopupFnName).append("('").append(escapeScriptString(nodeID)).append(
					"')").toString(),
					null);
			} else {
				activate();
			}

			return true;
		}
		return false;
	}

	public void repaint()
	{
		control.repaint(repaintBox.x - control.xScrollPosition,
			repaintBox.y - control.yScrollPosition,
			repaintBox.width,
			repaintBox.height);
	}

	// Keyboard navigation
	public void selectDownSibling()
	{
		// virtualTree lists the visible rows in display order, and virtualTreeIndex is this node's
		// position in it.
		int idxSibling = virtualTreeIndex + 1;
		if(idxSibling < control.virtualTree.size())
		{
			((Tree)control.virtualTree.elementAt(idxSibling)).setAsCurrentNode();
		}
	}

	public void selectFather()
	{
		if(father != null)
		{
			// A hidden root is never selected.
			if(father.nodeType != ROOT || !control.bHiddenRoot)
				father.setAsCurrentNode();
		}
	}

	/**
	 * Precondition: nodeSons is not empty.
	 */
	public void selectSon()
	{
		//Condition beforehand with nodeType == DIRECTORY
		((Tree)nodeSons.elementAt(0)).setAsCurrentNode();
	}

	public void selectUpSibling()
	{
		int idxSibling = virtualTreeIndex - 1;
		if(idxSibling >= 0)
		{
			((Tree)control.virtualTree.elementAt(idxSibling)).setAsCurrentNode();
		}
	}

	public void setAsCurrentNode()
	{
		//The node that is currently selected
		Tree oldCurrentNode = control.currentNode;
		control.currentNode = this;

		//If the current node is not fully in the visible aplet area scroll to show it...
		int yDeltaDown = control.yScrollPosition + control.getSize().height - repaintBox.y - repaintBox.height;
		int yDeltaUp = control.yScrollPosition - repaintBox.y;
		if(yDeltaDown < 0)
		{
			control.yScrollPosition -= yDeltaDown;
			control.applet.vBar.setValue(
				(control.applet.vBar.getValue() - yDeltaDown));
			control.repaint();
		}
		if(yDeltaUp > 0)
		{
			control.yScrollPosition -= yDeltaUp;
			control.applet.vBar.setValue(
				(control.applet.vBar.getValue() - yDeltaUp));
			control.repaint();
		}
		//Repaint
		if(oldCurrentNode != null)
			oldCurrentNode.repaint(); //Remove selection from the old selected node
		repaint();

		//JavaScript
		if(control.selChangedFnName != null)
		{
			control.applet.navigateURL(
				new StringBuffer("javascript:").append(control.selChangedFnName).append("('").append(escapeScriptString(nodeID)).append(
				"')").toString(),
				null);
		}
	}

	// Encodes a value for use inside a single-quoted script string literal
	private static String escapeScriptString(String value)
	{
		// A null id becomes the text "null" rather than failing.
		String text = String.valueOf(value);
		StringBuffer buffer = new StringBuffer(text.length());
		for(int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
				|| c == '_' || c == '-' || c == '.')
			{
				buffer.append(c);
			}
			else
			{
				String hex = Integer.toHexString(c);
				buffer.append("\\u");
				for(int j = hex.length(); j < 4; j++)
					buffer.append('0');
				buffer.append(hex);
			}
		}
		return buffer.toString();
	}

	public void setFather(Tree node)
	{
		father = node;
	}
}
