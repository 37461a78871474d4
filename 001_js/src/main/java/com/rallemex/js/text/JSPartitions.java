/*
 * Names the document partitioning and six JavaScript content types; the viewer configuration and
 * text tools choose per-partition behaviour by these strings.
 */
package com.rallemex.js.text;

public interface JSPartitions {
	String JS_PARTITIONING = "___js_partitioning";
	String JS_SINGLE_LINE_COMMENT = "__js_singleline_comment";
	String JS_MULTI_LINE_COMMENT = "__js_multiline_comment";
	String JS_DOC = "__js_jsdoc";
	String JS_STRING = "__js_string";
	String JS_REGEXP = "__js_regexp";
	String JS_SERVER_SIDE = "__js_ssi";
}
