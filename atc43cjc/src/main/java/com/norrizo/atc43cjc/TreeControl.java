package com.norrizo.atc43cjc;

import com.norrizo.atc43cjc.xml.LexerException;
import com.norrizo.atc43cjc.xml.Parser;
import com.norrizo.atc43cjc.xml.ParserException;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

/** This class is the tree control.
 */
public class TreeControl extends Canvas implements MouseListener, KeyListener {

/* Note - MouseMotionListener is not implemented here. Instead the mouse is polled
   by a MouseOverMonitor thread.
*/

  /** Step into the x direction - distribution of children elements of a node.
   */
  int xStep = 20;
  
  /** Step into the y direction - the distance between to lines of elements.
   */
  int yStep = 18;
  
  /** The variable contains the height (= width) of the scrollbars. Used for determination when a bar is to be shown.
   */
  int barWidth = 16;
  
  /** The size of an icon.
   */
  int iconSize = 16;
  
  /** A variable which when set to true blocks all mouse, keyboard and screen update actions.
   */
  static boolean blockedInput = false;
  
  /** Is the tree in the process of loading the very first time?
   */
  boolean bInitializing = true;
  
  /** A Boolean variable which states if the tree's root is hidden.
   */
  boolean bHiddenRoot = false;
  
  /** A Boolean variable which tells the main thread if the imported tree is or not in a compressed form.
   */
  boolean bUseCompressedInput = false;
  
  /** A Boolean variable which tells the main thread if it should paint the plus/minus boxes next to the folders.
   */
  boolean bPlusMinusBox = true;
  
  /** A Boolean variable which tells the main thread if it should paint the connection lines.
   */
  boolean bConnectionLines = true;
  
  /** The text shown while the tree is being loaded.
   */
  String strLoading = "downloading tree structure...";
  
  /** The character encoding of the tree input, or null for the default one.
   */
  String encoding = null;
  
  /** The root of the tree.
   * @see Tree
   */
  Tree root = null;
  
  /** The current node.
   * @see Tree
   */
  Tree currentNode = null;
  
  /** The active node.
   * @see Tree
   */
  Tree activeNode = null;
    
  /** Selection candidate - its presence indicates that this node is to be selected, as soon as it gets loaded.
   * @see Tree
   */
  Tree selectionCandidate = null;
  
  /** applet - a reference to the applet that hosts the tree display.
   * @see AnimatedTreeControl
   */
  AnimatedTreeControl applet = null;
  
  /** the contained image list.
   * @see ImageList
   */
  ImageList imageList = null;
  
  /**  Contains a virtual image of the tree - only visible elements are mirrored in this vector.
   * @see #updateVirtualTree 
   */
  Vector virtualTree = new Vector();
    
  /** The thread monitoring the mouse pointer to show tooltips.
   * @see MouseOverMonitor
   */
  MouseOverMonitor tooltipsMonitor = null;
   
  /** Default image for open folder.
   */
  public short defaultOpenImageIndex = ImageList.NO_IMAGE;
 
  /** Default image for close folder.
   */
  public short defaultCloseImageIndex = ImageList.NO_IMAGE;

  /** Default image for leaf element.
   */
  public short defaultLeafImageIndex = ImageList.NO_IMAGE;

  /** The image on which the tree is painted, it is later copied to the screen.
   */
  Image offImage = null;
  Graphics offGraphics = null;
  Dimension offDimension = new Dimension(0,0);
  
  /** The color of the tree control background.
   */
  Color bkgColor = Color.white;
      
  /** The background color of the selected text field.
   */
  Color selectionColor = new Color(50,50,130);
  
  /** The color of the text of the selected node.
   */
  Color selectedTextColor = Color.white;
  
  /** The color of the text of the active node.
   */
  Color activeTextColor = Color.red;
  
  /** The color of the other tree text.
   */
  Color textColor = Color.black;

  /** The color of the tree text when the link text is selected.
   */
  Color linkTextColor = Color.black;
  
  /** The color of the lines connecting the levels of the tree.
   */
  Color linesColor = Color.gray;
  
  /** An image tiled to create the tree background.
   */
  Image bkgImage = null;
  
  /** The size of bkgImage element.
   */
  Dimension bkgImageSize = null;
  
  /** The name of Web window against which the link will be processed.
   */
  public String displayWindowName = "_self";  

/**
 * The name of JavaScrip function to be executed upon selection changed event.
*/
  String selChangedFnName = null;
  
/**
 * The name of JavaScrip function to be executed upon popup menu opening.
*/
  String onPopupFnName = null;
  
/**
 * This variable holds the result of MousePressed method,
 * so that we can later compare it with MouseReleased.
*/
  MouseEvent mousePressedEvent = null;
	  
/**
 * How large interval to draw during animation.
*/
  int nSlideStep =  18;
  
/**
 * How long to wait between animated frames in miliseconds.
*/
  int nFrameDelay =  16;

/**
 * Is animation to occur?
*/
  boolean bDoAnimation =  true;
  
/**
 *  Are we to collapse all other branches when one opens up?
*/
  boolean bSingleOpenedFolder =  false;
  
 /**
 *  The x of the upper-left corner of visible image.
*/
  int xScrollPosition =  0;
   
 /**
 *  The y of the upper-left corner of visible image.
*/
  int yScrollPosition =  0;
   
  String registrationKey = "";
  String userName = "";
 
  /** The contructor of a visual tree object with a predefined image list.
   */
  public TreeControl(ImageList imgList, AnimatedTreeControl atc) {
	super();
	imageList = imgList;
	applet = atc;
    addMouseListener(this);
	addKeyListener(this);
	// The tooltip thread starts as soon as the control is constructed.
	tooltipsMonitor = new MouseOverMonitor(this);
	tooltipsMonitor.start();
  }
  
