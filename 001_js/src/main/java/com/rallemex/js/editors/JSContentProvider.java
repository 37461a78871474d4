/*
 * Feeds a tree viewer from Item nodes: the input's children are the top-level elements, and each
 * Item supplies its own children. Non-Item elements have no children, and getParent always returns
 * null.
 */
package com.rallemex.js.editors;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class JSContentProvider implements ITreeContentProvider {

	private final static Object[] NO_CHILDREN = new Object[0];

	public Object[] getChildren(Object element) {
		if (element instanceof Item)
			return ((Item) element).getChildren();
		return NO_CHILDREN;
	}

	public Object getParent(Object element) {
		return null;
	}

	public boolean hasChildren(Object element) {
		if (element instanceof Item)
			return ((Item) element).hasChildren();
		return false;
	}

	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	public void dispose() {}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
}
