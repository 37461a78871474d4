/*
 * Builds the Typing preference page in a bare shell, finds its check boxes and buttons by their
 * labels, and drives them by firing selection events. After each step it checks both the widgets
 * and the plug-in's preference store. The store should only change after Apply, and Restore
 * Defaults followed by Apply should leave the JSDoc option at its default.
 */
package com.rallemex.js.preferences;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rallemex.js.internal.TestPlugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * The Typing page: its boxes show the plug-in's preferences, "Add JSDoc tags" follows "JSDoc
 * comments", Apply stores, Restore Defaults reverts. Needs a display (run under xvfb-run).
 */
public class JSTypingPreferencePageTest {

	/**
	 * Searches depth first from control through composite children and returns the first button
	 * whose text equals text exactly. Returns null when nothing matches, so a renamed label shows
	 * up later as a null button.
	 */
	private static Button find(Control control, String text) {
		if (control instanceof Button && text.equals(((Button) control).getText()))
			return (Button) control;
		if (control instanceof Composite) {
			Control[] children = ((Composite) control).getChildren();
			for (int i = 0; i < children.length; i++) {
				Button found = find(children[i], text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Fires the Selection event by hand because SWT's setSelection does not notify listeners; the
	 * event carries no detail.
	 */
	private static void press(Button button) {
		button.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	public void editsAppliesAndRestoresTheTypingOptions() {
		IPreferenceStore store = TestPlugin.get().getPreferenceStore();
		Shell shell = new Shell(Display.getDefault());
		JSTypingPreferencePage page = new JSTypingPreferencePage();
		try {
			page.createControl(shell);
			Button jsdocs = find(shell, JSPMessages.Typing_closeJSDocs);
			Button tags = find(shell, JSPMessages.Typing_addJSDocTags);
			assertTrue(jsdocs.getSelection());
			assertTrue(tags.getEnabled());

			// The box is unchecked and then pressed so that the page's listener disables the
			// dependent box. The store still holds true until Apply is pressed.
			jsdocs.setSelection(false);
			press(jsdocs);
			assertFalse(tags.getEnabled());
			assertTrue(store.getBoolean(JSPreferenceNames.EDITOR_CLOSE_JSDOCS));
			press(find(shell, JFaceResources.getString("apply")));
			assertFalse(store.getBoolean(JSPreferenceNames.EDITOR_CLOSE_JSDOCS));

			// Restore Defaults changes only the widgets; the Apply that follows writes them, after
			// which the key counts as default.
			press(find(shell, JFaceResources.getString("defaults")));
			assertTrue(jsdocs.getSelection());
			assertTrue(tags.getEnabled());
			press(find(shell, JFaceResources.getString("apply")));
			assertTrue(store.isDefault(JSPreferenceNames.EDITOR_CLOSE_JSDOCS));
		} finally {
			// Disposed in finally so that a failed assertion leaves no open shell behind for later
			// tests.
			page.dispose();
			shell.dispose();
		}
	}
}
