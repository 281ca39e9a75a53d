package com.norrizo.atc43cjc;

import java.awt.Image;
import java.util.Vector;

public class ImageList
{
	public static final int NULL = -1;
	public static final int NO_IMAGE = -2;
	public static final String NO_IMAGE_STR = "__noImage";

	public short numDefaultImages = 0;

	Vector names = null;
	Vector files = null;
	Vector images = null;

	AnimatedTreeControl applet = null;

	public ImageList(AnimatedTreeControl app)
	{
		applet = app;
		names = new Vector();
		files = new Vector();
	}

    public void add(String name, String file) {	  
        names.addElement(name);
        files.addElement(file);
    }

	/**
	 * Needs loadImages() first. NO_IMAGE gives null; any other index must be in range.
	 */
	public Image getImage(short index)
	{
		if(index == NO_IMAGE) return null;
		return (Image)images.elementAt(index);
	}
	

	/** 
	 * Returns Index to image whose name is imageName or NO_IMAGE 
	 * @return NO_IMAGE for the special string NO_IMAGE_STR or -1 
	 * if not found.
	 */
	public short getIndex(String imageName)
	{
		if(imageName == null) return NULL;
		if(imageName.equals(NO_IMAGE_STR)) return NO_IMAGE;
		    
		// indexOf returns -1 when the name is absent, which equals NULL.
		return (short)names.indexOf( imageName );
	}	

	public void loadImages() {
		images = new Vector();
        for (int i = 0; i < files.size(); i++) {
            images.addElement(applet.getImage( 
                applet.tc.stringToURL((String)files.elementAt(i)) ));
            // prepareImage starts loading with the applet as observer, so progress arrives in its
            // imageUpdate.
            applet.prepareImage( (Image)images.elementAt(i), applet );
        }		
	}

	/** Reset vectors to their default size. Discard other images. */
	public void reset()
	{
		// Keeps the default icons added in init and drops the rest. images is rebuilt by the next
		// loadImages().
		names.setSize(numDefaultImages);
		files.setSize(numDefaultImages);
	}
}
