package com.rallemex.ui.text;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.source.projection.ProjectionViewer;

/**
 * Folding for a projection viewer. Life cycle as driven by the editor: install, configure,
 * projection enabled (the support then initializes itself), reconcile after each reconcile,
 * affects/configure on preference changes, uninstall on dispose.
 */
public interface IFoldingSupport {

	void install(ProjectionViewer viewer);

	void uninstall();

	/**
	 * Recomputes the folding structure after the document was reconciled.
	 */
	void reconcile();

	/**
	 * Computes the initial folding structure.
	 */
	void initialize();

	/**
	 * Returns a non-zero value when the preference changes the folding.
	 */
	int affects(String property);

	void configure(IPreferenceStore store, boolean reconcile);

	/**
	 * Adds folding actions to the ruler context menu. Does nothing by default.
	 */
	default void fillContextMenu(IMenuManager menu) {
	}
}
