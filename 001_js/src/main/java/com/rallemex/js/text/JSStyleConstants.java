/*
 * Preference keys naming the colour and style setting for each JavaScript token kind; several of
 * the same strings appear as literals in the viewer configuration's scanner setup.
 */
package com.rallemex.js.text;

public interface JSStyleConstants {
	String JS_DEFAULT = "js_default";
	String JS_RESERVED = "js_reserved";
	String JS_KEYWORD = "js_keyword";
	String JS_KEYWORD_RETURN = "js_keyword_return";
	String JS_SINGLE_LINE_COMMENT = "js_sl_comment";
	String JS_MULTI_LINE_COMMENT = "js_ml_comment";
	String TASK_TAG = "js_task_tag";
	String JAVADOC_KEYWORD = "java_doc_keyword";
	String JAVADOC_TAG = "java_doc_tag";
	String JAVADOC_LINK = "java_doc_link";
	String JAVADOC_DEFAULT = "java_doc_default";
	String JS_STRING = "js_string";
	String JS_REGEXP = "js_regexp";
	String JS_OPERATOR = "js_operator";
	String JS_SSI = "js_ssi";
}
