/*
 * Mirrors the enablement, text and tooltip of the editor action it is given and forwards run calls
 * to it. A property listener on that action keeps the mirror current until another action replaces
 * it.
 */
package com.rallemex.ui.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Event;

/**
 * A menu action that runs the action of the active editor registered under the same id. It is
 * disabled while no editor action is set.
 */
public class RetargetEditorAction extends Action {

	private IAction fAction;
	private String fDefaultText;

	private IPropertyChangeListener fListener = new IPropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent event) {
			update(event.getProperty());
		}
	};

	public RetargetEditorAction(String actionId, String label) {
		super(label);
		fDefaultText = label;
		setId(actionId);
		setEnabled(false);
	}

	/**
	 * Sets the editor action to run, or <code>null</code>.
	 */
	public void setAction(IAction action) {
		// Unhooking the old action stops its property changes from updating this one.
		if (fAction != null) {
			fAction.removePropertyChangeListener(fListener);
		}
		fAction = action;
		if (fAction == null) {
			setEnabled(false);
			setText(fDefaultText);
			setToolTipText("");
			return;
		}
		fAction.addPropertyChangeListener(fListener);
		setEnabled(fAction.isEnabled());
		// A null text keeps the current text here, whereas a TEXT change to null in update
		// restores the default label.
		if (fAction.getText() != null)
			setText(fAction.getText());
		setToolTipText(fAction.getToolTipText());
	}

	private void update(String property) {
		if (fAction == null)
			return;
		// Only these three properties are mirrored; any other change, such as the checked state,
		// is ignored.
		if (ENABLED.equals(property)) {
			setEnabled(fAction.isEnabled());
		} else if (TEXT.equals(property)) {
			setText(fAction.getText() != null ? fAction.getText() : fDefaultText);
		} else if (TOOL_TIP_TEXT.equals(property)) {
			setToolTipText(fAction.getToolTipText());
		}
	}

	public void run() {
		if (fAction != null)
			fAction.run();
	}

	public void runWithEvent(Event event) {
		if (fAction != null)
			fAction.runWithEvent(event);
	}
}
