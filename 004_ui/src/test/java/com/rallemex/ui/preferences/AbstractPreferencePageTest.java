package com.rallemex.ui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rallemex.ui.preferences.OverlayPreferenceStore.OverlayKey;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class AbstractPreferencePageTest {

	private static class Page extends AbstractPreferencePage {
		PreferenceStore store = new PreferenceStore();
		Button check;
		Text delay;
		String changed;

		Page() {
			store.setDefault("closeBraces", true);
			store.setDefault("autoDelay", 500);
			store.setValue("autoDelay", 100);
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

		protected OverlayKey[] createOverlayStoreKeys() {
			return new OverlayKey[] { new OverlayKey(OverlayPreferenceStore.BOOLEAN, "closeBraces"),
					new OverlayKey(OverlayPreferenceStore.INT, "autoDelay") };
		}

		protected Control createContents(Composite parent) {
			Composite control = new Composite(parent, SWT.NONE);
			control.setLayout(new GridLayout());
			Composite sub = createSubsection(control, "Typing", 2);
			check = (Button) addCheckBox(sub, "Close braces", "closeBraces", 2, 0);
			delay = (Text) addLabelledTextField(sub, "Delay:", "autoDelay", 4, 0, true)[1];
			return control;
		}

		protected void onFieldChanged(String key, Control control) {
			changed = key;
		}
	}

	@Test
	public void loadsEditsStoresAndRestoresDefaults() {
		Shell shell = new Shell(Display.getDefault());
		Page page = new Page();
		try {
			page.createControl(shell);
			assertTrue(page.check.getSelection());
			assertEquals("100", page.delay.getText());
			assertTrue(page.isValid());

			page.check.setSelection(false);
			page.check.notifyListeners(SWT.Selection, new Event());
			assertEquals("closeBraces", page.changed);
			page.delay.setText("x");
			assertFalse(page.isValid());
			page.delay.setText("250");
			assertTrue(page.isValid());
			assertTrue(page.store.getBoolean("closeBraces"));

			assertTrue(page.performOk());
			assertFalse(page.store.getBoolean("closeBraces"));
			assertEquals(250, page.store.getInt("autoDelay"));

			page.performDefaults();
			assertTrue(page.check.getSelection());
			assertEquals("500", page.delay.getText());
			page.performOk();
			assertTrue(page.store.isDefault("closeBraces"));
			assertTrue(page.store.isDefault("autoDelay"));
		} finally {
			page.dispose();
			shell.dispose();
		}
	}
}
