/*
 * Defines the string keys under which the JS plug-in stores its preferences.
 * JSPreferenceInitializer writes defaults under these keys, and the preference pages bind their
 * controls to the same keys. As interface fields, all of them are constants, and their values are
 * the names actually stored. Changing a value therefore leaves settings saved under the old name
 * unread. The keys fall into groups: profile and outline, content assist, typing and folding,
 * server-side include scanning, syntax problem reports and colouring styles.
 */
package com.rallemex.js.preferences;

/**
 * <p>
 * Constant definitions for plug-in preferences
 * </p>
 * 
 */
public interface JSPreferenceNames {

	/**
	 * The shown initializer sets no default for these five keys, so a read before any write gets
	 * the store's built-in default (false, 0 or the empty string). Prefixes are not uniform:
	 * PROFILE and the outline keys start with "js." and the other two do not.
	 */
	public static final String	PROFILE										= "js.profile";
	public static final String	FORMATTER_PROFILE							= "formatter_profile";
	public static final String	SOURCE_LEVEL								= "source_level";
	public static final String	OUTLINE_SORTING								= "js.outline.checked";
	public static final String	OUTLINE_SHOW_LOCAL							= "js.outline.local";

	/**
	 * Only AUTO_PROPOSE_TAG breaks the autoPropose naming, so its stored name is "tagChar".
	 */
	public static final String	AUTO_DELAY									= "autoDelay";
	public static final String	AUTO_PROPOSE								= "autoPropose";
	public static final String	AUTO_PROPOSE_CHAR							= "autoProposeChar";
	public static final String	AUTO_PROPOSE_TAG							= "tagChar";

	/**
	 * Short dotted names, unlike the com.rallemex.js prefix used for the report keys.
	 */
	public static final String	USING_NEW_ASSIST							= "assist.new";

	/**
	 * The stored name is the abbreviated "syx.error"; any code that reads it must use this exact
	 * value.
	 */
	public static final String	SHOW_SYNTAX_ERROR							= "syx.error";
	public static final String	USING_TYPE_HINT								= "type.hint";

	/**
	 * A named preference that holds the templates key.
	 * <p>
	 * Value is of type string, the encoded store.
	 * </p>
	 * 
	 */
	public static final String	TEMPLATES_KEY								= "com.rallemex.js.tmpl";

	// EDITOR CONTENT ASSIST
	public static final String	EDITOR_CLOSE_BRACES							= "closeBraces";
	/**
	 * Brackets and strings carry a js_ prefix, while closeBraces and the other typing keys do not.
	 * JSTypingPreferencePage binds five of these keys to checkboxes.
	 */
	public static final String	EDITOR_CLOSE_BRACKETS						= "js_closeBrackets";
	public static final String	EDITOR_CLOSE_STRINGS						= "js_closeStrings";
	public static final String	EDITOR_WRAP_STRINGS							= "wrapStrings";
	public static final String	EDITOR_CLOSE_JSDOCS							= "closeJSDocs";
	public static final String	EDITOR_ADD_JSDOC_TAGS						= "addJSDocTags";
	/**
	 * EDITOR_FOLDING_REGION_START and EDITOR_FOLDING_REGION_END hold marker words. The other
	 * folding keys hold booleans, and EDITOR_FOLDING_JSON uses a json_ prefix instead of js_.
	 */
	public static final String	EDITOR_FOLDING_JS							= "js_folding";
	public static final String	EDITOR_FOLDING_REGION						= "js_folding_region";
	public static final String	EDITOR_FOLDING_REGION_START					= "js_folding_rstart";
	public static final String	EDITOR_FOLDING_REGION_END					= "js_folding_rend";
	public static final String	EDITOR_FOLDING_COMMENTS						= "js_folding_comments";
	public static final String	EDITOR_FOLDING_REGION_INIT					= "js_folding_region_init";
	public static final String	EDITOR_FOLDING_JSON							= "json_folding";
	// SSI as Literial
	public static final String	SSI_LITERIAL								= "ssi_literal";
	// SCANNER RULE
	public static final String	SCANNER_SST_SHART							= "js_sst_start";
	/**
	 * The shown initializer gives none of the four scanner start and end keys a default value.
	 */
	public static final String	SCANNER_SST_END								= "js_sst_end";
	public static final String	SCANNER_SSI_SHART							= "js_ssi_start";
	public static final String	SCANNER_SSI_END								= "js_ssi_end";
	// EDITOR SYNTAX
	public static final String	REPORT_UNNECESSARY_TRAILING_COMMA			= "com.rallemex.js.unnecessary_trailing_comma";
	/**
	 * Only the report keys use the full dotted com.rallemex.js prefix; both trailing-comma keys
	 * and the empty-element key default to true in the initializer.
	 */
	public static final String	REPORT_UNNECESSARY_TRAILING_COMMA_ARRAY		= "com.rallemex.js.unnecessary_trailing_comma_array";
	public static final String	REPORT_EMPYT_ARRAY_ELEMENT					= "com.rallemex.js.empty_array_element";

