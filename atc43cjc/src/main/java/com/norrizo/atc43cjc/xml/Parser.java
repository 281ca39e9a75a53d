package com.norrizo.atc43cjc.xml;

import com.norrizo.atc43cjc.ImageList;
import com.norrizo.atc43cjc.TLink;
import com.norrizo.atc43cjc.Tree;
import com.norrizo.atc43cjc.TreeControl;

import java.awt.Font;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.Vector;

/******************************************************************************
 * Parses a tree fragment from a BufferedReader
 ******************************************************************************/
public class Parser
{

  /****************************************************************************
   * String that identifies a tree element
   ****************************************************************************/
  static final String TREE = "tree";

  /****************************************************************************
   * String that identifies a root element
   ****************************************************************************/
  static final String ROOT = "root";

  /****************************************************************************
   * String that identifies a folder element
   ****************************************************************************/
  static final String FOLDER = "folder";

  /****************************************************************************
   * String that identifies a leaf element
   ****************************************************************************/
  static final String LEAF = "leaf";

  /****************************************************************************
   * String that identifies an imageList element
   ****************************************************************************/
  static final String IMAGE_LIST = "imageList";

  /****************************************************************************
   * String that identifies a link element
   ****************************************************************************/
  static final String LINK_ELEMENT = "link";

  /****************************************************************************
   * String that identifies an image element
   ****************************************************************************/
  static final String IMAGE = "image";

  /****************************************************************************
   * String that identifies the font of either a root, folder or leaf element
   ****************************************************************************/
  static final String FONT = "font";

  /****************************************************************************
   * String that identifies a tree fragment element.
   ****************************************************************************/
  static final String TREE_FRAGMENT = "treeFragment";

  /****************************************************************************
   * String that identifies the name of either a root, folder or leaf element
   ****************************************************************************/
  static final String NAME = "name";

  /****************************************************************************
   * String that identifies the file of an image element.
   ****************************************************************************/
  static final String FILE = "file";

  /****************************************************************************
   * String that identifies the href of a leaf element.
   ****************************************************************************/
  static final String LINK = "link";

  /****************************************************************************
   * String that identifies the open image of an element
   ****************************************************************************/
  static final String OIMAGE = "oImage";

  /****************************************************************************
   * String that identifies the close image of an element
   ****************************************************************************/
  static final String CIMAGE = "cImage";

  /****************************************************************************
   * String that identifies the url associated with a link element
   ****************************************************************************/
  static final String URL = "url";

  /****************************************************************************
   * String that identifies the window where the link is displayed of a link element
   ****************************************************************************/
  static final String TARGET = "target";

  /****************************************************************************
   * String that identifies if an element is expanded or not
   *  automatically when the tree is loaded.
   ****************************************************************************/
  static final String AUTO = "auto";

  /****************************************************************************
   * String that identifies the color of an element
   ****************************************************************************/
  static final String COLOR = "color";

  /****************************************************************************
   * String that identifies an element uniquely.
   ****************************************************************************/
  static final String ID = "id";

  /****************************************************************************
   * String that identifies the URL (with the modified tree fragment) to be loaded
   *  when a folder is expanded or closed.
   ****************************************************************************/
  static final String REFRESH = "refreshURL";

  /****************************************************************************
   * Indicates whether a folder or leaf should be considered as
   *  the selected tree element.
   ****************************************************************************/
  static final String SELECTED = "selected";

  /****************************************************************************
   * Indicates whether the root element should be hidden or not.
   ****************************************************************************/
  static final String HIDDEN = "hidden";

  /****************************************************************************
   * String that identifies the tooltip associated with this node.
   ****************************************************************************/
  static final String TOOLTIP = "tooltip";

  /****************************************************************************
   * ATTR_VALUE Constant
   ****************************************************************************/
  static final String YES = "yes";

  /****************************************************************************
   * The lexer to use
   ****************************************************************************/
  Lexer lexer;

  /****************************************************************************
   * The first symbol being scanned
   ****************************************************************************/
  short lookahead;

  /****************************************************************************
   * The text of the first symbol
   ****************************************************************************/
  String lookaheadText;

  /****************************************************************************
   * The second symbol being scanned.
   ****************************************************************************/
  short farLookahead;

  /****************************************************************************
   * Contains the current state of the tree.
   ****************************************************************************/
  TreeControl control;

  /****************************************************************************
   * ImageList that holds the images to be used in this tree
   ****************************************************************************/
  ImageList theList;

  /****************************************************************************
   * Constructor
   *
   *  @param  input is the BufferedReader that has the tree contents
   ****************************************************************************/
  public Parser(BufferedReader input,TreeControl tc,ImageList list)
    throws LexerException, IOException
  {
    lexer = null;
    lookahead = -1;
    lookaheadText = "";
    farLookahead = -1;
    control = null;
    theList = null;

    // Two symbols are read right away to fill the two-symbol window. The first two tokens are
    // consumed during construction, and lexer errors can surface here.
    lexer = new Lexer(input);
    lookahead = lexer.getSymbol();
    lookaheadText = lexer.getText();
    farLookahead = lexer.getSymbol();
    control = tc;
    theList = list;
  } // end of constructor

  /****************************************************************************
   * Adds an image to the list
   *
   *  @param  imageName is the logical tree's image name
   *  @param  imageFile is the location of the gif image
   ****************************************************************************/
  private void addImage(String imageName, String imageFile)
  {
    theList.add(imageName, imageFile);
  } // end of addImage

