package com.rallemex.ui;

import org.eclipse.swt.graphics.Image;

/**
 * A node of a browser tree (profiles, classes, members).
 */
public interface UIItem {

	UIItem[] NO_CHILDREN = new UIItem[0];

	String getName();

	Image getImage();

	Object getParent();

	boolean hasChildren();

	Object[] getChildren();
}
