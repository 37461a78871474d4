/*
 * JUnit test that a SingleTokenScanner builds its token's text attribute from style preferences
 * under a key: the colour is stored at the key itself, and bold and italic under suffixed keys. It
 * also checks that the scanner rebuilds the attribute when those properties change.
 */
package com.rallemex.ui.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.junit.Test;

/** Needs a display (run under xvfb-run). */
public class ConfigurableScannerTest {

	@Test
	public void followsStylePreferences() {
		// Display.getDefault creates the display if none exists yet, which the colours below need.
		Display.getDefault();
		PreferenceStore store = new PreferenceStore();
		PreferenceConverter.setValue(store, "js_string", new RGB(42, 0, 255));
		store.setValue("js_string_bold", true);
		ColorManager colors = new ColorManager();
		try {
			SingleTokenScanner scanner = new SingleTokenScanner(colors, store, "js_string");
			TextAttribute attr = (TextAttribute) scanner.getToken("js_string").getData();
			assertEquals(new RGB(42, 0, 255), attr.getForeground().getRGB());
			assertEquals(SWT.BOLD, attr.getStyle());

			// Events carry new values either as strings or as Booleans, and the scanner is
			// expected to accept both.
			PropertyChangeEvent italic = new PropertyChangeEvent(store, "js_string_italic", null, "true");
			assertTrue(scanner.affectsTextPresentation(italic));
			scanner.changeConfiguration(italic);
			PropertyChangeEvent notBold = new PropertyChangeEvent(store, "js_string_bold", null, Boolean.FALSE);
			scanner.changeConfiguration(notBold);
			// The colour value is given in the "r,g,b" string form.
			PropertyChangeEvent color = new PropertyChangeEvent(store, "js_string", null, "1,2,3");
			scanner.changeConfiguration(color);

			attr = (TextAttribute) scanner.getToken("js_string").getData();
			assertEquals(SWT.ITALIC, attr.getStyle());
			assertEquals(new RGB(1, 2, 3), attr.getForeground().getRGB());
			// Keys belonging to other token kinds are expected not to affect this scanner.
			assertFalse(scanner.affectsTextPresentation(new PropertyChangeEvent(store, "js_regexp", null, "1,2,3")));
		} finally {
			colors.dispose();
		}
	}
}
