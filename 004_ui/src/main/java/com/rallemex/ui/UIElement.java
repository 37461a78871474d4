/*
 * A mutable UIItem whose parent and children are set independently, so callers keep the two in
 * step.
 */
package com.rallemex.ui;

import org.eclipse.swt.graphics.Image;

/**
 * A plain tree node with a name, an image and children.
 */
public class UIElement implements UIItem {

	protected UIElement parent;
	protected Object[] children;
	private String name;
	private Image image;

	public UIElement() {
	}

	public UIElement(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public Object getParent() {
		return parent;
	}

	public void setParent(UIElement parent) {
		this.parent = parent;
	}

	public boolean hasChildren() {
		// Null and an empty array both count as no children.
		return children != null && children.length > 0;
	}

	public Object[] getChildren() {
		// Never null: an unset array gives the shared NO_CHILDREN.
		return children == null ? NO_CHILDREN : children;
	}

	public void setChildren(Object[] children) {
		this.children = children;
	}

	public String toString() {
		// Without a name, the default Object text is used.
		return name == null ? super.toString() : name;
	}
}
