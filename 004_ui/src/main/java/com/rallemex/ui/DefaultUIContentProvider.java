/*
 * Serves a JFace tree viewer from UIItem nodes, and also accepts a plain Object array as input.
 */
package com.rallemex.ui;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Tree content over {@link UIItem}s: the elements of the input are its children.
 */
public class DefaultUIContentProvider implements ITreeContentProvider {

	private static final Object[] NO_ELEMENTS = new Object[0];

	public DefaultUIContentProvider() {
	}

	public Object[] getElements(Object inputElement) {
		// Top-level elements are computed exactly as children, so the viewer input can be a UIItem
		// or an Object array.
		return getChildren(inputElement);
	}

	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof UIItem) {
			Object[] children = ((UIItem) parentElement).getChildren();
			// A UIItem whose children are null falls through to the shared empty array.
			if (children != null)
				return children;
		} else if (parentElement instanceof Object[]) {
			return (Object[]) parentElement;
		}
		// Any other element, null included, has no children.
		return NO_ELEMENTS;
	}

	public Object getParent(Object element) {
		if (element instanceof UIItem) {
			return ((UIItem) element).getParent();
		}
		return null;
	}

	public boolean hasChildren(Object element) {
		if (element instanceof UIItem) {
			return ((UIItem) element).hasChildren();
		}
		return false;
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