  /****************************************************************************
   * Advances one symbol (the FarLookAhead becomes the LookAhead and the next
   *  token is read into the FarLookAhead)
   *
   *  @throws LexerException if a lexical error occurs
   ****************************************************************************/
  private void advance() throws IOException, LexerException
  {
    lookahead = farLookahead;
    // The text must be read before getSymbol is called again. At this point the lexer's current
    // text belongs to the far lookahead, which is moving into the lookahead. Swapping these two
    // lines would pair each token with the following token's text.
    lookaheadText = lexer.getText();
    farLookahead = lexer.getSymbol();
  } // end of advance

  /****************************************************************************
   * Parses the child elements of a node until its closing tag.
   *
   *   (folder|leaf|link)*
   *
   * @throws LexerException if an unrecognized literal is found
   * @throws ParserException if a invalid sequence of symbols is found
   ****************************************************************************/
  private Vector childElements()
    throws IOException, LexerException, ParserException
  {
    Vector childElements = new Vector();


    // Here lexer.getText() is the text of the far lookahead. When "<" sits in the lookahead, it
    // names the next element without consuming anything. The loop stops when "<" is followed by
    // "/", which is the parent's closing tag; the caller matches that tag. An element with no
    // children yields an empty Vector, and any name other than folder, leaf or link throws.
    while (farLookahead != Lexer.SLASH)
      if (lexer.getText().equals(Parser.FOLDER))
        childElements.addElement(folder());
      else if (lexer.getText().equals(Parser.LEAF))
        childElements.addElement(leaf());
      else if (lexer.getText().equals(Parser.LINK_ELEMENT))
        childElements.addElement(link());
      else
        throw new ParserException(
          "Syntax error, line: " + lexer.getLineNumber() +
          " Unknown element: " + lexer.getText()
        );

    return childElements;
  } // end of childElements

  private Tree constructFolder(
    String name,
    String oImageName,
    String cImageName,
    boolean bOpen,
    Font font,
    int color,
    String id,
    String refreshURL,
    String tooltip
  )
  {
    // Retrieving index for open/close images
    short openImageIndex = theList.getIndex(oImageName);
    // An image name resolves only if an earlier imageList declared it. tree() parses every
    // imageList before root(). A name that is missing or not found gives -1, and the control's
    // default index is used instead.
    short closeImageIndex = theList.getIndex(cImageName);

    // Finding out whether the images exist
    openImageIndex =
      (openImageIndex == ImageList.NULL) ?
      control.defaultOpenImageIndex : openImageIndex;

    closeImageIndex =
      (closeImageIndex == ImageList.NULL) ?
      control.defaultCloseImageIndex : closeImageIndex;

    // Each folder gets its own empty child Vector, which is filled later through addNodeElements.
    return new Tree(
      Tree.DIRECTORY,
      bOpen,
      openImageIndex,
      closeImageIndex,
      name,
      new Vector(),
      font,
      color,
      id,
      refreshURL,
      tooltip,
      control
    );
  }

  private Tree constructLeaf(
    String name,
    String imageName,
    Vector links,
    Font font,
    int color,
    String id,
    String tooltip
  )
  {
    // Retrieving leaf index
    short leafImageIndex = theList.getIndex(imageName);

    // Finding out whether the images exist
    leafImageIndex =
      (leafImageIndex == ImageList.NULL) ?
      control.defaultLeafImageIndex : leafImageIndex;

    // A leaf uses one image index for both the open and closed state, is never open, and has no
    // refresh URL. links carries the leaf's links in the slot where folders get an empty Vector.
    return new Tree(
      Tree.LEAF,
      false,
      leafImageIndex,
      leafImageIndex,
      name,
      links,
      font,
      color,
      id,
      null,
      tooltip,
      control
    );
  }

  private Tree constructRoot(
    String name,
    String oImageName,
    String cImageName,
    Font font,
    int color,
    String id,
    String refreshURL,
    String tooltip
  )
  {
    // Retrieving index for open/close images
    short openImageIndex = theList.getIndex(oImageName);
    short closeImageIndex = theList.getIndex(cImageName);
    
    // Finding out whether the images exist
    openImageIndex =
      (openImageIndex == ImageList.NULL) ?
      control.defaultOpenImageIndex : openImageIndex;
    
    closeImageIndex =
      (closeImageIndex == ImageList.NULL) ?
      control.defaultCloseImageIndex : closeImageIndex;
      
    // The root also gets its own empty child Vector, filled after construction.
    return new Tree(
      Tree.ROOT,
      true, // root are always expanded
      openImageIndex,
      closeImageIndex,
      name,
      new Vector(),
      font,
      color,
      id,
      refreshURL,
      tooltip,
      control
    );
  }

  /****************************************************************************
   * Expands the following standard character entity references:
   *
   *  &amp;quot; - expands to &quot;
   *  &amp;apos; - expands to &apos;
   *  &amp;amp;  - expands to &amp;
   *  &amp;lt;   - expands to &lt;
   *  &amp;gt;   - expands to &gt;
   *
   *  @param  source is the string that has the entity references to expand
   *  @return the expanded string or null if source is null
   ****************************************************************************/
  private String expandPredefinedEntities(String source)
  {
    // A null attribute stays null, so the constructors can apply their defaults.
    if (source == null) return null;

    String s = replaceString(source, "&lt;", "<");
    s = replaceString(s, "&gt;", ">");
    s = replaceString(s, "&apos;", "'");
    s = replaceString(s, "&quot;", "\"");
    // &amp; goes last, so "&amp;lt;" gives "&lt;" and not "<".
    s = replaceString(s, "&amp;", "&");

    return s;
  }

