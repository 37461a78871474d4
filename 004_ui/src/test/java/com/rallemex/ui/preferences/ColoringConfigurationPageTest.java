package com.rallemex.ui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.junit.Test;

public class ColoringConfigurationPageTest {

	private static class Page extends ColoringConfigurationPage {
		PreferenceStore store = new PreferenceStore();

		Page() {
			PreferenceConverter.setDefault(store, "js_keyword", new RGB(127, 0, 85));
			store.setDefault("js_keyword_bold", true);
			PreferenceConverter.setDefault(store, "js_string", new RGB(42, 0, 255));
		}

		protected Plugin getPlugin() {
			return null;
		}

		protected String getPluginId() {
			return "test";
		}

		protected IPreferenceStore doGetPreferenceStore() {
			return store;
		}

		protected String[][] getColorModel() {
			return new String[][] { { "JavaScript", null }, { "Keywords", "js_keyword" }, { "Strings", "js_string" } };
		}

		protected SourceViewer createPreviewer(Composite parent) {
			SourceViewer viewer = new SourceViewer(parent, null, SWT.BORDER);
			viewer.setDocument(new Document(loadPreviewContentFromFile("missing.js")));
			return viewer;
		}
	}

	private static Control find(Control control, Class type, String text) {
		if (type.isInstance(control) && (text == null || text.equals(((Button) control).getText())))
			return control;
		if (control instanceof Composite) {
			Control[] children = ((Composite) control).getChildren();
			for (int i = 0; i < children.length; i++) {
				Control found = find(children[i], type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	public void editsColourAndStyleOfTheSelectedElement() {
		Shell shell = new Shell(Display.getDefault());
		Page page = new Page();
		try {
			page.createControl(shell);
			Tree tree = (Tree) find(page.getControl(), Tree.class, null);
			assertEquals("Keywords", tree.getSelection()[0].getText());
			Button bold = (Button) find(page.getControl(), Button.class, "Bold");
			assertTrue(bold.getSelection());

			bold.setSelection(false);
			bold.notifyListeners(SWT.Selection, new Event());
			assertFalse(page.getOverlayPreferenceStore().getBoolean("js_keyword_bold"));
			assertTrue(page.store.getBoolean("js_keyword_bold"));

			tree.setSelection(tree.getItem(0).getItem(1));
			tree.notifyListeners(SWT.Selection, new Event());
			assertFalse(bold.getSelection());
			bold.setSelection(true);
			bold.notifyListeners(SWT.Selection, new Event());

			page.performOk();
			assertFalse(page.store.getBoolean("js_keyword_bold"));
			assertTrue(page.store.getBoolean("js_string_bold"));

			page.performDefaults();
			page.performOk();
			assertTrue(page.store.isDefault("js_keyword_bold"));
			assertFalse(page.store.getBoolean("js_string_bold"));
		} finally {
			page.dispose();
			shell.dispose();
		}
	}
}