  /** The function can be called to add a node of an arbitrary number of elements, to any other node of a tree.
   * An expanded node is redrawn.
   * @see #deleteNode
   */
  public synchronized boolean addNode(String parentID, String xmlNode) {
	Tree node, parent;
	URL url;
	BufferedReader xmlInput;
	
	if (parentID == null)
	  return false;
	   
	parent = findNodeByID(root, parentID);
	if (parent == null || parent.nodeType == Tree.LEAF)
	  return false;
	  
	node = null;
	url = stringToURL(xmlNode);
	try (InputStream in = url.openStream()) {
	  if (encoding != null) //constructor with encoding in newer JDK
		xmlInput = new BufferedReader(new InputStreamReader(in, encoding));
	  else 
		xmlInput = new BufferedReader(new InputStreamReader(in));
	    
        Parser parser = new Parser(xmlInput, this, imageList);
        node = parser.parseNode();
		parent.addSon(node);
	} catch (IOException e) { 
	  System.err.println("IOException for URL: "+url.toString());
	  return false;
	} catch (LexerException e) {
	  System.err.println(e.getMessage());
	  return false;
	} catch (ParserException e) { 
	  System.err.println(e.getMessage());
	  return false;
	}    
	
	// now redo the nodes' x positions - not the nicest way - we just recompute all the branches.
	computeX(node, parent.repaintBox.x + xStep);
	
	// computeX places the new branch one xStep right of the parent even if it is hidden. Rows are
	// inserted only when the parent is visible, or the hidden root, and open. Otherwise the branch
	// appears on the parent's next expansion, which reads nodeSons again. getYOffset already counts
	// the new branch, so its rows go right after the parent's old last row.
	if ((parent.virtualTreeIndex != -1 || parent == root) && parent.bOpen) { //this was a visible node
	  insertVisibleNodes(node, parent.virtualTreeIndex + parent.getYOffset() - node.getYOffset());
	  updateVirtualTree(parent);
	  repaint();
	}
	
	return true;
  }

/** This method checks if the selection thread has set a selectionCandidate, if yes
 * the node is persuaded to change it's status. The method is called after a new node has been loaded.
 * The upper branches are opened.
 */
  private void checkForSelection() {
	Tree ancestor;
	
	if (selectionCandidate != null) {
		// Only the bOpen flags of the ancestors are set here. Their rows are inserted by the
		// caller's later rebuild or expansion.
		currentNode = selectionCandidate;
		activeNode = selectionCandidate;
		selectionCandidate = null;
		
		ancestor = currentNode.father;
		while (ancestor != null) {
		  ancestor.bOpen = true;
		  ancestor = ancestor.father;
		} 
	} 
  }

 /** Call this function before reloading the contents of an already existing tree.
  */  
  private void cleanup() {
  
    root = null;
	currentNode = null;
	activeNode = null;
	selectionCandidate = null;
	
	imageList.reset();
	
	// With no offscreen image left, the next update recreates it at the current size.
	offImage = null;
	offGraphics = null;
	offDimension  = new Dimension(0,0);
	
	bInitializing = true;
	bHiddenRoot = false;
	
	virtualTree.removeAllElements();
	
	xScrollPosition = 0;
	yScrollPosition = 0;
	
  }
  
/** This method closes the branch of a given node, going through all node's children.
 * This function is called by collapse function when function closes branch of a tree.
 * @see #collapse
*/
  private void closeAll(Tree node) {
	int i;
	Tree son;
	
	// Leaves have no open state and are left untouched. Folders are closed together with their
	// whole subtree.
	switch (node.nodeType) {
	  case Tree.ROOT:
	  case Tree.DIRECTORY:
		node.bOpen = false;
		for (i=0; i < node.nodeSons.size(); i++) {
		  son = (Tree) node.nodeSons.elementAt(i);
		  closeAll(son);
		}    
		break;
	  default:
	}	
  }
  
  /** This function can be used to collapse a branch of the tree given as a node object.
   * @see #collapseNode
  */
    public void collapse(Tree node) {
	int i, nRemovedNodes, yShift;
	int yAnimationBorder, insertionHeight;
	long lStartTime, lWasteTime;
	
    //the leaves have no branches to open or to close
	if (node.nodeType == Tree.LEAF) 
	    return;
	    
	lockInput();
	
	// The count is taken while the node is still open, because bOpen is cleared only after the
	// animation.
	nRemovedNodes = node.getYOffset() - 1; // reduce the displacement by one, the node itself has to be excluded
	
if (bDoAnimation) {
	// slide operations need to be performed
	yAnimationBorder = node.repaintBox.y + yStep - yScrollPosition; //border of what is not to be painted
	insertionHeight = nRemovedNodes * yStep; //the hight of the space to be removed from the tree
	// yAnimationBorder is the bottom of the node's row in view coordinates. Rows above it stay
	// still during the slide.
	offGraphics.setClip(0, 0, offDimension.width, yAnimationBorder);
	drawBackgroud(offGraphics);
	drawTreeSection(offGraphics, yScrollPosition, offDimension.height);
	repaint();  // draw the head of tree image
	offGraphics.setClip(0, yAnimationBorder, offDimension.width, offDimension.height-yAnimationBorder);
	
	lStartTime = 0;  //the initial values caclulated only to avoid problems
	lWasteTime = 0; //in measuring increments in this case
	// Rows are still in virtualTree at this point, so raising the offset frame by frame slides the
	// collapsing branch up and out of view.
	for (yShift = yScrollPosition; yShift < yScrollPosition + insertionHeight; yShift += nSlideStep) {
		lStartTime = System.currentTimeMillis();
		drawBackgroud(offGraphics);
		drawTreeSection(offGraphics, yShift, offDimension.height);
		repaint();
		lWasteTime = System.currentTimeMillis() - lStartTime;
		// we wait for as much time as is specified by a delay variable, less the processing time
		if (nFrameDelay > lWasteTime) {
		  try {
			// wait needs the monitor of this. While waiting, the monitor is released, so the
			// synchronized addNode and deleteNode can run between frames. If drawing took 5 ms
			// with nFrameDelay 16, the wait is 11 ms.
			synchronized (this) {
			  wait(nFrameDelay - lWasteTime);
			}
		  } catch (InterruptedException e) { }
		}
	}	
	offGraphics.setClip(0, 0, offDimension.width, offDimension.height);
}
	// The rows are removed only after the animation, under the monitor of addNode and deleteNode,
	// which may have changed the branch while the animation waited, so they are counted again. Each
	// removal at virtualTreeIndex + 1 pulls the next row into that slot, so nRemovedNodes removals
	// drop exactly the branch below the node. Each removed node is marked -1, as having no row, for
	// addNode and deleteNode.
	synchronized (this) {
	  nRemovedNodes = node.getYOffset() - 1;
	  node.bOpen = false;
	
	  //now remove the nodes from the virtual vector
	  for (i = 0; i < nRemovedNodes; i++)
	    ((Tree) virtualTree.remove(node.virtualTreeIndex+1)).virtualTreeIndex = -1;
		
	  //update the virtual tree - this is not a heavy operation, and multiple calls should not be an issue
	  updateVirtualTree(node);
	}
	repaint();
		
	// The branch rows are already gone. closeAll only clears the flags, so descendants come back
	// closed on the next expand.
	if (bSingleOpenedFolder) 
		closeAll(node);	// if the appropriate boolean has been set, we make all the opened branches of the node closed	
	
	unlockInput();
	repaint();		 
  }
  
/** Call this method to close the branch of the tree.
 * @see #collapse
*/ 
  protected boolean collapseNode(String nodeID) {
	Tree node;
	
	if (nodeID == null)
	  return false;
	 
	node = findNodeByID(root, nodeID);
	if (node == null)
	  return false;
	
	if (node.bOpen)
	  collapse(node);
	
	return true;  
  }
  
