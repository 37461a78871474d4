package com.rallemex.util;

import org.eclipse.swt.graphics.Image;

/**
 * Supplies named images (snippet and palette images).
 */
public interface ImageProvider {

	/**
	 * Returns the names of the images this provider has.
	 */
	String[] getImages();

	/**
	 * Returns the image of the name, or null.
	 */
	Image getImage(String name);
}
