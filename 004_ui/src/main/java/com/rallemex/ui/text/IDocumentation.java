package com.rallemex.ui.text;

/**
 * An element that carries documentation, shown by hovers and the documentation view.
 */
public interface IDocumentation {

	/**
	 * Returns the plain documentation text, or <code>null</code>.
	 */
	String getDocument();

	/**
	 * Returns the documentation as an HTML fragment, or <code>null</code>.
	 */
	String getDocumentAsHTML();

	/**
	 * Returns a CSS style sheet for the HTML, or <code>null</code>.
	 */
	String getStyleSheet();
}