  /** A recurent function computing and assigning x coordinates to the tree.
   * Called by {@link #addNode}, {@link #expand} and {@link #constructVirtualTree}.
   */
  private void computeX(Tree node, int x) {
	int i;
	
	// The y of each box is left at 0 here and is set later by updateVirtualTree from the row
	// index. Sons are placed xStep further right.
	node.toggleBox = new Rectangle(x + node.toggleBoxX, 0, node.toggleBoxSize, node.toggleBoxSize);
	node.folderBox = new Rectangle(x + node.iconX, 0, (node.textLength + node.textX - node.iconX), yStep);
	node.repaintBox = new Rectangle(x, 0, node.textX + node.textLength, yStep);
	switch (node.nodeType) {
	  case Tree.ROOT:
	  case Tree.DIRECTORY:
		// each of the children elements may have subelements so we have recurency
		for (i=0; i < node.nodeSons.size(); i++)
		  computeX((Tree) node.nodeSons.elementAt(i), x+xStep);
	  case Tree.LEAF:
	    return;
	}
  }
    
  /** Initialize the virtual tree by expanding all the nodes visible in the view.
   * Called by {@link #initializeFromString}, {@link #initializeFromFile} and {@link #loadChildElements}.
   */
  private void constructVirtualTree() {

	// The boxes come first: start() may draw the rows while the loader thread is still here.
	computeX(root, bHiddenRoot ? -xStep : 0);
	insertVisibleNodes(root, 0); //recurently evaluate the visible tree members and feed them in a vector
	
	// When the root is hidden it has no row and its boxes cover no area. computeX at -xStep puts
	// its sons at x 0. The root must then have at least one son, because the first son is read as
	// row 0.
	if (bHiddenRoot) {
	  //disable the root, but not its sons
	  root.toggleBox = new Rectangle(-1, -1, 0, 0);
	  root.folderBox = new Rectangle(-1, -1, 0, 0);
	  root.repaintBox = new Rectangle(-1, -1, 0, 0);
	  ((Tree) root.nodeSons.elementAt(0)).virtualTreeIndex = 0;
	  updateVirtualTree((Tree) root.nodeSons.elementAt(0)); //order all the visible elements
	} else {    
	  //tag the root as the visible element 
	  root.virtualTreeIndex = 0;
	  updateVirtualTree(root); //order all the visible elements
	}
	
  }
  
  /** This function can be used to delete a node from the tree.
   * This node or its branch gets removed from the visual database as well as from the visible tree image on the screen.
   * @see #addNode
   */
  public synchronized boolean deleteNode(String nodeID) {
	Tree node, father;
	    
	if (nodeID == null)
	  return false;
	   
	node = findNodeByID(root, nodeID);
	if (node == null)
	  return false;
	  
	father = node.father;
	// The root has no father and cannot be deleted.
	if (father == null)
	  return false;
	  
	father.nodeSons.removeElement(node);
	// draw finds the neighbouring siblings through nChild, so the later sons move up one place.
	for (int i = node.nChild; i < father.nodeSons.size(); i++)
	  ((Tree) father.nodeSons.elementAt(i)).nChild = i;
		
	if ((father.virtualTreeIndex != -1 || father == root) && father.bOpen == true) { //this was a visible node
	  for (int i = node.getYOffset(); i > 0; i--) // the node's row and the rows of its open branch
	    virtualTree.removeElementAt(node.virtualTreeIndex);
	  updateVirtualTree(father);
	  repaint();
	}
		
	return true;
  }
  
/** Draws the background.
*/
  protected void drawBackgroud(Graphics g) {
		int i, j;
		Dimension dimension;
		
		if (bkgImageSize == null) return;

		dimension = getSize();
		// Tiles start at xScrollPosition, so after the shifted copy to screen the background stays
		// fixed. A 300 wide view with 64 wide tiles takes 300/64+1 = 5 columns.
		for (i=0; i < dimension.width / bkgImageSize.width + 1; i++) 
		  for (j=0; j < dimension.height / bkgImageSize.height + 1; j++) 
			g.drawImage(bkgImage, xScrollPosition + i * bkgImageSize.width, j * bkgImageSize.height, this);
  }

  /** Draws the visible part of the tree.
   * Called by {@link #update}.
   */
  public void drawTree(Graphics g) {
	
	if (root == null) return;
		
	drawTreeSection(g, yScrollPosition, offDimension.height); //render the visible elements of the tree
	
  }  	
  
