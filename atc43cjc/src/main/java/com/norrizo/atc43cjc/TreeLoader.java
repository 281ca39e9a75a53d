/*
 * Loads the tree on a separate thread, using the URL named by the applet's treeStructureFile
 * parameter.
 */
package com.norrizo.atc43cjc;

public class TreeLoader extends Thread {

	AnimatedTreeControl applet = null;
	
	public TreeLoader( AnimatedTreeControl applet ) {
	
		this.applet = applet;
		
	}

	public void run() {
		
		applet.tc.initializeFromFile( applet.tc.stringToURL( applet.getParameter("treeStructureFile") ) );
		
	}

}