  /****************************************************************************
   * Parses a folder element
   *
   * <!ELEMENT folder (name,oImage?,cImage?,auto?,font?,color?,id?,refreshURL?,
   *  selected?,tooltip?,(folder|leaf|link)*)>
   *
   *  @return the Tree structure associated with the hierarchy of a folder
   *  @throws LexerException if a symbol is not recognized
   *  @throws ParserException if an invalid sequence of symbols is found.
   ****************************************************************************/
  private Tree folder() throws ParserException, LexerException, IOException
  {
    Tree folder;
    boolean bFinish;
    String strFolderName, oImage, cImage, auto, font, color, id, refreshURL, tooltip, selected;

    match(Lexer.LT);
    valueMatch(Lexer.NAME, Parser.FOLDER);

    // name of the folder
    strFolderName = null;
    // name of the image displayed when this folder is expanded
    oImage = null;
    // name of the image displayed when this folder is collapsed
    cImage = null;
    // "yes" if this folder is expanded when the tree is loaded
    auto = null;
    // font used to display the text of this folder
    font = null;
    // color of the text of this folder, in hexadecimal
    color = null;
    // id of this folder
    id = null;
    // URL to be opened when this folder is expanded or collapsed
    refreshURL = null;
    // "yes" if this folder is the current tree element
    selected = "";
    // text displayed as tooltip on the text of this folder
    tooltip = null;
    bFinish = false;

    // Each recognized attribute clears bFinish so the scan runs again. The scan ends at ">" or at
    // any token that is not a known attribute name, including the "/" of "/>". Attributes may come
    // in any order, and a repeated one keeps its last value. An unknown name stays in the
    // lookahead, so the following match(Lexer.GT) throws.
    while (!bFinish)
    {
      bFinish = true;

      if (lookahead == Lexer.GT) break;

      if (lookaheadText.equals(Parser.NAME))
      {
        valueMatch(Lexer.NAME, Parser.NAME);
        match(Lexer.EQ);
        // After "=" is matched, the lookahead is the value token. Its text has to be taken before
        // match(Lexer.ATTR_VALUE) advances past it.
        strFolderName = lookaheadText;
        match(Lexer.ATTR_VALUE);

        bFinish = false;
      }
      else if (lookaheadText.equals(Parser.OIMAGE))
      {
        valueMatch(Lexer.NAME, Parser.OIMAGE);
        match(Lexer.EQ);
        oImage = lookaheadText;
        match(Lexer.ATTR_VALUE);

        bFinish = false;
      }
      else if (lookaheadText.equals(Parser.CIMAGE))
      {
        valueMatch(Lexer.NAME, Parser.CIMAGE);
        match(Lexer.EQ);
        cImage = lookaheadText;
        match(Lexer.ATTR_VALUE);

        bFinish = false;
      }
      else if (lookaheadText.equals(Parser.AUTO))
      {
        valueMatch(Lexer.NAME, Parser.AUTO);
        match(Lexer.EQ);
        auto = lookaheadText;
        match(Lexer.ATTR_VALUE);

        bFinish = false;
      }
      else if (lookaheadText.equals(Parser.FONT))
      {
        valueMatch(Lexer.NAME, Parser.FONT);
        match(Lexer.EQ);
        font = lookaheadText;
        match(Lexer.ATTR_VALUE);

        bFinish = false;
      }
      else if (lookaheadText.equals(Parser.COLOR))
      {
        valueMatch(Lexer.NAME, Parser.COLOR);
        match(Lexer.EQ);
        color = lookaheadText;
        match(Lexer.ATTR_VALUE);

        bFinish = false;
      }
      else if (lookaheadText.equals(Parser.ID))
      {
        valueMatch(Lexer.NAME, Parser.ID);
        match(Lexer.EQ);
        id = lookaheadText;
        match(Lexer.ATTR_VALUE);

        bFinish = false;
      }
      else if (lookaheadText.equals(Parser.REFRESH))
      {
        valueMatch(Lexer.NAME, Parser.REFRESH);
        match(Lexer.EQ);
        refreshURL = lookaheadText;
        match(Lexer.ATTR_VALUE);

        bFinish = false;
      }
      else if (lookaheadText.equals(Parser.SELECTED))
      {
        valueMatch(Lexer.NAME, Parser.SELECTED);
        match(Lexer.EQ);
        selected = lookaheadText;
        match(Lexer.ATTR_VALUE);

        bFinish = false;
      }
      else if (lookaheadText.equals(Parser.TOOLTIP))
      {
        valueMatch(Lexer.NAME, Parser.TOOLTIP);
        match(Lexer.EQ);
        tooltip = lookaheadText;
        match(Lexer.ATTR_VALUE);

        bFinish = false;
      }
    }

    // name is the only required folder attribute. The error's line number is wherever the lexer
    // stopped.
    if (strFolderName == null)
      throw new ParserException(
        "Syntax error, line: " + lexer.getLineNumber() + "\n" +
        "\"name\"" + " attribute is missing."
      );

    // The "<folder ... />" form has no children.
    if (lookahead == Lexer.SLASH)
    {
      match(Lexer.SLASH);
      match(Lexer.GT);

      // auto turns on only for exactly "yes", case-sensitive, unlike selected, which ignores case.
      folder = constructFolder(
        expandPredefinedEntities(strFolderName),
        expandPredefinedEntities(oImage),
        expandPredefinedEntities(cImage),
        (auto != null) && auto.equals(Parser.YES),
        stringToFont(font),
        stringToColor(color),
        expandPredefinedEntities(id),
        expandPredefinedEntities(refreshURL),
        expandPredefinedEntities(tooltip)
      );
    }
    else
    {
      match(Lexer.GT);
      // The folder is built before its children are parsed so they can be added to it. The closing
      // tag must again say folder.
      folder = constructFolder(
        expandPredefinedEntities(strFolderName),
        expandPredefinedEntities(oImage),
        expandPredefinedEntities(cImage),
        (auto != null) && auto.equals(Parser.YES),
        stringToFont(font),
        stringToColor(color),
        expandPredefinedEntities(id),
        expandPredefinedEntities(refreshURL),
        expandPredefinedEntities(tooltip)
      );
      folder.addNodeElements(childElements());
      match(Lexer.LT);
      match(Lexer.SLASH);
      valueMatch(Lexer.NAME, Parser.FOLDER);
      match(Lexer.GT);
    }

    // selected starts as "" so this never runs on null. Nested selected elements reach
    // initAsSelected inside childElements, before their ancestor does.
    if (selected.equalsIgnoreCase(Parser.YES))
      control.initAsSelected(folder); // select folder into the tree.

    return folder;
  } // end of folder