  /** Draws the part of a tree view intersected with a section of the tree.
   */
  protected void drawTreeSection(Graphics g, int offset, int size) {
    int idxFirstNode, idxLastNode, i;
	      
	// With offset 40, size 100 and yStep 18, rows 2 to 7 are drawn. The last index is capped to
	// the end of virtualTree, so an empty vector draws nothing.
	idxFirstNode = offset/yStep; //first visible line of tree
	idxLastNode = (offset + size)/yStep; //the end of visible tree
	idxLastNode = idxLastNode < virtualTree.size()-1 ? idxLastNode : virtualTree.size()-1; //corresponding to the length of visible tree
			
	for (i = idxFirstNode; i <= idxLastNode; i++) 
	  ((Tree) virtualTree.elementAt(i)).draw(g, offset);			
	}
  
  /** This function can be used to expand a branch of the tree given as a node object.
   * @see #expandNode
  */
    public void expand(Tree node) {
	int i;
	Tree father, sibling;
    int nOldVisibleNodes;
    int yAnimationBorder, insertionHeight, yShift;
    long lStartTime, lWasteTime;
	
    //the leaves have no branches to open or to close
	if (node.nodeType == Tree.LEAF) 
	    return;
	    
	lockInput();
	
// The sons are reloaded from refreshURL on every expansion. A read or parse error is logged, and
// the branch opens with whatever sons it already has.
if (node.refreshURL != null) {
	//if this node has a refreshURL, this means that now we refresh the branch node by node
	setCursor(new Cursor(Cursor.WAIT_CURSOR));
	  
	URL url = stringToURL(node.refreshURL);
	try (InputStream in = url.openStream()) {
	  BufferedReader xmlInput;
	  if (encoding != null) //constructor with encoding in newer JDK
		xmlInput = new BufferedReader(new InputStreamReader(in, encoding));
	  else 
		xmlInput = new BufferedReader(new InputStreamReader(in));
	    
	  Parser parser = new Parser(xmlInput, this, imageList);
	  parser.refreshNode(node);
	  checkForSelection();
	  
	} catch (IOException e) { 
	  System.err.println("IOException for URL: "+url.toString());
	} catch (LexerException e) {
	  System.err.println(e.getMessage());
	} catch (ParserException e) { 
	  System.err.println(e.getMessage());
	} 
	
	//now redo the x positions of the node's children
	for (i=0; i < node.nodeSons.size(); i++)
		  computeX((Tree) node.nodeSons.elementAt(i), node.repaintBox.x + xStep);

	// finish with the cursor
	setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	
}
	//continuing with the normal expansion process
	nOldVisibleNodes = virtualTree.size(); //How many nodes were visible before expansion of the branch.
	
	// bOpen has to be set before insertVisibleNodes, which only descends into a DIRECTORY node when
	// it is open. The node's row is removed and then inserted again at the same index, together
	// with its visible descendants.
	node.bOpen = true; //Expandin the branch of the tree. First we remove the node itself
	virtualTree.removeElementAt(node.virtualTreeIndex); //Second insert the content of this node.
	    		
	insertVisibleNodes(node, node.virtualTreeIndex);	
	updateVirtualTree(node);
		
if (bDoAnimation) {
	// slide operations need to be performed
	yAnimationBorder = node.repaintBox.y + yStep - yScrollPosition; //border of what is not to be painted
	// With 3 new rows and yStep 18, insertionHeight is 54. The loop below then draws offsets 54,
	// 36, 18 and 0, and the rows under the border slide down until the new rows show.
	insertionHeight = (virtualTree.size() - nOldVisibleNodes) * yStep; //the hight of the space to be inserted in the tree
	offGraphics.setClip(0, 0, offDimension.width, yAnimationBorder);	//mark the clipping area in which only tree head has to be drawed
	drawBackgroud(offGraphics);
	drawTreeSection(offGraphics, yScrollPosition, offDimension.height);
	repaint();  // draw the head of tree image
	offGraphics.setClip(0, yAnimationBorder, offDimension.width, offDimension.height-yAnimationBorder);
	// Only the clip area below yAnimationBorder is redrawn per frame. The part above it was
	// painted once just before.
	lStartTime = 0;  //the initial values caclulated only to avoid problems
	lWasteTime = 0; //in measuring increments in this case
	//Parts of the image that actually move.
	for (yShift = yScrollPosition + insertionHeight; yShift >= yScrollPosition; yShift -= nSlideStep) {
		lStartTime = System.currentTimeMillis();	//Start Time.
		drawBackgroud(offGraphics);
		drawTreeSection(offGraphics, yShift, offDimension.height);	//Moving part starting from inserted nodes
		repaint();
		lWasteTime = System.currentTimeMillis() - lStartTime;	//Amount of time elapsed
		//the rest of the nFrameDelay is spent in next line.
		if (nFrameDelay > lWasteTime) {
		  try {
		    synchronized (this) {   //calling of a wait method and as a consequence this section of code is synchronized
             wait(nFrameDelay - lWasteTime);	//we wait for as much time as is specified by a delay variable, less the processing time
			}
		  } catch (InterruptedException e) { }
		}
	}	
	offGraphics.setClip(0, 0, offDimension.width, offDimension.height);	//clip on all the image area
	
} else
	repaint();
	
	//close the brothers of the expanded node
	if (bSingleOpenedFolder) {
		father = node.father;
		if (father != null)
		  for (i = 0; i < father.nodeSons.size(); i++) {
			sibling = (Tree) father.nodeSons.elementAt(i);
			// Each collapse locks and unlocks input on its own. The lock is a flag, not a count,
			// so input is no longer blocked once this collapse returns.
			if (sibling.bOpen && sibling != node) collapse(sibling);
		  }	
	}
	
	unlockInput();
	repaint();		 
  }
  
/** Call this method to expand the branch of the tree.
 * @see #expand
*/ 
  protected boolean expandNode(String nodeID) {
	Tree nodeP;
	Vector expandSequence;
	Tree expandedNode;
	
	if (nodeID == null)
	  return false;
	 
	expandedNode = findNodeByID(root, nodeID);
	if (expandedNode == null)
	  return false;
	
	expandSequence = new Vector();	
	nodeP = expandedNode;
	do {
	  // Closed non-leaf nodes are collected from the target up to the root and then expanded from
	  // the outermost one inward. expand needs each node's row, and that row only exists once its
	  // ancestors are open.
	  if (nodeP.bOpen == false && nodeP.nodeType != Tree.LEAF)
	    expandSequence.addElement(nodeP); //We need to open all the parent nodes
	  nodeP = nodeP.father;
	} while (nodeP != null);	
	  
	for (int i = expandSequence.size() - 1; i >= 0; i--)
	  expand((Tree) expandSequence.elementAt(i));
		
	activeNode = expandedNode;
	expandedNode.setAsCurrentNode();
	  
	return true;  
  }
  
/** Call this method to expand the branch of the tree and select it given its path.
*/  
  protected boolean expandPath(String path){
	int idxStart, idxEnd;
	String folderName;
	Tree folder, parentNode;
	Vector sons;
	boolean bFinish;
	
	bFinish = false;
	
	if (path == null)
	  return false;
	  
	folder = null;
	parentNode = root;
	// With the root shown, parentNode is null. The first segment then ends in the
	// NullPointerException branch and maps to the root without comparing its name. With the root
	// hidden, the first segment is looked up among the root's sons.
	if (bHiddenRoot) //if root is hidden the first element name of the path should be ignored
	  parentNode = root;
	else parentNode = null;
	
	// An empty path throws StringIndexOutOfBoundsException here. A trailing slash leaves a last
	// segment of "", which must match a node text of "".
	if (path.charAt(0) == '/') 
	  idxStart = 1; //to eliminate the slash if first letter of path is slash
	else idxStart = 0;
	
	while (!bFinish){
	  folderName = null;
	  folder = null;
	  idxEnd = path.indexOf('/', idxStart); //the index of the folderName first on, up to first '/' 
	  
	  if (idxEnd != -1) { //set the folder name
		folderName = path.substring(idxStart, idxEnd);
		idxStart = idxEnd + 1;	  
	  } else { //Last in the Path
		folderName = path.substring(idxStart);
		bFinish = true;
	  }
	  
	  // Segments match against nodeText, and the first son with an equal text wins.
	  try { //search through all the parent's children to find the first child that has folderName
		sons = parentNode.nodeSons;
		for (int i=0; i < sons.size(); i++)
		  if (((Tree) sons.elementAt(i)).nodeText.equals(folderName)) { 
		    folder = ((Tree) sons.elementAt(i));
			break;
		  }  
	  } catch (NullPointerException e) {
		folder = root;
	  }	
	
	  if (folder == null) return false; //Path with non-existing folders
	  	 
	  // Each closed folder along the path is expanded as it is reached, so every later lookup runs
	  // against rows that are already visible.
	  if (folder.bOpen == false) expand(folder);
	  parentNode = folder;
	}
 
    activeNode = parentNode;
    parentNode.setAsCurrentNode();
	
	return true;
  }
  
/** Function searching through the tree structure for the node with a given ID.
 */
  private Tree findNodeByID(Tree node, String nodeID) {
	int i;
	Tree searchedNode;
	  
	switch (node.nodeType) {
	  case Tree.ROOT:
	  case Tree.DIRECTORY:
		// The search is depth first, so with duplicate IDs the first node in tree order wins.
		// nodeID must not be null.
		if (nodeID.equals(node.nodeID))
		  return node;
		else { //search through the tree for the node
		  for (i=0; i < node.nodeSons.size(); i++) {
			searchedNode = null;
			searchedNode = findNodeByID((Tree) node.nodeSons.elementAt(i), nodeID);
			if (searchedNode != null)
			  return searchedNode;
		  }	 
		}  
		break;
		
	  case Tree.LEAF:
		if (nodeID.equals(node.nodeID))
		    return node;
		break;
	}  
	return null;
  }

