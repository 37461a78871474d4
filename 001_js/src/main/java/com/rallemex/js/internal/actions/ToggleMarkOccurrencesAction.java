/*
 * Check-box action that mirrors a boolean key in the plugin preference store. While an editor is
 * attached it listens to the store; setting the editor to null unsubscribes and drops the store.
 * run writes the box state to the store, and propertyChange copies changes of the key made
 * elsewhere back onto the box. update reads the key and enables the action only when there is an
 * editor.
 */
package com.rallemex.js.internal.actions;

import com.rallemex.js.internal.JSPlugin;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.TextEditorAction;

/**
 * Switches occurrence marking on and off. The state lives in the preference "markOccurrences",
 * which the editors listen to.
 */
public class ToggleMarkOccurrencesAction extends TextEditorAction implements IPropertyChangeListener {

	private static final String KEY = "markOccurrences";

	private IPreferenceStore fStore;

	public ToggleMarkOccurrencesAction() {
		super(ResourceBundle.getBundle("com.rallemex.js.internal.actions.messages"),
				"ToggleMarkOccurrences_", null, IAction.AS_CHECK_BOX);
		setActionDefinitionId("com.rallemex.ui.edit.toggleMarkOccurrences");
		// No store is known yet, so the box starts unchecked and the action disabled until
		// setEditor.
		update();
	}

	public void run() {
		fStore.setValue(KEY, isChecked());
	}

	public void update() {
		ITextEditor editor = getTextEditor();
		boolean checked = false;
		// Without a store, meaning no editor, the box shows unchecked.
		if (fStore != null)
			checked = fStore.getBoolean(KEY);
		setChecked(checked);
		setEnabled(editor != null);
	}

	public void setEditor(ITextEditor editor) {
		super.setEditor(editor);
		if (editor != null) {
			// The listener is added only once. Switching between editors keeps it, and only a null
			// editor removes it.
			if (fStore == null) {
				fStore = JSPlugin.getDefault().getPreferenceStore();
				fStore.addPropertyChangeListener(this);
			}
		} else if (fStore != null) {
			fStore.removePropertyChangeListener(this);
			fStore = null;
		}
		update();
	}

	public void propertyChange(PropertyChangeEvent event) {
		// The value is read through toString, so both Boolean and String values of the key are
		// accepted.
		if (KEY.equals(event.getProperty()))
			setChecked(Boolean.valueOf(event.getNewValue().toString()).booleanValue());
	}
}
