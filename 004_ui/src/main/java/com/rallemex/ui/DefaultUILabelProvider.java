/*
 * Gives tree viewers the name and image of UIItem nodes.
 */
package com.rallemex.ui;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Labels {@link UIItem}s by their name and image.
 */
public class DefaultUILabelProvider extends LabelProvider {

	public DefaultUILabelProvider() {
	}

	public String getText(Object element) {
		if (element instanceof UIItem) {
			String name = ((UIItem) element).getName();
			// A null name shows as empty text rather than falling back to the element's toString.
			return name == null ? "" : name;
		}
		return super.getText(element);
	}

	public Image getImage(Object element) {
		if (element instanceof UIItem) {
			return ((UIItem) element).getImage();
		}
		// Other elements get no image.
		return null;
	}
}