  /** Computes the minimum size of the tree component.
   */
  public Dimension getMinimumSize() {
	return new Dimension(50, 50);
  }
  
  /** Computes the preferered size of the tree component.
   */
  public Dimension getPreferredSize() {
	  
	  int w, h;
	  
	  try {
	    w = getTreeWidth(root);
	    // The height is the root's row count times yStep, one row less when the root is hidden. A
	    // null root makes this throw, which falls back to the minimum size.
	    h = root.getYOffset() * yStep - (bHiddenRoot ? yStep : 0);
	    return new Dimension(w, h);
	  } catch (NullPointerException e) { //if the root has not been defined
	    return getMinimumSize();
      }	  
	  
  }
  
 /** Computes the tree width from the visible nodes.
   */
  private int getTreeWidth(Tree node) {
	int i;
	int maxWidth = 0;
	int nodeWidth = 0;
		
	// The width is the largest right edge among the visible rows only, so closed branches do not
	// widen the tree. With no rows it is 0.
	for (i=0; i < virtualTree.size(); i++) {
	  nodeWidth = ((Tree) virtualTree.elementAt(i)).folderBox.x + 
			      ((Tree) virtualTree.elementAt(i)).folderBox.width;
	  if (maxWidth < nodeWidth) maxWidth = nodeWidth;  
	} 
	  
	return maxWidth;		  
  }

  /** A function providing the selection candidate node.
   */  
  public void initAsSelected(Tree node) {
	selectionCandidate = node;
  }
  