	// EDITOR COLOR SYNTAX
	public static final String	EDITOR_JS_DEFAULT_COLOR						= "js_default";
	/**
	 * Every style group here follows one pattern: the base key holds an RGB colour, and the same
	 * name with _bold or _italic added holds a boolean flag.
	 */
	public static final String	EDITOR_JS_DEFAULT_BOLD						= "js_default_bold";
	public static final String	EDITOR_JS_DEFAULT_ITALIC					= "js_default_italic";

	public static final String	EDITOR_JS_KEYWORD_COLOR						= "js_keyword";
	public static final String	EDITOR_JS_KEYWORD_BOLD						= "js_keyword_bold";
	public static final String	EDITOR_JS_KEYWORD_ITALIC					= "js_keyword_italic";

	/**
	 * The return keyword has its own triplet, separate from the other keywords, although both
	 * default to the same look.
	 */
	public static final String	EDITOR_JS_KEYWORD_RETURN_COLOR				= "js_keyword_return";
	public static final String	EDITOR_JS_KEYWORD_RETURN_BOLD				= "js_keyword_return_bold";
	public static final String	EDITOR_JS_KEYWORD_RETURN_ITALIC				= "js_keyword_return_italic";

	/**
	 * The reserved-word style is labelled as future reserved words on the colouring page.
	 */
	public static final String	EDITOR_RESERVED_COLOR						= "js_reserved";
	public static final String	EDITOR_RESERVED_BOLD						= "js_reserved_bold";
	public static final String	EDITOR_RESERVED_ITALIC						= "js_reserved_italic";

	public static final String	EDITOR_STRING_COLOR							= "js_string";
	public static final String	EDITOR_STRING_BOLD							= "js_string_bold";
	public static final String	EDITOR_STRING_ITALIC						= "js_string_italic";

	public static final String	EDITOR_REGEXP_COLOR							= "js_regexp";
	public static final String	EDITOR_REGEXP_BOLD							= "js_regexp_bold";
	public static final String	EDITOR_REGEXP_ITALIC						= "js_regexp_italic";

	public static final String	EDITOR_JS_OPERATOR_COLOR					= "js_operator";
	public static final String	EDITOR_JS_OPERATOR_BOLD						= "js_operator_bold";
	public static final String	EDITOR_JS_OPERATOR_ITALIC					= "js_operator_italic";

	/**
	 * Colours the text treated as a server-side include, which SSI_LITERIAL governs.
	 */
	public static final String	EDITOR_SSI_COLOR							= "js_ssi";
	public static final String	EDITOR_SSI_BOLD								= "js_ssi_bold";
	public static final String	EDITOR_SSI_ITALIC							= "js_ssi_italic";

	public static final String	EDITOR_SINGLE_LINE_COMMENT_COLOR			= "js_sl_comment";
	public static final String	EDITOR_SINGLE_LINE_COMMENT_BOLD				= "js_sl_comment_bold";
	public static final String	EDITOR_SINGLE_LINE_COMMENT_ITALIC			= "js_sl_comment_italic";

	public static final String	EDITOR_MULTI_LINE_COMMENT_COLOR				= "js_ml_comment";
	public static final String	EDITOR_MULTI_LINE_COMMENT_BOLD				= "js_ml_comment_bold";
	public static final String	EDITOR_MULTI_LINE_COMMENT_ITALIC			= "js_ml_comment_italic";

	public static final String	EDITOR_TASK_TAG_COLOR						= "js_task_tag";
	public static final String	EDITOR_TASK_TAG_BOLD						= "js_task_tag_bold";
	public static final String	EDITOR_TASK_TAG_ITALIC						= "js_task_tag_italic";

	/**
	 * The doc-comment groups use a java_doc prefix in their stored names, although the page texts
	 * label them JSDoc; the keys must stay as written to match existing stored values.
	 */
	public static final String	EDITOR_JAVADOC_KEYWORD_COLOR				= "java_doc_keyword";
	public static final String	EDITOR_JAVADOC_KEYWORD_BOLD					= "java_doc_keyword_bold";
	public static final String	EDITOR_JAVADOC_KEYWORD_ITALIC				= "java_doc_keyword_italic";

	public static final String	EDITOR_JAVADOC_TAG_COLOR					= "java_doc_tag";
	public static final String	EDITOR_JAVADOC_TAG_BOLD						= "java_doc_tag_bold";
	public static final String	EDITOR_JAVADOC_TAG_ITALIC					= "java_doc_tag_italic";

	public static final String	EDITOR_JAVADOC_LINKS_COLOR					= "java_doc_link";
	public static final String	EDITOR_JAVADOC_LINKS_BOLD					= "java_doc_link_bold";
	public static final String	EDITOR_JAVADOC_LINKS_ITALIC					= "java_doc_link_italic";

	public static final String	EDITOR_JAVADOC_DEFAULT_COLOR				= "java_doc_default";
	public static final String	EDITOR_JAVADOC_DEFAULT_BOLD					= "java_doc_default_bold";
	public static final String	EDITOR_JAVADOC_DEFAULT_ITALIC				= "java_doc_default_italic";

}
