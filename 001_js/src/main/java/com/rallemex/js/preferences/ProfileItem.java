/*
 * A tree node of the profile preferences that carries an integer category and keeps its children
 * in a plain Object array, setting each child's parent link whenever a child is attached.
 */
package com.rallemex.js.preferences;

import com.rallemex.ui.UIElement;

public class ProfileItem extends UIElement {
	
	/**
	 * Category values passed to setCategory; nothing checks that a stored category is one of
	 * these.
	 */
	public static final int SYSTEM = 1;
	public static final int CUSTOM = 2;
	public static final int LIBRARY = 3;
	public static final int FILE = 4;
	public static final int FOLDER = 5;
	
	public static final int TARGET = 6;
	public static final int PHANTOM = 7;
	
	private int category;

	/**
	 * @return the category
	 */
	public int getCategory() {
		return category;
	}

	/**
	 * @param category the category to set
	 */
	public void setCategory(int category) {
		this.category = category;
	}
	
	/**
	 * Matches by identity and removes only the first match, copying the rest into an array one
	 * shorter; e.g. removing index 1 of three children keeps elements 0 and 2. Removing the last
	 * child leaves children null, not empty.
	 */
	public boolean removeChild(ProfileItem child) {
		if (children != null) {
			int len = children.length;
			for (int i = 0; i < len; i++) {
				if (children[i] == child) {
					if (len > 1) {
						Object[] temp = new Object[--len];
						if (i > 0) {
							System.arraycopy(children, 0, temp, 0, i);
						}
						if (i < len) {
							System.arraycopy(children, i + 1, temp, i, len - i);
						}
						children = temp;
					} else {
						children = null;
					}
					
					return true;
				}
			}
		}
		return false;
	}
	
	public void setChildren(Object[] items) {
		if (items != null) {
			// Every element must be a ProfileItem, or the cast throws before any children are set.
			for (int i = 0; i < items.length; i++) {
				((ProfileItem) items[i]).setParent(this);
			}
		}
		
		super.setChildren(items);
	}
	
	public void addChild(ProfileItem item) {
		if (children == null || children.length == 0) {
			children = new Object[1];
		} else {
			Object[] temp = new Object[children.length + 1];
			System.arraycopy(children, 0, temp, 0, children.length);
			children = temp;
		}
		
		item.parent = this;
		children[children.length - 1] = item;
	}
}