  /****************************************************************************
   * Parses an imageList fragment recursively
   *
   *   <image name = "..." file = "..." /> |
   *    <image name = "..." file = "..."></image>
   *  (iList)*
   *
   * @throws LexerException if an unrecognized literal is found
   * @throws ParserException if a invalid sequence of symbols is found
   ****************************************************************************/
  private void iList() throws ParserException, LexerException, IOException
  {
    // Each call parses one image and then recurses while the next tag is not a closing one. Every
    // image therefore adds one stack frame.
    match(Lexer.LT);
    valueMatch(Lexer.NAME, Parser.IMAGE);

    String strImageName = null, strImageFile = null;
    boolean bFinish = false;

    while (!bFinish)
    {
      bFinish = true;

      if (lookahead == Lexer.GT) break;

      if (lookaheadText.equals(Parser.NAME))
      {
        valueMatch(Lexer.NAME, Parser.NAME);
        match(Lexer.EQ);
        strImageName = lookaheadText;
        match(Lexer.ATTR_VALUE);

        bFinish = false;
      }
      else if (lookaheadText.equals(Parser.FILE))
      {
        valueMatch(Lexer.NAME, Parser.FILE);
        match(Lexer.EQ);
        strImageFile = lookaheadText;
        match(Lexer.ATTR_VALUE);

        bFinish = false;
      }
    }
    // Both name and file are required, in either order.
    if ((strImageFile == null) || (strImageName == null))
      throw new ParserException(
        "Syntax error, line: " + lexer.getLineNumber() + "\n" +
        "\"name\"" + " or " + "\"file\"" + " attributes are missing."
      );

    // The image is added before its closing tag is checked. If that tag is malformed, the image
    // stays in theList even though the parse fails.
    addImage(
      expandPredefinedEntities(strImageName),
      expandPredefinedEntities(strImageFile)
    );

    // After ">" only an immediate "</image>" is accepted, so image elements carry no content.
    // Otherwise the tag must end with "/>".
    if (lookahead == Lexer.GT)
    {
      match(Lexer.GT);
      match(Lexer.LT);
      match(Lexer.SLASH);
      valueMatch(Lexer.NAME, Parser.IMAGE);
      match(Lexer.GT);
    }
    else
    {
      match(Lexer.SLASH);
      match(Lexer.GT);
    }

    // The recursion stops at "</", which must be "</imageList>".
    if (farLookahead != Lexer.SLASH) iList();
  } // end of iList

  /****************************************************************************
   * Parses an imageList fragment.
   *
   *   <imageList></imageList> | <imageList /> |
   *    <imageList (iList)*></imageList>
   *
   * @throws ParserException if invalid sequences of two symbols appear
   * @throws LexerException if an unrecognized literal is found.
   ****************************************************************************/
  private void imageList() throws ParserException, LexerException, IOException
  {
    match(Lexer.LT);
    valueMatch(Lexer.NAME, Parser.IMAGE_LIST);

    if (lookahead == Lexer.SLASH)
    {
      match(Lexer.SLASH);
      match(Lexer.GT);
    }
    else
    {
      match(Lexer.GT);
      // iList runs only when the next tag is not a closing one, so "<imageList></imageList>" is
      // accepted. A non-empty list must start with an image element, or valueMatch throws.
      if (farLookahead != Lexer.SLASH) iList();
      match(Lexer.LT);
      match(Lexer.SLASH);
      valueMatch(Lexer.NAME, Parser.IMAGE_LIST);
      match(Lexer.GT);
    }
  } // end of imageList

