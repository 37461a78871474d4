/*
 * Supplies the localized texts of the JS preference pages as public static String fields. The
 * Eclipse NLS mechanism fills these fields from a properties bundle when the class is first
 * initialized. The static initializer passes the bundle base name and this class to
 * NLS.initializeMessages, which assigns each field the bundle value whose key has the same name.
 * Pages then read the fields directly, for example JSPMessages.Typing_closeStrings.
 */
package com.rallemex.js.preferences;

import org.eclipse.osgi.util.NLS;

public class JSPMessages extends NLS {

	public static String						Page_TextEditor_link;
	public static String						Page_TextEditor_link_tooltip;

	/**
	 * Each field name is also a bundle key, so renaming a field means renaming its key in the
	 * properties files as well.
	 */
	public static String						Pre_usingNewAssist, Pre_showSyntaxError;
	public static String						Pre_reportUnnecessaryTrailingComma;
	public static String						Pre_reportUnnecessaryTrailingCommaInArray;
	public static String						Pre_reportEmptyArrayElement;
	public static String						Pre_ssiAsLiteral,
			Pre_highlightMatchingBrackets;

	public static String						Pre_autoactivationSection_title;
	public static String						Pre_enableAutoActivation;
	public static String						Pre_autoActivationDelay;
	public static String						Pre_autoActivationTriggers;
	public static String						Pre_autoActivationTagTriggers;
	public static String						Pre_usingTypeHint;

	public static String						Pre_Folding_title;
	public static String						Pre_Folding;
	public static String						Pre_Folding_blocks,
			Pre_Folding_blocks_label, Pre_Folding_initially,
			Pre_Folding_comments, Pre_Folding_regions;

	public static String						Page_Profile_add_button,
			Page_Profile_remove_button, Page_Profile_edit_button,
			Page_Profile_setdefault_button, Page_Profile_reload_button,
			Page_Profile_library_button, Page_Profile_file_button,
			Page_Profile_folder_button;
	public static String Page_Profile_up_button, Page_Profile_down_button;

	public static String						ProfileDialog_new_title,
			ProfileDialog_edit_title;
	public static String						ProfileDialog_name_label,
			ProfileDialog_error_enterName;
	public static String						ProfileDialog_error_entryExists;

	public static String						LibraryDialog_title,
			LibraryDialog_lable;

	public static String						PreferencePage_coloring_category_js,
			PreferencePage_coloring_category_jsdoc,
			PreferencePage_coloring_category_comments;
	public static String						PreferencePage_multiLineComment,
			PreferencePage_singleLineComment, PreferencePage_returnKeyword,
			PreferencePage_keywords, PreferencePage_future_reserved_words,
			PreferencePage_strings, PreferencePage_regexps,
			PreferencePage_ssis;
	public static String						PreferencePage_others,
			PreferencePage_operators;
	public static String						PreferencePage_jsCommentTaskTags,
			PreferencePage_jsDocKeywords, PreferencePage_jsDocHtmlTags,
			PreferencePage_jsDocLinks, PreferencePage_jsDocOthers;

	public static String						Typing_autoclose_title;
	public static String						Typing_closeStrings,
			Typing_closeBrackets, Typing_closeBraces, Typing_closeJSDocs,
			Typing_addJSDocTags;

	public static String						CodeFormatterPreferencePage_title,
			CodeFormatterPreferencePage_description;

	public static String						CleanUpPreferencePage_Description;
	/**
	 * NLS resolves this base name on the classpath to messages.properties in this package and its
	 * locale variants.
	 */
	private static final String					BUNDLE_NAME	= "com.rallemex.js.preferences.messages";

	/**
	 * Caches the Class object of this type; the static initializer fills it on first use through
	 * loadClass.
	 */
	static Class								jspMessagesClass;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, jspMessagesClass == null ? (jspMessagesClass = loadClass("com.rallemex.js.preferences.JSPMessages")) : jspMessagesClass);
	}

	/**
	 * Never instantiated; all texts are read through the static fields.
	 */
	private JSPMessages() {}

	/**
	 * Resolves the class by name and rethrows a ClassNotFoundException as NoClassDefFoundError,
	 * keeping the original as its cause. The error is unchecked, so it can leave the static
	 * initializer.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