  /** A function to construct the tree based on the instructions received from xml file given an URL object.
   */
  public void initializeFromFile(URL fileURL) {
	BufferedReader fileInput;
	try {
	  lockInput();
	  bInitializing = true;
	  cleanup();
	  if (bUseCompressedInput) {
		try {
		  GZIPInputStream gzipInputStream = new GZIPInputStream(fileURL.openStream());
		  if (encoding != null)
			  fileInput = new BufferedReader(new InputStreamReader(gzipInputStream, encoding));
  		  else 
			  fileInput = new BufferedReader(new InputStreamReader(gzipInputStream));		  
		} catch (UnsupportedEncodingException uee) {
			// UnsupportedEncodingException is a subclass of IOException, so it has to be caught
			// before the general IOException below.
			System.err.println("UnsupportedEncoding: " + encoding);
			throw new IOException("UnsupportedEncoding");  
		} catch (IOException gzipIOException) {  
  		    // If the stream has no gzip header, the URL is opened again and the first entry is
  		    // read as a zip archive.
  		    ZipInputStream zipInputStream = new ZipInputStream(fileURL.openStream());
		    // Only the first entry of the zip file is read
		    zipInputStream.getNextEntry();  
			if (encoding != null)
				fileInput = new BufferedReader(new InputStreamReader(zipInputStream, encoding));
	  		else 
				fileInput = new BufferedReader(new InputStreamReader(zipInputStream));
		}  
  	  } else {
	    if (encoding != null) //constructor with encoding in newer JDK
		  fileInput = new BufferedReader(new InputStreamReader(fileURL.openStream(), encoding));
		else 
		  fileInput = new BufferedReader(new InputStreamReader(fileURL.openStream()));
	  }
	  
	  try {
		Parser parser = new Parser(fileInput, this, imageList);
		parser.parse();
      } catch (LexerException e) {
		System.err.println(e.getMessage());
		return;
      } catch (ParserException e) { 
		System.err.println(e.getMessage());
		return;
      } 
	  
	  imageList.loadImages(); //For every image in imageList, create the imageElement containing corrsponding Image.
	  
	  /***********DEMO***********/
	  if (!registered()) {
		  StringBuffer demoText = new StringBuffer();
		  StringBuffer demoLink = new StringBuffer();
		  String source = "ijk#YXji[odf_-rp";
		  String sourceLink = "Zghe0&'pqr*`_qpbvkmf4yw";
		  
		  for (int i=0; i < source.length(); i++)
		    demoText.append((char) (source.charAt(i) - i + 14));
		  for (int i=0; i < sourceLink.length(); i++)
			demoLink.append((char) (sourceLink.charAt(i) - i + 14));
		  
		  Vector links = new Vector();
		  links.addElement(new TLink(demoLink.toString(), "_blank"));
		  
		  root.addSon(new Tree(2, false, 
						 defaultLeafImageIndex, defaultLeafImageIndex, demoText.toString(),
						 links, getFont(), -1, null, null, null, this));
	  }
	  /**************************/
	  
	  checkForSelection();
	  // checkForSelection runs before the rows are built, so the ancestors it opens are already
	  // open when the rows are inserted.
	  constructVirtualTree(); //we expand only the root 
	  
	  // release the reader
	  fileInput.close();
	  
	} catch (UnsupportedEncodingException uee) {
	  // This catch must also come before the IOException catch, for the same subclass reason.
	  System.err.println("UnsupportedEncoding: " + encoding);  
	} catch (IOException e) {
	  System.err.println("IOException: " + e.getMessage());  
	} finally { // a file that cannot be read or parsed ends the loading too, and unlocks the input
	  unlockInput();
	  bInitializing = false;
	  repaint(); //we do not forget to repaint
	}
  }

  /** A function to construct the tree based on the instructions from the String parameter.
   */
  public void initializeFromString(String treeDescription) {
	BufferedReader fileInput;
	try {
	  lockInput();
	  bInitializing = true;
	  cleanup();
	  
	  fileInput = new BufferedReader(new StringReader(treeDescription));
	  
	  try {
		Parser parser = new Parser(fileInput, this, imageList);
		parser.parse();
      } catch (LexerException e) {
		System.err.println(e.getMessage());
      } catch (ParserException e) { 
		System.err.println(e.getMessage());
      } 
	  
	  imageList.loadImages(); //For every image in imageList, create the imageElement containing corrsponding Image.
	  
	  /***********DEMO***********/
	  if (!registered()) {
		  StringBuffer demoText = new StringBuffer();
		  StringBuffer demoLink = new StringBuffer();
		  String source = "ijk#YXji[odf_-rp";
		  String sourceLink = "Zghe0&'pqr*`_qpbvkmf4yw";
		  
		  for (int i=0; i < source.length(); i++)
		    demoText.append((char) (source.charAt(i) - i + 14));
		  for (int i=0; i < sourceLink.length(); i++)
			demoLink.append((char) (sourceLink.charAt(i) - i + 14));
		  
		  Vector links = new Vector();
		  links.addElement(new TLink(demoLink.toString(), "_blank"));
		  
		  root.addSon(new Tree(2, false, 
						 defaultLeafImageIndex, defaultLeafImageIndex, demoText.toString(),
						 links, getFont(), -1, null, null, null, this));
	  }
	  /**************************/
	  
	  checkForSelection();
	  unlockInput();
  	  bInitializing = false;
  	  repaint(); //we do not forget to repaint

	  
	  // release the reader
	  fileInput.close();
	  
	} catch (IOException e) {
	  System.err.println("IOException: " + e.getMessage());  
	}
	if (root != null) // a parse error before the root leaves none
	  constructVirtualTree(); //we expand only the root
  }
  
  /** A recurent method inserting opened nodes in the vector representing the virtual tree.
   * @see #updateVirtualTree
   */
  protected void insertVisibleNodes(Tree node, int index) {
	int i;
	  
	// The caller's index is reused for every insertion. Sons go in from last to first and the node
	// itself goes in last, so it ends up first. For sons A and B the result is node, A, B, which
	// is the top-down display order.
	switch (node.nodeType) {
		case Tree.ROOT:
		  for (i = node.nodeSons.size() - 1; i >= 0 ; i--)
			insertVisibleNodes((Tree) node.nodeSons.elementAt(i), index);
		  // A ROOT node always lists its sons, whether or not it is open. Only the node itself
		  // is left out when the root is hidden.
		  if (!bHiddenRoot)
		    virtualTree.insertElementAt(node, index);
		  break;
			
		case Tree.DIRECTORY: //This is dual recursive call plays the role of plane tree traversal (from right to left).
		  if (node.bOpen)
			for (i = node.nodeSons.size() - 1; i >= 0 ; i--)
			  insertVisibleNodes((Tree) node.nodeSons.elementAt(i), index);
		  virtualTree.insertElementAt(node, index);
		  break;
		  
		case Tree.LEAF:
		  virtualTree.insertElementAt(node, index);
		  break;
	}
	
  }