  /****************************************************************************
   * Parses a leaf element
   *
   *  <!ELEMENT leaf (name,image?,link?,font?,color?,id?,selected?,tooltip?,
   *   (link|leaf|folder)*)>
   *
   *  @return the Tree structure associated with a leaf
   *  @throws LexerException if a symbol is not recognized
   *  @throws ParserException if an invalid sequence of symbols is found.
   ****************************************************************************/
  private Tree leaf() throws ParserException, LexerException, IOException
  {
    Vector links = new Vector();
    Vector leafElements = null;
    boolean bFinish;
    String strLeafName, image, link, font, color, id, tooltip, selected;

    match(Lexer.LT);
    valueMatch(Lexer.NAME, Parser.LEAF);

    // name of the leaf
    strLeafName = null;
    // name of the image displayed for this leaf
    image = null;
    // hyperlink associated with this leaf
    link = null;
    // font used to display the text of this leaf
    font = null;
    // color of the text of this leaf, in hexadecimal
    color = null;
    // id of this leaf
    id = null;
    // "yes" if this leaf is the current tree element
    selected = "";
    // text displayed as tooltip on the text of this leaf
    tooltip = null;

    bFinish = false;

    while (!bFinish)
    {
      bFinish = true;

      if (lookahead == Lexer.GT) break;

      if (lookaheadText.equals(Parser.NAME))
      {
        valueMatch(Lexer.NAME, Parser.NAME);
        match(Lexer.EQ);
        strLeafName = lookaheadText;
        match(Lexer.ATTR_VALUE);

        bFinish = false;
      }
      else if (lookaheadText.equals(Parser.IMAGE))
      {
        valueMatch(Lexer.NAME, Parser.IMAGE);
        match(Lexer.EQ);
        image = lookaheadText;
        match(Lexer.ATTR_VALUE);

        bFinish = false;
      }
      else if (lookaheadText.equals(Parser.LINK))
      {
        valueMatch(Lexer.NAME, Parser.LINK);
        match(Lexer.EQ);
        link = lookaheadText;
        match(Lexer.ATTR_VALUE);

        bFinish = false;
      }
      else if (lookaheadText.equals(Parser.FONT))
      {
        valueMatch(Lexer.NAME, Parser.FONT);
        match(Lexer.EQ);
        font = lookaheadText;
        match(Lexer.ATTR_VALUE);

        bFinish = false;
      }
      else if (lookaheadText.equals(Parser.COLOR))
      {
        valueMatch(Lexer.NAME, Parser.COLOR);
        match(Lexer.EQ);
        color = lookaheadText;
        match(Lexer.ATTR_VALUE);

        bFinish = false;
      }
      else if (lookaheadText.equals(Parser.ID))
      {
        valueMatch(Lexer.NAME, Parser.ID);
        match(Lexer.EQ);
        id = lookaheadText;
        match(Lexer.ATTR_VALUE);

        bFinish = false;
      }
      else if (lookaheadText.equals(Parser.SELECTED))
      {
        valueMatch(Lexer.NAME, Parser.SELECTED);
        match(Lexer.EQ);
        selected = lookaheadText;
        match(Lexer.ATTR_VALUE);

        bFinish = false;
      }
      else if (lookaheadText.equals(Parser.TOOLTIP))
      {
        valueMatch(Lexer.NAME, Parser.TOOLTIP);
        match(Lexer.EQ);
        tooltip = lookaheadText;
        match(Lexer.ATTR_VALUE);

        bFinish = false;
      }

    }

    if (strLeafName == null)
      throw new ParserException(
        "Syntax error, line: " + lexer.getLineNumber() + "\n" +
        "\"name\"" + " attribute is missing."
      );

    // The "<leaf ... />" form has no children.
    if (lookahead == Lexer.SLASH) // if we have a <leaf .... /> element
    {
      match(Lexer.SLASH);
      match(Lexer.GT);
    }
    else // if the leaf is made up of other elements
    {
      match(Lexer.GT);
      // A leaf may hold folder, leaf and link children, just like a folder.
      leafElements = childElements();
      match(Lexer.LT);
      match(Lexer.SLASH);
      valueMatch(Lexer.NAME, Parser.LEAF);
      match(Lexer.GT);
    }
    
    // The link attribute becomes the only entry in links, with the control's display window as
    // target. Link child elements are added with the other children instead.
    if(link != null)
      links.addElement(
        new TLink(
          expandPredefinedEntities(link),
          control.displayWindowName
        )
      );

    // Unlike a folder, a leaf is built only after its children are parsed.
    Tree leaf = constructLeaf(
      expandPredefinedEntities(strLeafName),
      expandPredefinedEntities(image),
      links,
      stringToFont(font),
      stringToColor(color),
      expandPredefinedEntities(id),
      expandPredefinedEntities(tooltip)
    );
    
    
    // Children are added only when there are any, so a self-closing leaf never calls
    // addNodeElements.
    if ((leafElements != null) && (leafElements.size() != 0))
    {
      leaf.addNodeElements(leafElements);
    }

    if (selected.equalsIgnoreCase(Parser.YES))
      control.initAsSelected(leaf); // select leaf into the tree.

    return leaf;
  } // end of leaf

