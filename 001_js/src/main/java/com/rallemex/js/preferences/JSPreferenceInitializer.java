/*
 * Registers the default values of the JS editor preferences in the plug-in's preference store. The
 * Eclipse preference initializer mechanism calls initializeDefaultPreferences. setDefault only
 * writes defaults, so values a user has set are kept, and a reset of a key falls back to the value
 * given here. The settings cover content assist, folding, auto-closing, syntax problem reports and
 * syntax colouring. Most keys come from JSPreferenceNames. "matchingBrackets",
 * "matchingBracketsColor" and "markOccurrences" are written as literals and must be spelled the
 * same wherever they are read.
 */
package com.rallemex.js.preferences;

import com.rallemex.js.internal.JSPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.graphics.RGB;

public class JSPreferenceInitializer extends AbstractPreferenceInitializer {

	public JSPreferenceInitializer() {}

	/**
	 * Writes every default into the single store returned by JSPlugin.getDefault(), so the plug-in
	 * instance must already exist when this runs.
	 */
	public void initializeDefaultPreferences() {
		IPreferenceStore store = JSPlugin.getDefault()
				.getPreferenceStore();

		// Content assist defaults: auto-activation is on, with a delay value of 200, '.' as the
		// trigger character and '@' as the tag trigger.
		store.setDefault(JSPreferenceNames.AUTO_DELAY, 200);
		store.setDefault(JSPreferenceNames.AUTO_PROPOSE, true);
		store.setDefault(JSPreferenceNames.AUTO_PROPOSE_CHAR, ".");
		store.setDefault(JSPreferenceNames.AUTO_PROPOSE_TAG, "@");
		store.setDefault(JSPreferenceNames.USING_NEW_ASSIST, true);
		store.setDefault(JSPreferenceNames.SHOW_SYNTAX_ERROR, true);
		store.setDefault(JSPreferenceNames.SSI_LITERIAL, true);
		store.setDefault(JSPreferenceNames.USING_TYPE_HINT, false);

		// These literal keys have no constant in JSPreferenceNames, so their spelling here is the
		// only definition in these files.
		store.setDefault("matchingBrackets", true);
		// PreferenceConverter stores the RGB as the text "192,192,192" under this key.
		PreferenceConverter.setDefault(store, "matchingBracketsColor", new RGB(192, 192, 192));

		store.setDefault(JSPreferenceNames.EDITOR_FOLDING_JS, true);
		store.setDefault(JSPreferenceNames.EDITOR_CLOSE_BRACES, true);
		store.setDefault(JSPreferenceNames.EDITOR_CLOSE_STRINGS, true);
		store.setDefault(JSPreferenceNames.EDITOR_CLOSE_BRACKETS, true);
		store.setDefault(JSPreferenceNames.EDITOR_FOLDING_JSON, true);
		store.setDefault(JSPreferenceNames.EDITOR_WRAP_STRINGS, true);
		store.setDefault(JSPreferenceNames.EDITOR_CLOSE_JSDOCS, true);
		store.setDefault(JSPreferenceNames.EDITOR_ADD_JSDOC_TAGS, true);
		store.setDefault(JSPreferenceNames.EDITOR_FOLDING_REGION, true);
		// Region folding recognizes the marker words "region" and "endregion"; these defaults are
		// plain strings, not patterns.
		store.setDefault(JSPreferenceNames.EDITOR_FOLDING_REGION_START, "region");
		store.setDefault(JSPreferenceNames.EDITOR_FOLDING_REGION_END, "endregion");
		store.setDefault(JSPreferenceNames.EDITOR_FOLDING_COMMENTS, true);
		// Region folding and comment folding are on, but regions do not start folded, because the
		// init flag defaults to false.
		store.setDefault(JSPreferenceNames.EDITOR_FOLDING_REGION_INIT, false);

		store.setDefault("markOccurrences", true);

		// All three syntax problem reports default to on.
		store.setDefault(JSPreferenceNames.REPORT_UNNECESSARY_TRAILING_COMMA, true);
		store.setDefault(JSPreferenceNames.REPORT_UNNECESSARY_TRAILING_COMMA_ARRAY, true);
		store.setDefault(JSPreferenceNames.REPORT_EMPYT_ARRAY_ELEMENT, true);

		//////////////////////////////// COLOR SYNTAX

		PreferenceConverter.setDefault(store, JSPreferenceNames.EDITOR_JS_DEFAULT_COLOR, new RGB(0, 0, 0));
		// Each colouring style is a triplet: an RGB colour plus a bold flag and an italic flag.
		// Every style below defaults to not italic.
		store.setDefault(JSPreferenceNames.EDITOR_JS_DEFAULT_BOLD, false);
		store.setDefault(JSPreferenceNames.EDITOR_JS_DEFAULT_ITALIC, false);

		// Keywords and the return keyword share the colour 127,0,85 and are both bold. They are
		// separate keys, so changing one leaves the other as it is.
		PreferenceConverter.setDefault(store, JSPreferenceNames.EDITOR_JS_KEYWORD_COLOR, new RGB(127, 0, 85));
		store.setDefault(JSPreferenceNames.EDITOR_JS_KEYWORD_BOLD, true);
		store.setDefault(JSPreferenceNames.EDITOR_JS_KEYWORD_ITALIC, false);

		PreferenceConverter.setDefault(store, JSPreferenceNames.EDITOR_JS_KEYWORD_RETURN_COLOR, new RGB(127, 0, 85));
		store.setDefault(JSPreferenceNames.EDITOR_JS_KEYWORD_RETURN_BOLD, true);
		store.setDefault(JSPreferenceNames.EDITOR_JS_KEYWORD_RETURN_ITALIC, false);

		PreferenceConverter.setDefault(store, JSPreferenceNames.EDITOR_STRING_COLOR, new RGB(42, 0, 255));
		store.setDefault(JSPreferenceNames.EDITOR_STRING_BOLD, false);
		store.setDefault(JSPreferenceNames.EDITOR_STRING_ITALIC, false);

		PreferenceConverter.setDefault(store, JSPreferenceNames.EDITOR_REGEXP_COLOR, new RGB(255, 128, 0));
		store.setDefault(JSPreferenceNames.EDITOR_REGEXP_BOLD, true);
		store.setDefault(JSPreferenceNames.EDITOR_REGEXP_ITALIC, false);

		// Future reserved words default to plain red, 255,0,0, without bold.
		PreferenceConverter.setDefault(store, JSPreferenceNames.EDITOR_RESERVED_COLOR, new RGB(255, 0, 0));
		store.setDefault(JSPreferenceNames.EDITOR_RESERVED_BOLD, false);
		store.setDefault(JSPreferenceNames.EDITOR_RESERVED_ITALIC, false);

		// Operators default to black, not bold, which matches the default text style, so they look
		// like plain text until a user changes them.
		PreferenceConverter.setDefault(store, JSPreferenceNames.EDITOR_JS_OPERATOR_COLOR, new RGB(0, 0, 0));
		store.setDefault(JSPreferenceNames.EDITOR_JS_OPERATOR_BOLD, false);
		store.setDefault(JSPreferenceNames.EDITOR_JS_OPERATOR_ITALIC, false);

		PreferenceConverter.setDefault(store, JSPreferenceNames.EDITOR_SSI_COLOR, new RGB(128, 128, 128));
		store.setDefault(JSPreferenceNames.EDITOR_SSI_BOLD, false);
		store.setDefault(JSPreferenceNames.EDITOR_SSI_ITALIC, false);

		// Multi-line and single-line comments share the colour 63,127,95 and differ only by key.
		PreferenceConverter.setDefault(store, JSPreferenceNames.EDITOR_MULTI_LINE_COMMENT_COLOR, new RGB(63, 127, 95));
		store.setDefault(JSPreferenceNames.EDITOR_MULTI_LINE_COMMENT_BOLD, false);
		store.setDefault(JSPreferenceNames.EDITOR_MULTI_LINE_COMMENT_ITALIC, false);

		PreferenceConverter.setDefault(store, JSPreferenceNames.EDITOR_SINGLE_LINE_COMMENT_COLOR, new RGB(63, 127, 95));
		store.setDefault(JSPreferenceNames.EDITOR_SINGLE_LINE_COMMENT_BOLD, false);
		store.setDefault(JSPreferenceNames.EDITOR_SINGLE_LINE_COMMENT_ITALIC, false);

		// Task tags and JSDoc keywords share the colour 127,159,191 and are both bold.
		PreferenceConverter.setDefault(store, JSPreferenceNames.EDITOR_TASK_TAG_COLOR, new RGB(127, 159, 191));
		store.setDefault(JSPreferenceNames.EDITOR_TASK_TAG_BOLD, true);
		store.setDefault(JSPreferenceNames.EDITOR_TASK_TAG_ITALIC, false);

		PreferenceConverter.setDefault(store, JSPreferenceNames.EDITOR_JAVADOC_KEYWORD_COLOR, new RGB(127, 159, 191));
		store.setDefault(JSPreferenceNames.EDITOR_JAVADOC_KEYWORD_BOLD, true);
		store.setDefault(JSPreferenceNames.EDITOR_JAVADOC_KEYWORD_ITALIC, false);

		PreferenceConverter.setDefault(store, JSPreferenceNames.EDITOR_JAVADOC_TAG_COLOR, new RGB(127, 127, 159));
		store.setDefault(JSPreferenceNames.EDITOR_JAVADOC_TAG_BOLD, false);
		store.setDefault(JSPreferenceNames.EDITOR_JAVADOC_TAG_ITALIC, false);

		PreferenceConverter.setDefault(store, JSPreferenceNames.EDITOR_JAVADOC_LINKS_COLOR, new RGB(63, 63, 191));
		store.setDefault(JSPreferenceNames.EDITOR_JAVADOC_LINKS_BOLD, false);
		store.setDefault(JSPreferenceNames.EDITOR_JAVADOC_LINKS_ITALIC, false);

		PreferenceConverter.setDefault(store, JSPreferenceNames.EDITOR_JAVADOC_DEFAULT_COLOR, new RGB(63, 95, 191));
		store.setDefault(JSPreferenceNames.EDITOR_JAVADOC_DEFAULT_BOLD, false);
		store.setDefault(JSPreferenceNames.EDITOR_JAVADOC_DEFAULT_ITALIC, false);
	}
}
