/*
 * Formatting context that announces the comment formatter's preference keys and their value kinds;
 * line_length is the single integer preference and every other key is treated as boolean.
 */
package com.rallemex.js.internal.formatter;

import org.eclipse.jface.text.formatter.FormattingContext;

public class CommentFormattingContext extends FormattingContext {
	public CommentFormattingContext() {
	}

	/**
	 * Returns a fresh array on each call, so callers may change it without affecting later calls.
	 */
	public java.lang.String[] getPreferenceKeys() {
		return new String[] { "com.rallemex.js.formatter.comment.format_block_comments", "com.rallemex.js.formatter.comment.format_javadoc_comments", "com.rallemex.js.formatter.comment.format_line_comments", "com.rallemex.js.formatter.comment.format_header", "com.rallemex.js.formatter.comment.format_source_code", "com.rallemex.js.formatter.comment.format_example", "com.rallemex.js.formatter.comment.indent_parameter_description",
				"com.rallemex.js.formatter.comment.indent_root_tags", "com.rallemex.js.formatter.comment.insert_new_line_for_parameter",
				"com.rallemex.js.formatter.comment.insert_new_line_before_root_tags", "com.rallemex.js.formatter.comment.line_length", "com.rallemex.js.formatter.comment.clear_blank_lines_in_block_comment", "com.rallemex.js.formatter.comment.clear_blank_lines_in_javadoc_comment",
				"com.rallemex.js.formatter.comment.format_html" };
	}

	/**
	 * True for any key except line_length, including keys absent from getPreferenceKeys(); the
	 * exact complement of isIntegerPreference.
	 */
	public boolean isBooleanPreference(java.lang.String key) {
		return !key.equals("com.rallemex.js.formatter.comment.line_length");
	}

	public boolean isIntegerPreference(java.lang.String key) {
		return key.equals("com.rallemex.js.formatter.comment.line_length");
	}
}