  /****************************************************************************
   * Parses a link element
   *
   *  <link url =".." target = ".." /> |
   *  <link url="..." target="..."></link>
   *
   *  @return a TLink object
   *  @throws ParserException if an invalid sequence of two symbols appear.
   *  @throws LexerException if an unrecognized literal is found
   ****************************************************************************/
  private TLink link() throws ParserException, LexerException, IOException
  {
    boolean bFinish;
    String strUrl, strTarget;

    match(Lexer.LT);
    valueMatch(Lexer.NAME, Parser.LINK_ELEMENT);

    strUrl = null;
    // Without a target attribute the link opens in the control's display window. That default is
    // entity-expanded like a given target.
    strTarget = control.displayWindowName;

    bFinish = false;

    while (!bFinish)
    {
      bFinish = true;

      if (lookahead == Lexer.GT) break;

      if (lookaheadText.equals(Parser.URL))
      {
        valueMatch(Lexer.NAME, Parser.URL);
        match(Lexer.EQ);
        strUrl = lookaheadText;
        match(Lexer.ATTR_VALUE);

        bFinish = false;
      }
      else if (lookaheadText.equals(Parser.TARGET))
      {
        valueMatch(Lexer.NAME, Parser.TARGET);
        match(Lexer.EQ);
        strTarget = lookaheadText;

        match(Lexer.ATTR_VALUE);

        bFinish = false;
      }
    }

    // url is required; target is optional.
    if (strUrl == null)
      throw new ParserException(
        "Syntax error, line: " + lexer.getLineNumber() + "\n" +
        "\"url\"" + " attribute is missing."
      );

    TLink link = new TLink(
      expandPredefinedEntities(strUrl),
      expandPredefinedEntities(strTarget)
    );

    // After ">" only an immediate "</link>" is accepted. The TLink is already built by then, but
    // it is returned only if the closing tag matches.
    if (lookahead == Lexer.GT)
    {
      match(Lexer.GT);
      match(Lexer.LT);
      match(Lexer.SLASH);
      valueMatch(Lexer.NAME, Parser.LINK_ELEMENT);
      match(Lexer.GT);
    }
    else
    {
      match(Lexer.SLASH);
      match(Lexer.GT);

    }


    return link;
  } // end of link

  /****************************************************************************
   * Checks a valid semantic sequence of two symbols.
   *
   *  @param  token is the symbol to be matched with the current lookahead token.
   *  @throws ParserException if a syntax error occurs
   *  @throws LexerException if an unrecognized literal is found
   ****************************************************************************/
  private void match(short token) throws ParserException, LexerException, IOException
  {
    // Only the token kind is compared, not its text.
    if (token != lookahead)
      throw new ParserException(
        "Syntax error, line: " + lexer.getLineNumber()
      );

    advance();
  } // end of match

  /****************************************************************************
   *  tree fragment
   *
   *  @throws LexerException if an unrecognized literal is found
   *  @throws ParserException if a invalid sequence of symbols is found
   ****************************************************************************/
  public void parse() throws ParserException, LexerException, IOException
  {
    // The XML declaration is optional and must come before "<tree>".
    xmlDecl();
    tree();
  }

  /**
   * Expects "name/style/size", for example "Arial/bold/12", which gives Font("Arial", Font.BOLD,
   * 12). Only a null argument becomes a ParserException.
   */
  public static Font parseFont(String font)
    throws ParserException
  {
    if (font == null) throw new ParserException("Null argument.");

    // example: TimesNewRoman/bold/12
    int nStyleStart = -1, nSizeStart = -1;

    // With no '/', indexOf gives -1 and substring throws StringIndexOutOfBoundsException. The same
    // happens at the next step when there is only one '/'.
    String fontName = font.substring(0, (nStyleStart = font.indexOf('/')));

    String fontStyle =
      font.substring(
        nStyleStart + 1,
        (nSizeStart = font.indexOf('/', nStyleStart + 1))
      );

    // The size is everything after the second '/'. For "Arial/bold/12/x" the size is "12/x", and
    // the Integer constructor throws NumberFormatException.
    String fontSize = font.substring(nSizeStart + 1, font.length());

    int nStyle = -1;

    // The style is compared ignoring case. "bold|italic" in either order gives BOLD|ITALIC, which
    // is 1|2 = 3. Any other style, including an empty one, falls back to PLAIN.
    if (fontStyle.equalsIgnoreCase("bold"))
      nStyle = Font.BOLD;
    else if (fontStyle.equalsIgnoreCase("italic"))
      nStyle = Font.ITALIC;
    else if (
      fontStyle.equalsIgnoreCase("italic|bold") ||
      fontStyle.equalsIgnoreCase("bold|italic")
    )
      nStyle = Font.BOLD | Font.ITALIC;
    else nStyle = Font.PLAIN;

    return new Font(fontName, nStyle, new Integer(fontSize).intValue());
  } // end of parseFont

  /**
   * Dispatches on the name after "<". Only folder and leaf are accepted here, while childElements
   * also accepts link.
   */
  public Tree parseNode() throws IOException, LexerException, ParserException
  {
    if (lexer.getText().equals(Parser.FOLDER))
    {
      return folder();
    }
    else if (lexer.getText().equals(Parser.LEAF))
    {
      return leaf();
    }
    else throw new ParserException(
        "Syntax error, line: " + lexer.getLineNumber() +
        " Unknown element: " + lexer.getText()
      );
  } // end of parseNode

  /** ****************************************************************************
   * Rebuilds a tree (or subtree) structure based on a
   *  tree fragment
   *
   *  treeFragment = (folder | leaf | link)*
   *
   *  @param  node is the folder whose structure is going to be updated.
   *  @throws LexerException if an unrecognized literal is found
   *  @throws ParserException if a invalid sequence of symbols is found
   ****************************************************************************/
  public void refreshNode(Tree node)
    throws ParserException, LexerException, IOException
  {
    // The node's old children are removed before the new ones are parsed. If childElements throws,
    // nothing is added, so the node is left with no children. "<treeFragment></treeFragment>"
    // simply empties the node. The opening tag takes no attributes and cannot be self-closing.
    match(Lexer.LT);
    valueMatch(Lexer.NAME, Parser.TREE_FRAGMENT);
    match(Lexer.GT);

    // remove all elements of the folder
    node.nodeSons.removeAllElements();

    // add new elements to build the new tree structure.
    node.addNodeElements(childElements());


    match(Lexer.LT);
    match(Lexer.SLASH);
    valueMatch(Lexer.NAME, Parser.TREE_FRAGMENT);
    match(Lexer.GT);


  } // end of refreshNode