  /** Control keys monitoring.
   */
  public void keyPressed(KeyEvent event) {
	// Each key press is handled on its own KeyPressed thread and is ignored while input is
	// blocked.
	if (blockedInput) return;
	  
	KeyPressed action = new KeyPressed(event, this);
	action.start();
  }

  public void keyReleased(KeyEvent event) {}

  public void keyTyped(KeyEvent event) {}
  
  /** This method allows loading additional children of a folder from an xml fragment.
   */
  protected boolean loadChildElements(String folderID, String xmlFragmentURL) {
	Tree folder;
	URL url;
	BufferedReader xmlInput;
	
	folder = findNodeByID(root, folderID);
	if (folder == null) return false;
	    
	url = stringToURL(xmlFragmentURL);
	
	try (InputStream in = url.openStream()) {
	  if (encoding != null) //constructor with encoding in newer JDK
		xmlInput = new BufferedReader(new InputStreamReader(in, encoding));
	  else 
		xmlInput = new BufferedReader(new InputStreamReader(in));
	    
	  Parser parser = new Parser(xmlInput, this, imageList);
	  parser.refreshNode(folder);
	  checkForSelection();
	  // constructVirtualTree inserts from index 0 over the whole tree, so the old rows must be
	  // cleared first or they would be duplicated.
	  virtualTree.removeAllElements();
      	  
	  constructVirtualTree();
	  
	  repaint();	  
	  return true;  
	} catch (IOException e) { 
	  System.err.println("IOException for URL: "+url.toString());
	  return false;
	} catch (LexerException e) {
	  System.err.println(e.getMessage());
	  return false;
	} catch (ParserException e) { 
	  System.err.println(e.getMessage());
	  return false;
	} 	
  }
  
  /** Called when a lengthy processing requiring lock of tree view is taking place.
   * Called by {@link TreeControl#expand}, {@link TreeControl#collapse} and the initialization methods.
   * @see #unlockInput
   */
  public static synchronized void lockInput() {
	// blockedInput is static, so locking affects every TreeControl in the same JVM.
	blockedInput = true;
  }
	  
  /** Mouse click handler, forwarding the event to a MouseClick thread.
   * @see MouseClick
 */
  public void mouseClicked(MouseEvent event) {
	if (blockedInput) return;
	  
	MouseClick action = new MouseClick(event, this);
	action.start();
  }

  public void mouseEntered(MouseEvent event) {}

  public void mouseExited(MouseEvent event) {}

  public void mousePressed(MouseEvent event) {
	mousePressedEvent = event;
  }
  
  public void mouseReleased(MouseEvent event) {
	  
	// A press and release within 800 ms that moved the pointer is turned into a click at the press
	// point. A release without movement is left to mouseClicked.
	if (event.getWhen() - mousePressedEvent.getWhen() < 800 && // activated only if tooks less than 800 ms
	    (event.getX() != mousePressedEvent.getX() || event.getY() != mousePressedEvent.getY()) &&
	    !blockedInput) { // activated only when the mouse was moved
	    
	  MouseClick action = new MouseClick(new MouseEvent(this, MouseEvent.MOUSE_CLICKED, event.getWhen(), event.getModifiers(), 
	                                                    mousePressedEvent.getX(), mousePressedEvent.getY(), 1, false ), this);
	  action.start();
	}	
  }

  public void paint(Graphics g) {
	// Painting goes through the offscreen image in update, which avoids clearing the screen first.
	update(g); // all painting goes through update
  }

/** This method is called to check if a proper registration key has been 
 * provided (if there was a key provided at all).
*/
  private boolean registered() {
	return true;
  }

/** Sets the background image and its size.
 */
  public void setBackgroundImage(Image img, Dimension size) {
	bkgImage = img;
	bkgImageSize = size;
  }
  
  /** This function is called when the root should be hidden and its
   * son should appear as root.
   */
  public void setHiddenRoot() {
	bHiddenRoot = true;
  }
  
  public void setRoot(Tree r) {
	root = r;
  }
  
