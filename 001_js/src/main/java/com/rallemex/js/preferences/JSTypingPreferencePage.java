/*
 * A preference page for the editor's auto-close typing options. createOverlayStoreKeys lists five
 * boolean keys for the base page's overlay store, and createContents binds one checkbox to each
 * key. The add-JSDoc-tags checkbox is enabled only while close-JSDocs is checked. This state is
 * refreshed after initialize and whenever the close-JSDocs field changes.
 */
package com.rallemex.js.preferences;

import com.rallemex.js.internal.JSPlugin;
import com.rallemex.ui.preferences.AbstractPreferencePage;
import com.rallemex.ui.preferences.OverlayPreferenceStore;
import com.rallemex.ui.preferences.OverlayPreferenceStore.OverlayKey;

import java.util.ArrayList;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The page for setting the typing options.
 * 
 */
public class JSTypingPreferencePage extends AbstractPreferencePage {
	/**
	 * Remembers the add-JSDoc-tags checkbox so its enabled state can follow close-JSDocs; it stays
	 * null until createContents has run.
	 */
	private Control addTags;

	@Override
	protected Plugin getPlugin() {
		return JSPlugin.getDefault();
	}

	protected String getPluginId() {
		return "com.rallemex.js";
	}

	protected IPreferenceStore doGetPreferenceStore() {
		return JSPlugin.getDefault().getPreferenceStore();
	}

	/**
	 * Lists exactly the five keys that createContents binds to checkboxes, each of them as
	 * BOOLEAN.
	 */
	protected OverlayKey[] createOverlayStoreKeys() {
		ArrayList<OverlayKey> list = new ArrayList<OverlayKey>();
		list
				.add(new OverlayKey(OverlayPreferenceStore.BOOLEAN,
						JSPreferenceNames.EDITOR_CLOSE_BRACES));
		list
				.add(new OverlayKey(OverlayPreferenceStore.BOOLEAN,
						JSPreferenceNames.EDITOR_CLOSE_BRACKETS));
		list
				.add(new OverlayKey(OverlayPreferenceStore.BOOLEAN,
						JSPreferenceNames.EDITOR_CLOSE_JSDOCS));
		list
				.add(new OverlayKey(OverlayPreferenceStore.BOOLEAN,
						JSPreferenceNames.EDITOR_ADD_JSDOC_TAGS));
		list
				.add(new OverlayKey(OverlayPreferenceStore.BOOLEAN,
						JSPreferenceNames.EDITOR_CLOSE_STRINGS));

		OverlayKey[] keys = new OverlayKey[list.size()];
		list.toArray(keys);
		return keys;
	}

	protected Control createContents(Composite parent) {

		Composite control = new Composite(parent, SWT.NONE);
		control.setLayout(new GridLayout());

		Composite sub = createSubsection(control, JSPMessages.Typing_autoclose_title,1);
		sub.setLayout(new GridLayout());
		
		addCheckBox(sub, JSPMessages.Typing_closeStrings,
				JSPreferenceNames.EDITOR_CLOSE_STRINGS, 1, 0);
		
		addCheckBox(sub, JSPMessages.Typing_closeBrackets,
				JSPreferenceNames.EDITOR_CLOSE_BRACKETS, 1, 0);
		
		addCheckBox(sub, JSPMessages.Typing_closeBraces,
				JSPreferenceNames.EDITOR_CLOSE_BRACES, 1, 0);
		
		addCheckBox(sub, JSPMessages.Typing_closeJSDocs,
				JSPreferenceNames.EDITOR_CLOSE_JSDOCS, 1, 0);	
		
		// Unlike the other four checkboxes, this one is kept in a field, and its last argument is
		// 20 instead of 0.
		addTags = addCheckBox(sub, JSPMessages.Typing_addJSDocTags,
				JSPreferenceNames.EDITOR_ADD_JSDOC_TAGS, 1, 20);
		
		return control;
	}

	protected void initialize() {
		// super.initialize runs first, so the overlay store holds its loaded values before
		// updateTagsControls reads the flag.
		super.initialize();
		updateTagsControls();
	}

	protected void onFieldChanged(String property, Control control) {

		// Only a change to close-JSDocs affects another control; changes to any other field are
		// ignored here.
		if (JSPreferenceNames.EDITOR_CLOSE_JSDOCS.equals(property)) {
			updateTagsControls();
		}

	}

	// The JSDoc tags option only applies while JSDoc comments are auto-closed
	private void updateTagsControls() {
		// Guards against a call made before createContents has created the checkbox.
		if (addTags != null) {
			boolean enable = getOverlayPreferenceStore().getBoolean(
					JSPreferenceNames.EDITOR_CLOSE_JSDOCS);
			addTags.setEnabled(enable);
		}
	}
}