  /**
   * Replaces non-overlapping matches from left to right and never rescans inserted text. For
   * example, ("a&lt;b&lt;", "&lt;", "<") gives "a<b<". source must be non-null. oldStr must be
   * non-empty, because an empty one makes indexOf return pos every time and the loop never ends.
   * Every caller passes a fixed entity name.
   */
  private String replaceString(String source, String oldStr, String newStr)
  {
    String dest = "";
    int lenSource = source.length();
    int lenOld = oldStr.length();
    int pos = 0;
    int idx = source.indexOf(oldStr, pos);

    while (idx != -1)
    {
      dest += source.substring(pos, idx) + newStr;
      pos = idx + lenOld;
      idx = source.indexOf(oldStr, pos);
    }

    dest += source.substring(pos, lenSource);

    return dest;
  } // end of replaceString

  /****************************************************************************
   * Parses the root element
   *
   *  <root (name,hidden?,oImage?,cImage?,font?,color?,id?,refreshURL?,
   *   (folder|leaf)*)>
   *
   *   <root (name,hidden?,oImage?,cImage?,font?,color?,id?,refreshURL?,
   *    (folder|leaf)*) />
   *
   *  @throws LexerException if a symbol is not recognized
   *  @throws ParserException if an invalid sequence of symbols is found.
   ****************************************************************************/
  private void root() throws ParserException, LexerException, IOException
  {
    boolean bFinish;
    String strRootName, hidden, oImage, cImage, font, color, id, refreshURL, selected, tooltip;

    match(Lexer.LT);
    valueMatch(Lexer.NAME, Parser.ROOT);

    // name of the root element
    strRootName = null;
    // "yes" if the root element should be hidden
    hidden = "";
    // name of the image displayed when the root is expanded
    oImage = null;
    // name of the image displayed when the root is collapsed
    cImage = null;
    // font used to display the text of the root element
    font = null;
    // color of the text of the root element, in hexadecimal
    color = null;
    // id of the root element
    id = null;
    // URL to be opened when the root is expanded or collapsed
    refreshURL = null;
    // "yes" if the root is the current tree element
    selected = "";
    // text displayed as tooltip on the text of the root element
    tooltip = null;
    bFinish = false;

    // Same attribute scan as folder. Root has hidden but no auto, because constructRoot always
    // builds it expanded.
    while (!bFinish)
    {
      bFinish = true;

      if (lookahead == Lexer.GT) break;

      if (lookaheadText.equals(Parser.NAME))
      {
        valueMatch(Lexer.NAME, Parser.NAME);
        match(Lexer.EQ);
        strRootName = lookaheadText;
        match(Lexer.ATTR_VALUE);

        bFinish = false;
      }
      else if (lookaheadText.equals(Parser.HIDDEN))
      {
        valueMatch(Lexer.NAME, Parser.HIDDEN);
        match(Lexer.EQ);
        hidden = lookaheadText;
        match(Lexer.ATTR_VALUE);

        bFinish = false;
      }
      else if (lookaheadText.equals(Parser.OIMAGE))
      {
        valueMatch(Lexer.NAME, Parser.OIMAGE);
        match(Lexer.EQ);
        oImage = lookaheadText;
        match(Lexer.ATTR_VALUE);

        bFinish = false;
      }
      else if (lookaheadText.equals(Parser.CIMAGE))
      {
        valueMatch(Lexer.NAME, Parser.CIMAGE);
        match(Lexer.EQ);
        cImage = lookaheadText;

        match(Lexer.ATTR_VALUE);

        bFinish = false;
      }
      else if (lookaheadText.equals(Parser.FONT))
      {
        valueMatch(Lexer.NAME, Parser.FONT);
        match(Lexer.EQ);
        font = lookaheadText;

        match(Lexer.ATTR_VALUE);

        bFinish = false;
      }
      else if (lookaheadText.equals(Parser.COLOR))
      {
        valueMatch(Lexer.NAME, Parser.COLOR);
        match(Lexer.EQ);
        color = lookaheadText;
        match(Lexer.ATTR_VALUE);

        bFinish = false;
      }
      else if (lookaheadText.equals(Parser.ID))
      {
        valueMatch(Lexer.NAME, Parser.ID);
        match(Lexer.EQ);
        id = lookaheadText;
        match(Lexer.ATTR_VALUE);

        bFinish = false;
      }
      else if (lookaheadText.equals(Parser.REFRESH))
      {
        valueMatch(Lexer.NAME, Parser.REFRESH);
        match(Lexer.EQ);
        refreshURL = lookaheadText;
        match(Lexer.ATTR_VALUE);

        bFinish = false;
      }
      else if (lookaheadText.equals(Parser.SELECTED))
      {
        valueMatch(Lexer.NAME, Parser.SELECTED);
        match(Lexer.EQ);
        selected = lookaheadText;
        match(Lexer.ATTR_VALUE);

        bFinish = false;
      }
      else if (lookaheadText.equals(Parser.TOOLTIP))
      {
        valueMatch(Lexer.NAME, Parser.TOOLTIP);
        match(Lexer.EQ);
        tooltip = lookaheadText;
        match(Lexer.ATTR_VALUE);

        bFinish = false;
      }
    }

    if (strRootName == null)
      throw new ParserException(
        "Syntax error, line: " + lexer.getLineNumber() + "\n" +
        "\"name\"" + " attribute is missing."
      );

    Tree root;
    if (lookahead == Lexer.SLASH)
    {
      match(Lexer.SLASH);
      match(Lexer.GT);
      root =
        constructRoot(
          expandPredefinedEntities(strRootName),
          expandPredefinedEntities(oImage),
          expandPredefinedEntities(cImage),
          stringToFont(font),
          stringToColor(color),
          expandPredefinedEntities(id),
          expandPredefinedEntities(refreshURL),
          expandPredefinedEntities(tooltip)
        );
    }
    else
    {
      match(Lexer.GT);
      root =
        constructRoot(
          expandPredefinedEntities(strRootName),
          expandPredefinedEntities(oImage),
          expandPredefinedEntities(cImage),
          stringToFont(font),
          stringToColor(color),
          expandPredefinedEntities(id),
          expandPredefinedEntities(refreshURL),
          expandPredefinedEntities(tooltip)
        );
      // childElements also accepts link elements as direct children of the root.
      root.addNodeElements(childElements());
      match(Lexer.LT);
      match(Lexer.SLASH);
      valueMatch(Lexer.NAME, Parser.ROOT);
      match(Lexer.GT);
    }

    // register the root in the tree control
    control.setRoot(root);
    // The root is registered before it can be selected. When the root is selected, hidden is never
    // checked, so selected="yes" together with hidden="yes" leaves the root shown.
    if (selected.equalsIgnoreCase(Parser.YES))
    {
      control.initAsSelected(root);
    }
    else
    {
      // hidden starts as "", so this comparison never runs on null. Any letter case of "yes" hides
      // the root.
      if (hidden.equalsIgnoreCase(Parser.YES))
        control.setHiddenRoot();
    }

  } // end of root

