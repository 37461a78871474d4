/*
 * Builds five TextOperationActions over the projection viewer's operations, registers each with
 * the editor and binds it to its folding command id. A projection listener calls update whenever
 * projection mode is switched, which refreshes enablement and the toggle's check mark. fillMenu
 * and fillActionBars hand the actions to the ruler menu and to the global handlers. A null viewer,
 * or a call to dispose, leaves fViewer null, and every method then skips the actions.
 */
package com.rallemex.ui.actions;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.text.source.projection.IProjectionListener;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionGroup;
import org.eclipse.ui.editors.text.IFoldingCommandIds;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.TextOperationAction;

/**
 * The standard folding actions of an editor with a projection viewer: toggle folding, expand
 * and collapse (all). Without a projection viewer the group is empty.
 */
public class FoldingActionGroup extends ActionGroup {

	private static final String BUNDLE_NAME = "com.rallemex.ui.actions.FoldingMessages";

	/**
	 * Null means the group is disabled; isEnabled tests only this field.
	 */
	private ProjectionViewer fViewer;
	private TextOperationAction fToggle;
	private TextOperationAction fExpand;
	private TextOperationAction fCollapse;
	private TextOperationAction fExpandAll;
	private TextOperationAction fCollapseAll;
	private IProjectionListener fProjectionListener;

	public FoldingActionGroup(ITextEditor editor, ProjectionViewer viewer) {
		fViewer = viewer;
		// With no viewer no action is created, so the action fields stay null and must only be
		// touched behind isEnabled.
		if (viewer == null)
			return;
		ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);

		// Each action reads its label and tooltip from the bundle under its key prefix; the last
		// argument lets it run on read-only editors.
		fToggle = new TextOperationAction(bundle, "Projection_Toggle_", editor, ProjectionViewer.TOGGLE, true);
		// Starts in step with the viewer's current mode; later changes arrive through the
		// projection listener.
		fToggle.setChecked(viewer.isProjectionMode());
		fToggle.setActionDefinitionId(IFoldingCommandIds.FOLDING_TOGGLE);
		editor.setAction("FoldingToggle", fToggle);

		fExpandAll = new TextOperationAction(bundle, "Projection_ExpandAll_", editor, ProjectionViewer.EXPAND_ALL, true);
		fExpandAll.setActionDefinitionId(IFoldingCommandIds.FOLDING_EXPAND_ALL);
		editor.setAction("FoldingExpandAll", fExpandAll);

		fCollapseAll = new TextOperationAction(bundle, "Projection_CollapseAll_", editor, ProjectionViewer.COLLAPSE_ALL, true);
		fCollapseAll.setActionDefinitionId(IFoldingCommandIds.FOLDING_COLLAPSE_ALL);
		editor.setAction("FoldingCollapseAll", fCollapseAll);

		fExpand = new TextOperationAction(bundle, "Projection_Expand_", editor, ProjectionViewer.EXPAND, true);
		fExpand.setActionDefinitionId(IFoldingCommandIds.FOLDING_EXPAND);
		editor.setAction("FoldingExpand", fExpand);

		fCollapse = new TextOperationAction(bundle, "Projection_Collapse_", editor, ProjectionViewer.COLLAPSE, true);
		fCollapse.setActionDefinitionId(IFoldingCommandIds.FOLDING_COLLAPSE);
		editor.setAction("FoldingCollapse", fCollapse);

		fProjectionListener = new IProjectionListener() {
			public void projectionEnabled() {
				update();
			}

			public void projectionDisabled() {
				update();
			}
		};
		viewer.addProjectionListener(fProjectionListener);
	}

	public void dispose() {
		// Clearing fViewer turns isEnabled false, so later update and fillMenu calls do nothing
		// and fillActionBars clears the handlers.
		if (fViewer != null && fProjectionListener != null) {
			fViewer.removeProjectionListener(fProjectionListener);
			fViewer = null;
		}
		super.dispose();
	}

	protected boolean isEnabled() {
		return fViewer != null;
	}

	/**
	 * Updates the enablement and the toggle's checked state.
	 */
	protected void update() {
		if (isEnabled()) {
			fToggle.update();
			fToggle.setChecked(fViewer.isProjectionMode());
			fExpand.update();
			fExpandAll.update();
			fCollapse.update();
			fCollapseAll.update();
		}
	}

	/**
	 * Fills the folding sub-menu of the ruler context menu.
	 */
	public void fillMenu(IMenuManager manager) {
		if (isEnabled()) {
			// The actions are refreshed right before being added, so the menu shows the current
			// enablement and check mark.
			update();
			manager.add(fToggle);
			manager.add(fExpandAll);
			manager.add(fExpand);
			manager.add(fCollapse);
			manager.add(fCollapseAll);
		}
	}

	public void fillActionBars(IActionBars actionBars) {
		// When disabled, each handler is set to null, which clears any handler registered earlier
		// for that command.
		IAction toggle = isEnabled() ? fToggle : null;
		actionBars.setGlobalActionHandler(IFoldingCommandIds.FOLDING_TOGGLE, toggle);
		actionBars.setGlobalActionHandler(IFoldingCommandIds.FOLDING_EXPAND_ALL, isEnabled() ? fExpandAll : null);
		actionBars.setGlobalActionHandler(IFoldingCommandIds.FOLDING_COLLAPSE_ALL, isEnabled() ? fCollapseAll : null);
		actionBars.setGlobalActionHandler(IFoldingCommandIds.FOLDING_EXPAND, isEnabled() ? fExpand : null);
		actionBars.setGlobalActionHandler(IFoldingCommandIds.FOLDING_COLLAPSE, isEnabled() ? fCollapse : null);
	}

	public void updateActionBars() {
		update();
	}
}
