/*
 * Ruler context action that opens the standard properties dialog for the breakpoint on the clicked
 * line. update caches the ruler's breakpoint and enables the action only for an IJSBreakpoint; run
 * then shows the cached breakpoint through a PropertyDialogAction fed by a fixed selection
 * provider.
 */
package com.rallemex.js.debug.ui.actions;

import com.rallemex.js.debug.model.IJSBreakpoint;

import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.ui.actions.RulerBreakpointAction;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.dialogs.PropertyDialogAction;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * Opens the properties of the breakpoint on the clicked ruler line.
 */
public class JSBreakpointPropertiesRulerAction extends RulerBreakpointAction implements IUpdate {

	/**
	 * Written by update and read by run; null leaves run doing nothing.
	 */
	private IBreakpoint fBreakpoint;

	public JSBreakpointPropertiesRulerAction(ITextEditor editor, IVerticalRulerInfo info) {
		super(editor, info);
		setText(ActionMessages.JSBreakpointPropertiesRulerAction_Breakpoint__Properties_1);
	}

	public void run() {
		if (fBreakpoint != null) {
			// The dialog only asks this provider for its selection, which always holds just the
			// cached breakpoint, so the listener and setter methods can be empty.
			new PropertyDialogAction(getEditor().getEditorSite(), new ISelectionProvider() {
				public void addSelectionChangedListener(ISelectionChangedListener listener) {
				}

				public ISelection getSelection() {
					return new StructuredSelection(fBreakpoint);
				}

				public void removeSelectionChangedListener(ISelectionChangedListener listener) {
				}

				public void setSelection(ISelection selection) {
				}
			}).run();
		}
	}

	public void update() {
		fBreakpoint = getBreakpoint();
		setEnabled(fBreakpoint instanceof IJSBreakpoint);
	}
}