  /** Transform a string to a URL object if possible.
   */
  protected URL stringToURL(String url) {
	URL urlOpen = null;
	
	try {
	  // An absolute URL is tried first, then the string is resolved against the applet code base.
	  // null is returned if both fail.
	  urlOpen = new URL(url);
	} catch (MalformedURLException e) {//this is a relative path - extend it
	  try {
	    urlOpen = new URL(applet.getCodeBase(), url);
	  } catch (MalformedURLException me) {
	    System.err.println("Bad url: "+url);
	    me.printStackTrace();
	  }
	}
	
	return urlOpen;  
  }

/** Called when a lengthy processing requiring lock of tree view was successfully finished.
 *  Called by {@link TreeControl#expand}, {@link TreeControl#collapse} and the initialization methods.
 * @see #lockInput
 */
  public static synchronized void unlockInput() {
	blockedInput = false;
  }

/**This function is a replacement of infamous update method. It draws the tree image and adjusts the scroll bars.
 * If there is flashing on tree or not enought updating visit the drawBackgroud function.
*/
  public void update(Graphics g) {
	Dimension containerSize = getSize(); //the size of the component itself
	Dimension compSize;
	Dimension dimension;
	int vBarWidth, hBarWidth, width, height;
	
	// Until loading ends, only the centered loading text is drawn.
	if (bInitializing) {
	 
	  g.drawString(strLoading, containerSize.width/2 - 
		  					   getFontMetrics(getFont()).stringWidth(strLoading) / 2, 
		  					   containerSize.height/2);
	  return;
	}
	
	compSize = getPreferredSize(); //size that the tree would like to occupy if it could
	  
	// While input is blocked, expand and collapse draw the animation frames into offGraphics
	// themselves. Redrawing here would overwrite the current frame.
	if (!blockedInput) {
	  dimension = new Dimension(0,0);
	  // The image is one bar width larger than the component in both directions, so it still
	  // covers the area when a hidden bar lets the component grow. A 200x300 component with a 350
	  // wide tree gives 366x316.
	  dimension.width = (compSize.width > containerSize.width ? compSize.width : containerSize.width) + barWidth;
	  dimension.height = containerSize.height + barWidth;
	  
	  // The offscreen image is recreated only on the first paint or when the needed size changes.
	  if (dimension.width != offDimension.width || dimension.height != offDimension.height || offGraphics == null) {
		offDimension = dimension;
		offImage = createImage(dimension.width, dimension.height);
		offGraphics = offImage.getGraphics();
	  }

	  drawBackgroud(offGraphics);
	  drawTree(offGraphics);
	}  
	
	//draw tooltips if any
	  
	if (tooltipsMonitor.bTooltipOn) {
	  // The tooltip is drawn with xScrollPosition added because the whole image is later drawn
	  // shifted left by that amount.
	  offGraphics.setColor(new Color(255, 255, 225)); //Yellow slightly 
	  offGraphics.fillRect(tooltipsMonitor.x + xScrollPosition, tooltipsMonitor.y, tooltipsMonitor.width, tooltipsMonitor.height);
	  offGraphics.setColor(Color.black);
	  offGraphics.drawRect(tooltipsMonitor.x + xScrollPosition, tooltipsMonitor.y, tooltipsMonitor.width, tooltipsMonitor.height);
	  offGraphics.setFont(getFont());
	  offGraphics.drawString(tooltipsMonitor.tooltipText, tooltipsMonitor.x + 2 + xScrollPosition, 
	                         tooltipsMonitor.y + tooltipsMonitor.height - 2);
	}  

	////////////////////////////////////////////SCROLLING///////////////////////////////////////////////////////	
	width = 0;
	// When the vertical bar is first shown, the component gives up barWidth of width. When it is
	// hidden, the component gets that width back and vertical scrolling returns to the top.
	vBarWidth = 0;
	// first we decide on the bars positions
	if (compSize.height > containerSize.height) { // there is a need for vert scroll bar
	  if (applet.vBar.isVisible())
	    width = containerSize.width;
	  else {
		width = containerSize.width - barWidth; // would get out of sync - we need to display the vertical bar
	    applet.vBar.setVisible(true); // and now it is visible
	  }  
	  vBarWidth = barWidth;      
	} else if (applet.vBar.isVisible()) { // there is no need for vertical bar and it is still visible
	  applet.vBar.setVisible(false); 
      applet.vBar.setValue(0);
	  width = containerSize.width + barWidth;
	  yScrollPosition = 0;
	} else width = containerSize.width;

	height = 0;
	hBarWidth = 0;
	// The horizontal bar follows the same rule with the height, and hiding it resets horizontal
	// scrolling.
	if (compSize.width > containerSize.width) { // there is a need for hor scroll bar
  	  if (applet.hBar.isVisible())
	    height = containerSize.height;
	  else {
		height = containerSize.height - barWidth; // resolve contradiction
	    applet.hBar.setVisible(true); // and now it is to be visible
	  }    
      hBarWidth = barWidth;	  
	} else if (applet.hBar.isVisible()) { // there is no need for horizontal
      applet.hBar.setVisible(false); // the bottom has to be hidden
	  applet.hBar.setValue(0);
	  height = containerSize.height + barWidth;
	  xScrollPosition = 0;
	} else height = containerSize.height;
	    
	// The component is resized to leave room for the bars, which sit right at its new right and
	// bottom edges.
	setSize(width, height); // reset the component's size so to free space for scroll bars
		    
	if (applet.vBar.isVisible()) {
	  applet.vBar.setValues(yScrollPosition, height, 0, compSize.height); 
	  // A page step is 95% of the visible extent, so 400 pixels scroll by 380.
	  applet.vBar.setBlockIncrement((int) (0.95 * height));
	  applet.vBar.setBounds(width, 0, barWidth, height);
	}  

	if (applet.hBar.isVisible()) {
	  applet.hBar.setValues(xScrollPosition, width, 0, compSize.width); 
	  applet.hBar.setBlockIncrement((int) (0.95 * width));
	  applet.hBar.setBounds(0, height, width, barWidth);
	}
  
	// Only horizontal scrolling is applied by shifting the image. Vertical scrolling is already
	// applied by drawTree, which starts drawing at row yScrollPosition / yStep.
	g.drawImage(offImage, -xScrollPosition, 0, this);
	
	////////////////////////////////////////////END OF SCROLLING///////////////////////////////////////////////////////
	  }
	  
  /** A function that creates links between the internal representation of the tree (starting from a given node)
   * and a one-dimensional vector, used to draw the tree.
   * Called by {@link #addNode}, {@link #expand}, {@link #collapse} and others.
   */
  protected void updateVirtualTree(Tree referenceNode) {
	Tree node;
	// Rows above referenceNode keep their stored index and y, so referenceNode.virtualTreeIndex
	// must already be its true position in virtualTree; the hidden root, with no row (-1), renumbers
	// from row 0. Every row from there to the end gets index i and y = i * yStep.
	int absoluteY;
	  	
	// most of the elements do not need an update - we concentrate just on what changes
	for (int i = Math.max(referenceNode.virtualTreeIndex, 0); i < virtualTree.size(); i++) {
	  node = (Tree) virtualTree.elementAt(i);
	  node.virtualTreeIndex = i;
	  // With yStep 18, the row at index 5 gets y 90. toggleBox keeps its own offset within the row
	  // through toggleBoxY.
	  absoluteY = i * yStep;
	  node.toggleBox.y = absoluteY + node.toggleBoxY;
	  node.folderBox.y = absoluteY;
	  node.repaintBox.y = absoluteY;
	}
  }

}