  /**
   * The color is hex digits with no prefix, so "FF0000" gives 16711680. "#FF0000" and "0xFF0000"
   * fail, and so does "FFFFFFFF", which overflows int. Every failure prints a warning and returns
   * -1, the same value used for an absent color.
   */
  private int stringToColor(String color)
  {
    if (color == null) return -1;

    try
    {
      return Integer.parseInt(color, 16);
    }
    catch (NumberFormatException e)
    {
      System.err.println(
        "Warning: invalid color format '" +
        color +
        "', line: " +
        lexer.getLineNumber()
      );      
      return -1;
    }
  } // end of stringToColor

  private Font stringToFont(String font)
    throws ParserException
  {
    // An absent font falls back to the control's font. A present one goes through parseFont, so a
    // malformed value stops the parse with that method's exception.
    if (font == null)
      return control.getFont();
    else
      return parseFont(font);
  } // end of stringToFont

  /** **************************************************************************
   *  tree fragment
   *
   *  @throws LexerException if an unrecognized literal is found
   *  @throws ParserException if a invalid sequence of symbols is found
   ****************************************************************************/
  private void tree() throws ParserException, LexerException, IOException
  {
    // The "<tree>" tag takes no attributes.
    match(Lexer.LT);
    valueMatch(Lexer.NAME, Parser.TREE);
    match(Lexer.GT);

    // parse elements in the tree...
    boolean bMoreElements = true;

    // Any number of imageList elements, including none, may precede the root. Each is recognized
    // by peeking the name after "<". Exactly one root follows.
    while (bMoreElements)
    {
      if (lexer.getText().equals(Parser.IMAGE_LIST))
      {
        imageList(); // process <imageList> fragment
      }
      else
        bMoreElements = false;
    }

    root(); // process <ROOT> fragment

    match(Lexer.LT);
    match(Lexer.SLASH);
    valueMatch(Lexer.NAME, Parser.TREE);
    match(Lexer.GT);
  } // end of tree

  /** **************************************************************************
   * Checks a valid semantic sequence of two symbols.
   *
   *  @param  token is the symbol to be matched with the current lookahead token.
   *  @param  value is the value of the element that has to be being scanned
   *           before a ">"
   *  @throws ParserException if a syntax error occurs or the element
   *   value indicated in value is not equal to the lookahead's text
   *  @throws LexerException if an unrecognized literal is found
   ****************************************************************************/
  private void valueMatch(short token, String value)
    throws ParserException, LexerException, IOException
  {
    // Checks both the token kind and its text. It is used for element and attribute names, so a
    // wrongly named tag gives "Wrong name" rather than a plain syntax error.
    if (token != lookahead)
      throw new ParserException(
        "Syntax error, line: " + lexer.getLineNumber()
      );

    if (!value.equals(lookaheadText))
      throw new ParserException(
        "Wrong name '" +
        lookaheadText +
        "', line: " +
        lexer.getLineNumber()
      );

    advance();
  } // end of valueMatch

  /** **************************************************************************
   * Checks the XML declaration
   *
   ****************************************************************************/
  private void xmlDecl() throws ParserException, LexerException, IOException
  {
    // The declaration is parsed only when the input starts with "<?", that is, when "?" is in the
    // far lookahead. Otherwise nothing is consumed.
    if (farLookahead != Lexer.QUESTION)
      return;

    match(Lexer.LT);
    match(Lexer.QUESTION);

    // Every token up to a "?" directly followed by ">" is skipped, including any lone "?" inside
    // the declaration.
    while (
      (lookahead != Lexer.QUESTION) || (farLookahead != Lexer.GT)
    )
      advance(); // skip attributes

    match(Lexer.QUESTION);
    match(Lexer.GT);
  }
} // end of class
