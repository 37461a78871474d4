/*
 * Keeps every JavaScript formatter option as a public mutable field and converts between those
 * fields and a flat map of string keys to string values. An instance starts either from
 * setDefaultSettings alone, through getDefaultSettings, or from defaults overlaid with a caller's
 * map, through the map constructor, which calls set. getMap writes one entry per mapped field:
 * integers as decimal text, some booleans as "true"/"false" and the rest as the INSERT or
 * DO_NOT_INSERT words. set reads the same keys back with the matching decoding and changes only
 * the fields whose key it finds, so defaults must be applied before set for a partial map to keep
 * the remaining defaults. The fields carry no synchronization and can be reassigned directly by
 * any holder of the object.
 */
package com.rallemex.js.internal.formatter;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds every option of the JavaScript code formatter as a public field and converts them to and
 * from a flat map of string keys and string values. The raw Map type is why unchecked and rawtypes
 * warnings are suppressed. All keys share the prefix "com.rallemex.js.formatter.", and getMap and set
 * must use the same key text for a setting to survive a round trip.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class DefaultCodeFormatterOptions {

	// Builds an instance with the private constructor, whose fields hold only Java's zero values,
	// and then fills them with setDefaultSettings. Without that second call every int would be 0,
	// every boolean false and every brace position null, so getMap would write null brace values.
	// Each call returns a new object that shares no state with earlier ones.
	public static DefaultCodeFormatterOptions getDefaultSettings() {
		DefaultCodeFormatterOptions defaultCodeFormatterOptions = new DefaultCodeFormatterOptions();
		defaultCodeFormatterOptions.setDefaultSettings();
		return defaultCodeFormatterOptions;
	}

	// Codes stored in tab_char. getMap turns 1, 2 and 4 into the words "tab", "space" and "mixed",
	// and set turns those words back. set maps any other text to MIXED, while getMap writes no
	// tabulation.char entry at all when tab_char holds a value outside these three, for example 3.
	public static final int TAB = 1;

	public static final int SPACE = 2;

	public static final int MIXED = 4;

	// Text that getMap writes for a true flag of the insert family, which covers every
	// insert_new_line_* and insert_space_* field and two comment_insert_* fields. set treats such
	// a flag as true only when the stored value equals this exact text, so "Insert", "true" or a
	// non-String value all read as false.
	private static final String INSERT = "insert"; //$NON-NLS-1$

	// Written by getMap for a false flag of the insert family. set never compares against it,
	// because anything other than INSERT already reads as false, so this constant only shapes the
	// output of getMap and changing it would not affect how set reads a map.
	private static final String DO_NOT_INSERT = "do not insert"; //$NON-NLS-1$

	// The alignment_for_* ints are written by getMap through getAlignment as decimal text and read
	// back by set with Integer.parseInt. No range check is applied in either direction, so any
	// value that parses, negatives included, is stored as is. setDefaultSettings gives most of
	// them 16.
	public int alignment_for_arguments_in_allocation_expression;

	public int alignment_for_arguments_in_enum_constant;

	public int alignment_for_arguments_in_explicit_constructor_call;

	public int alignment_for_arguments_in_method_invocation;

	public int alignment_for_arguments_in_qualified_allocation_expression;

	public int alignment_for_assignment;

	public int alignment_for_binary_expression;

	// setDefaultSettings gives this 52, and set also stores 52 when the mapped value is not a
	// String or does not parse as an int.
	public int alignment_for_compact_if;

	// setDefaultSettings gives this 48, and set stores 48 as well when its mapped value cannot be
	// read as an int.
	public int alignment_for_conditional_expression;

	// setDefaultSettings gives this 0, and set stores 0 as well when its mapped value cannot be
	// read as an int.
	public int alignment_for_enum_constants;

	public int alignment_for_expressions_in_array_initializer;

	public int alignment_for_multiple_fields;

	public int alignment_for_parameters_in_constructor_declaration;

	public int alignment_for_parameters_in_method_declaration;

	public int alignment_for_selector_in_method_invocation;

	// This field and the two superinterfaces fields below share the value 64 both in
	// setDefaultSettings and as set's fallback for a value that is not a parsable String.
	public int alignment_for_superclass_in_type_declaration;

	public int alignment_for_superinterfaces_in_enum_declaration;

	public int alignment_for_superinterfaces_in_type_declaration;

	// Stored in the map as "true" or "false". set accepts only the exact lowercase "true", so
	// "TRUE", " true" or a Boolean object all switch this option off rather than being rejected.
	public boolean align_type_members_on_columns;

	// Its map key is spelled "align_field_literals_on_columns", with a plural that the field name
	// lacks, in both getMap and set. A settings map built by hand must use that key spelling,
	// otherwise set ignores the entry and the field keeps its previous value.
	public boolean align_field_literal_on_columns;

	// The brace_position_for_* strings are put into the map as they are and read back by a plain
	// cast, so set keeps any String without checking it against known positions. Only a non-String
	// value makes set fall back to "end_of_line", which is also what setDefaultSettings assigns to
	// each of them.
	public String brace_position_for_annotation_type_declaration;

	public String brace_position_for_anonymous_type_declaration;

	public String brace_position_for_array_initializer;

	public String brace_position_for_block;

	public String brace_position_for_block_in_case;

	public String brace_position_for_constructor_declaration;

	public String brace_position_for_enum_constant;

	public String brace_position_for_enum_declaration;

	public String brace_position_for_method_declaration;

	public String brace_position_for_object_initializer;

	public String brace_position_for_package;

	public String brace_position_for_type_declaration;

	// getMap writes this key after brace_position_for_type_declaration, while set reads it before
	// brace_position_for_package. Each key is looked up on its own, so the differing order has no
	// effect on the result.
	public String brace_position_for_switch;

	// setDefaultSettings gives this 2, and set also stores 2 when the mapped value cannot be
	// parsed. getMap writes it with Integer.toString, which yields the same decimal text as
	// getAlignment.
	public int continuation_indentation;

	public int continuation_indentation_for_array_initializer;

	// The blank_lines_* counts are plain ints written as decimal text. setDefaultSettings gives
	// each 0 except blank_lines_between_import_groups, which gets 1, and set's fallback for an
	// unreadable value is the same number as the default for each of these fields. Negative counts
	// pass through unchecked.
	public int blank_lines_after_imports;

	public int blank_lines_after_package;

	public int blank_lines_before_field;

	public int blank_lines_before_first_class_body_declaration;

	public int blank_lines_before_imports;

	public int blank_lines_before_member_type;

	public int blank_lines_before_method;

	public int blank_lines_before_new_chunk;

	public int blank_lines_before_package;

	public int blank_lines_between_import_groups;

	public int blank_lines_between_type_declarations;

	// Unlike its field name, its map key is "number_of_blank_lines_at_beginning_of_method_body";
	// getMap and set both use that longer key, so a hand-built map must spell it that way.
	public int blank_lines_at_beginning_of_method_body;

	public int blank_lines_after_break;

	public int blank_lines_after_fall_through;

	// This flag and the next are read only in setDeprecatedOptions. There a single older key,
	// "comment.clear_blank_lines", sets both at once and hides the two separate keys; getMap
	// writes only the two separate keys, so a map produced by getMap always goes through the newer
	// path.
	public boolean comment_clear_blank_lines_in_javadoc_comment;

	public boolean comment_clear_blank_lines_in_block_comment;

	// Stored under the plural key "comment.format_javadoc_comments"; the line and block flags
	// below likewise use plural keys, "format_line_comments" and "format_block_comments", in both
	// getMap and set.
	public boolean comment_format_javadoc_comment;

	public boolean comment_format_line_comment;

	public boolean comment_format_block_comment;

	public boolean comment_format_header;

	public boolean comment_format_html;

	// Its map key is "comment.format_source_code", longer than the field name; getMap and set
	// agree on it.
	public boolean comment_format_source;

	public boolean comment_format_example;

	public boolean comment_indent_parameter_description;

	public boolean comment_indent_root_tags;

	// Although the field speaks of an empty line, its key is
	// "comment.insert_new_line_before_root_tags". Unlike the other comment_* booleans, this one
	// and the next use the INSERT and DO_NOT_INSERT words, so a map value of "true" would read as
	// false here.
	public boolean comment_insert_empty_line_before_root_tags;

	public boolean comment_insert_new_line_for_parameter;

	// setDefaultSettings gives this 80 and set also stores 80 when the mapped value is not a
	// parsable String; no lower or upper bound is enforced.
	public int comment_line_length;

	// The indent_* booleans use the "true"/"false" encoding. setDefaultSettings turns all of them
	// on except indent_empty_lines, which starts false.
	public boolean indent_statements_compare_to_block;

	public boolean indent_statements_compare_to_body;

	public boolean indent_statements_compare_to_object;

	public boolean indent_statements_compare_to_package;

	public boolean indent_body_declarations_compare_to_type_header;

	public boolean indent_breaks_compare_to_cases;

	public boolean indent_empty_lines;

	public boolean indent_switchstatements_compare_to_cases;

	public boolean indent_switchstatements_compare_to_switch;

	// Stored under the key "indentation.size", with a dot where the field has an underscore.
	// Defaults to 4, and set stores 4 when the value cannot be parsed.
	public int indentation_size;

	// The insert_new_line_* booleans use the INSERT and DO_NOT_INSERT words rather than
	// "true"/"false". A map that carries "true" for one of these keys therefore switches it off,
	// because set compares the value only with INSERT.
	public boolean insert_new_line_after_annotation;

	public boolean insert_new_line_after_opening_brace_in_array_initializer;

	public boolean insert_new_line_at_end_of_file_if_missing;

	public boolean insert_new_line_before_catch_in_try_statement;

	public boolean insert_new_line_before_closing_brace_in_array_initializer;

	public boolean insert_new_line_before_else_in_if_statement;

	public boolean insert_new_line_before_finally_in_try_statement;

	public boolean insert_new_line_before_variable_binding;

	public boolean insert_new_line_before_while_in_do_statement;

	public boolean insert_new_line_in_empty_anonymous_type_declaration;

	public boolean insert_new_line_in_empty_block;

	public boolean insert_new_line_before_closing_parenthesis;

	public boolean insert_new_line_in_empty_annotation_declaration;

	public boolean insert_new_line_in_empty_enum_constant;

	public boolean insert_new_line_in_empty_enum_declaration;

	public boolean insert_new_line_in_empty_method_body;

	public boolean insert_new_line_in_empty_package;

	public boolean insert_new_line_in_empty_type_declaration;

	// The insert_space_* booleans, from here to
	// insert_space_between_empty_parens_in_method_invocation, use the INSERT encoding. Each has
	// its own key formed from the prefix plus the field name, except the two explicit constructor
	// call fields.
	public boolean insert_space_after_assignment_operator;

	public boolean insert_space_after_binary_operator;

	public boolean insert_space_after_closing_brace_in_block;

	public boolean insert_space_after_colon_in_case;

	public boolean insert_space_after_colon_in_conditional;

	public boolean insert_space_after_colon_in_field;

	public boolean insert_space_after_colon_in_labeled_statement;

	public boolean insert_space_after_comma_in_allocation_expression;

	public boolean insert_space_after_comma_in_array_initializer;

	public boolean insert_space_after_comma_in_constructor_declaration_parameters;

	// Its key spells "explicitconstructorcall" without underscores,
	// "insert_space_after_comma_in_explicitconstructorcall_arguments", in both getMap and set, so
	// the field name cannot be used to build the key.
	public boolean insert_space_after_comma_in_explicit_constructor_call_arguments;

	public boolean insert_space_after_comma_in_for_increments;

	public boolean insert_space_after_comma_in_for_inits;

	public boolean insert_space_after_comma_in_list_exp;

	public boolean insert_space_after_comma_in_method_invocation_arguments;

	public boolean insert_space_after_comma_in_method_declaration_parameters;

	public boolean insert_space_after_comma_in_multiple_field_declarations;

	public boolean insert_space_after_comma_in_multiple_local_declarations;

	public boolean insert_space_after_comma_in_superinterfaces;

	public boolean insert_space_after_ellipsis;

	public boolean insert_space_after_opening_bracket_in_array_reference;

	public boolean insert_space_after_opening_brace_in_array_initializer;

	public boolean insert_space_after_opening_paren_in_catch;

	public boolean insert_space_after_opening_paren_in_constructor_declaration;

	public boolean insert_space_after_opening_paren_in_for;

	public boolean insert_space_after_opening_paren_in_if;

	public boolean insert_space_after_opening_paren_in_method_declaration;

	public boolean insert_space_after_opening_paren_in_method_invocation;

	public boolean insert_space_after_opening_paren_in_parenthesized_expression;

	public boolean insert_space_after_opening_paren_in_switch;

	public boolean insert_space_after_opening_paren_in_while;

	public boolean insert_space_after_opening_paren_in_with;

	public boolean insert_space_after_postfix_operator;

	public boolean insert_space_after_prefix_operator;

	public boolean insert_space_after_question_in_conditional;

	public boolean insert_space_after_semicolon_in_for;

	public boolean insert_space_after_unary_operator;

	public boolean insert_space_before_assignment_operator;

	public boolean insert_space_before_binary_operator;

	public boolean insert_space_before_closing_brace_in_array_initializer;

	public boolean insert_space_before_closing_bracket_in_array_reference;

	public boolean insert_space_before_closing_paren_in_catch;

	public boolean insert_space_before_closing_paren_in_constructor_declaration;

	public boolean insert_space_before_closing_paren_in_for;

	public boolean insert_space_before_closing_paren_in_if;

	public boolean insert_space_before_closing_paren_in_method_declaration;

	public boolean insert_space_before_closing_paren_in_method_invocation;

	public boolean insert_space_before_closing_paren_in_parenthesized_expression;

	public boolean insert_space_before_closing_paren_in_switch;

	public boolean insert_space_before_closing_paren_in_while;

	public boolean insert_space_before_closing_paren_in_with;

	public boolean insert_space_before_colon_in_case;

	public boolean insert_space_before_colon_in_conditional;

	public boolean insert_space_before_colon_in_default;

	public boolean insert_space_before_colon_in_field;

	public boolean insert_space_before_colon_in_labeled_statement;

	public boolean insert_space_before_comma_in_allocation_expression;

	public boolean insert_space_before_comma_in_array_initializer;

	public boolean insert_space_before_comma_in_constructor_declaration_parameters;

	// Same key spelling as its "after" counterpart:
	// "insert_space_before_comma_in_explicitconstructorcall_arguments", used identically by getMap
	// and set.
	public boolean insert_space_before_comma_in_explicit_constructor_call_arguments;

	public boolean insert_space_before_comma_in_for_increments;

	public boolean insert_space_before_comma_in_for_inits;

	public boolean insert_space_before_comma_in_list_exp;

	public boolean insert_space_before_comma_in_method_invocation_arguments;

	public boolean insert_space_before_comma_in_method_declaration_parameters;

	public boolean insert_space_before_comma_in_multiple_field_declarations;

	public boolean insert_space_before_comma_in_multiple_local_declarations;

	public boolean insert_space_before_comma_in_superinterfaces;

	public boolean insert_space_before_ellipsis;

	public boolean insert_space_before_parenthesized_expression_in_return;

	public boolean insert_space_before_parenthesized_expression_in_throw;

	public boolean insert_space_before_opening_brace_in_array_initializer;

	public boolean insert_space_before_opening_brace_in_block;

	public boolean insert_space_before_opening_brace_in_constructor_declaration;

	public boolean insert_space_before_opening_brace_in_method_declaration;

	public boolean insert_space_before_opening_brace_in_object_initializer;

	public boolean insert_space_before_opening_brace_in_package;

	public boolean insert_space_before_opening_brace_in_type_declaration;

	public boolean insert_space_before_opening_bracket_in_array_reference;

	public boolean insert_space_before_opening_paren_in_catch;

	public boolean insert_space_before_opening_paren_in_constructor_declaration;

	public boolean insert_space_before_opening_paren_in_for;

	public boolean insert_space_before_opening_paren_in_if;

	public boolean insert_space_before_opening_paren_in_method_invocation;

	public boolean insert_space_before_opening_paren_in_method_declaration;

	public boolean insert_space_before_opening_paren_in_anonymous_method_declaration;

	public boolean insert_space_before_opening_paren_in_switch;

	public boolean insert_space_before_opening_brace_in_switch;

	public boolean insert_space_before_opening_paren_in_parenthesized_expression;

	public boolean insert_space_before_opening_paren_in_while;

	public boolean insert_space_before_opening_paren_in_with;

	public boolean insert_space_before_postfix_operator;

	public boolean insert_space_before_prefix_operator;

	public boolean insert_space_before_question_in_conditional;

	public boolean insert_space_before_semicolon;

	public boolean insert_space_before_semicolon_in_for;

	public boolean insert_space_before_unary_operator;

	public boolean insert_space_between_empty_braces_in_array_initializer;

	public boolean insert_space_between_empty_braces_in_object_initializer;

	public boolean insert_space_between_empty_parens_in_constructor_declaration;

	public boolean insert_space_between_empty_parens_in_method_declaration;

	public boolean insert_space_between_empty_parens_in_method_invocation;

	// From here the options return to the "true"/"false" encoding. setDefaultSettings turns this
	// one on, while every keep_* option below starts false.
	public boolean compact_else_if;

	// Stored under the key "format_guardian_clause_on_one_line" rather than a name matching the
	// field; getMap and set both use that key.
	public boolean keep_guardian_clause_on_one_line;

	public boolean keep_else_statement_on_same_line;

	public boolean keep_empty_array_initializer_on_one_line;

	public boolean keep_empty_object_initializer_on_one_line;

	// Its map key reads "keep_imple_if_on_one_line" in both getMap and set. Because the two
	// methods agree, the value round-trips; changing the key text in only one of them would make
	// set ignore the entry.
	public boolean keep_simple_if_on_one_line;

	public boolean keep_then_statement_on_same_line;

	public boolean never_indent_block_comments_on_first_column;

	public boolean never_indent_line_comments_on_first_column;

	// An int count with the decimal-text encoding; setDefaultSettings gives it 1.
	public int number_of_empty_lines_to_preserve;

	public boolean put_empty_statement_on_new_line;

	// Stored under "tabulation.size". Defaults to 4, and set stores 4 when the mapped value cannot
	// be read as an int.
	public int tab_size;

	// A final instance field fixed to one space. getMap does not write it and set does not read
	// it, so no settings map can change it.
	public final char filling_space = ' ';

	// Stored under the key "lineSplit", unrelated in form to the field name. Defaults to 80, and
	// set stores 80 when the value does not parse.
	public int page_width;
	// Holds one of TAB, SPACE or MIXED and is stored under "tabulation.char" as a word. Because it
	// is a plain int, direct assignment can put any other number here, in which case getMap omits
	// the entry.
	public int tab_char;
	// Uses the "true"/"false" encoding under a key matching the field name; setDefaultSettings
	// leaves it false.
	public boolean use_tabs_only_for_leading_indentations;

	// setDefaultSettings turns this on; it round-trips through the "true"/"false" encoding.
	public boolean wrap_before_binary_operator;

	// setDefaultSettings leaves this false; it round-trips through the "true"/"false" encoding.
	public boolean remove_trailing_comma;

	// getMap, set and setDefaultSettings all leave this untouched, so it keeps Java's initial 0
	// unless a caller assigns it directly, and it is lost when settings are copied through getMap
	// into a new instance.
	public int initial_indentation_level;

	// Like initial_indentation_level, this is neither written by getMap, read by set nor assigned
	// by setDefaultSettings, so it stays null until a caller assigns it and does not survive a
	// copy through the map.
	public String line_separator;

	// Leaves every field at Java's zero value; it is reachable only from inside the class, where
	// getDefaultSettings follows it with setDefaultSettings.
	private DefaultCodeFormatterOptions() {
	}

	// Applies the defaults first so that any key missing from settings keeps its default rather
	// than Java's zero value.
	public DefaultCodeFormatterOptions(Map settings) {
		this.setDefaultSettings();
		// A null map yields plain defaults. set itself has no such guard and would throw a
		// NullPointerException on its first lookup, so this check is what makes null acceptable
		// here.
		if (settings == null)
			return;
		set(settings);
	}

	// Encodes an alignment int as decimal text, for example 16 becomes "16" and -1 becomes "-1".
	// set reverses it with Integer.parseInt, so every int value round-trips unchanged.
	private String getAlignment(int align) {
		return Integer.toString(align);
	}

	/**
	 * @return Map the current settings
	 */
	public Map getMap() {
		// A new HashMap is built on every call, so changing the returned map does not change this
		// object, and fields changed after the call are not reflected in a map already returned.
		final Map map = new HashMap();

		// The keys written here must match, character for character, the keys that set looks up; a
		// key present only in getMap would still appear in the output but be ignored when the map
		// is read back.
		map.put(
			"com.rallemex.js.formatter.alignment_for_arguments_in_allocation_expression", //$NON-NLS-1$
			getAlignment(this.alignment_for_arguments_in_allocation_expression));
		map.put(
			"com.rallemex.js.formatter.alignment_for_arguments_in_enum_constant", //$NON-NLS-1$
			getAlignment(this.alignment_for_arguments_in_enum_constant));
		map.put(
			"com.rallemex.js.formatter.alignment_for_arguments_in_explicit_constructor_call", //$NON-NLS-1$
			getAlignment(this.alignment_for_arguments_in_explicit_constructor_call));
		map.put(
			"com.rallemex.js.formatter.alignment_for_arguments_in_method_invocation", //$NON-NLS-1$
			getAlignment(this.alignment_for_arguments_in_method_invocation));
		map.put(
			"com.rallemex.js.formatter.alignment_for_arguments_in_qualified_allocation_expression", //$NON-NLS-1$
			getAlignment(this.alignment_for_arguments_in_qualified_allocation_expression));
		map.put(
			"com.rallemex.js.formatter.alignment_for_assignment", //$NON-NLS-1$
			getAlignment(this.alignment_for_assignment));
		map.put(
			"com.rallemex.js.formatter.alignment_for_binary_expression", //$NON-NLS-1$
			getAlignment(this.alignment_for_binary_expression));
		map.put(
			"com.rallemex.js.formatter.alignment_for_compact_if", //$NON-NLS-1$
			getAlignment(this.alignment_for_compact_if));
		map.put(
			"com.rallemex.js.formatter.alignment_for_conditional_expression", //$NON-NLS-1$
			getAlignment(this.alignment_for_conditional_expression));
		map.put(
			"com.rallemex.js.formatter.alignment_for_enum_constants", //$NON-NLS-1$
			getAlignment(this.alignment_for_enum_constants));
		map.put(
			"com.rallemex.js.formatter.alignment_for_expressions_in_array_initializer", //$NON-NLS-1$
			getAlignment(this.alignment_for_expressions_in_array_initializer));
		map.put(
			"com.rallemex.js.formatter.alignment_for_multiple_fields", //$NON-NLS-1$
			getAlignment(this.alignment_for_multiple_fields));
		map.put(
			"com.rallemex.js.formatter.alignment_for_parameters_in_constructor_declaration", //$NON-NLS-1$
			getAlignment(this.alignment_for_parameters_in_constructor_declaration));
		map.put(
			"com.rallemex.js.formatter.alignment_for_parameters_in_method_declaration", //$NON-NLS-1$
			getAlignment(this.alignment_for_parameters_in_method_declaration));
		map.put(
			"com.rallemex.js.formatter.alignment_for_selector_in_method_invocation", //$NON-NLS-1$
			getAlignment(this.alignment_for_selector_in_method_invocation));
		map.put(
			"com.rallemex.js.formatter.alignment_for_superclass_in_type_declaration", //$NON-NLS-1$
			getAlignment(this.alignment_for_superclass_in_type_declaration));
		map.put(
			"com.rallemex.js.formatter.alignment_for_superinterfaces_in_enum_declaration", //$NON-NLS-1$
			getAlignment(this.alignment_for_superinterfaces_in_enum_declaration));
		map.put(
			"com.rallemex.js.formatter.alignment_for_superinterfaces_in_type_declaration", //$NON-NLS-1$
			getAlignment(this.alignment_for_superinterfaces_in_type_declaration));
		// Booleans of this family are written as the literal words "true" and "false"; set reads
		// them back by comparing with "true" only.
		map.put("com.rallemex.js.formatter.align_type_members_on_columns", //$NON-NLS-1$
			(this.align_type_members_on_columns ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$
		// The key uses the plural "literals" even though the field is named
		// align_field_literal_on_columns; set reads the same plural key.
		map.put("com.rallemex.js.formatter.align_field_literals_on_columns", //$NON-NLS-1$
			(this.align_field_literal_on_columns ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$
		// Brace positions are put in unchanged; if a field is null, as after the private
		// constructor alone, the HashMap stores a null value and set later skips that key as if it
		// were absent.
		map.put(
			"com.rallemex.js.formatter.brace_position_for_annotation_type_declaration", this.brace_position_for_annotation_type_declaration); //$NON-NLS-1$
		map.put(
			"com.rallemex.js.formatter.brace_position_for_anonymous_type_declaration", this.brace_position_for_anonymous_type_declaration); //$NON-NLS-1$
		map.put("com.rallemex.js.formatter.brace_position_for_array_initializer", this.brace_position_for_array_initializer); //$NON-NLS-1$
		map.put("com.rallemex.js.formatter.brace_position_for_block", this.brace_position_for_block); //$NON-NLS-1$
		map.put("com.rallemex.js.formatter.brace_position_for_block_in_case", this.brace_position_for_block_in_case); //$NON-NLS-1$
		map.put(
			"com.rallemex.js.formatter.brace_position_for_constructor_declaration", this.brace_position_for_constructor_declaration); //$NON-NLS-1$
		map.put("com.rallemex.js.formatter.brace_position_for_enum_constant", this.brace_position_for_enum_constant); //$NON-NLS-1$
		map.put("com.rallemex.js.formatter.brace_position_for_enum_declaration", this.brace_position_for_enum_declaration); //$NON-NLS-1$
		map.put("com.rallemex.js.formatter.brace_position_for_method_declaration", this.brace_position_for_method_declaration); //$NON-NLS-1$
		map.put("com.rallemex.js.formatter.brace_position_for_object_initializer", this.brace_position_for_object_initializer); //$NON-NLS-1$
		map.put("com.rallemex.js.formatter.brace_position_for_package", this.brace_position_for_package); //$NON-NLS-1$
		map.put("com.rallemex.js.formatter.brace_position_for_type_declaration", this.brace_position_for_type_declaration); //$NON-NLS-1$
		map.put("com.rallemex.js.formatter.brace_position_for_switch", this.brace_position_for_switch); //$NON-NLS-1$
		// The comment options share the sub-prefix "comment." after the common prefix; set reads
		// these two clear_blank_lines keys only in setDeprecatedOptions, and only when the older
		// combined key is absent.
		map.put("com.rallemex.js.formatter.comment.clear_blank_lines_in_block_comment", //$NON-NLS-1$
			(this.comment_clear_blank_lines_in_block_comment ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$
		map.put("com.rallemex.js.formatter.comment.clear_blank_lines_in_javadoc_comment", //$NON-NLS-1$
			(this.comment_clear_blank_lines_in_javadoc_comment ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$
		// The key ends in "comments", plural, unlike the field; the line and block comment keys
		// that follow do the same.
		map.put(
			"com.rallemex.js.formatter.comment.format_javadoc_comments", //$NON-NLS-1$
			(this.comment_format_javadoc_comment ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$
		map.put("com.rallemex.js.formatter.comment.format_line_comments", //$NON-NLS-1$
			(this.comment_format_line_comment ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$
		map.put("com.rallemex.js.formatter.comment.format_block_comments", //$NON-NLS-1$
			(this.comment_format_block_comment ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$
		map.put(
			"com.rallemex.js.formatter.comment.format_header", //$NON-NLS-1$
			(this.comment_format_header ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$
		map.put(
			"com.rallemex.js.formatter.comment.format_html", //$NON-NLS-1$
			(this.comment_format_html ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$
		// The key uses "format_source_code" while the field is comment_format_source.
		map.put(
			"com.rallemex.js.formatter.comment.format_source_code", //$NON-NLS-1$
			(this.comment_format_source ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$
		map.put(
			"com.rallemex.js.formatter.comment.format_example", //$NON-NLS-1$
			(this.comment_format_example ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$
		map.put(
			"com.rallemex.js.formatter.comment.indent_parameter_description", //$NON-NLS-1$
			(this.comment_indent_parameter_description ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$
		map.put(
			"com.rallemex.js.formatter.comment.indent_root_tags", //$NON-NLS-1$
			(this.comment_indent_root_tags ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$
		// This comment flag is written with INSERT or DO_NOT_INSERT rather than "true"/"false",
		// under a key that says new_line while the field says empty_line.
		map.put(
			"com.rallemex.js.formatter.comment.insert_new_line_before_root_tags", //$NON-NLS-1$
			(this.comment_insert_empty_line_before_root_tags ? INSERT : DO_NOT_INSERT));
		map.put(
			"com.rallemex.js.formatter.comment.insert_new_line_for_parameter", //$NON-NLS-1$
			(this.comment_insert_new_line_for_parameter ? INSERT : DO_NOT_INSERT));
		// Integer settings from here on are written with Integer.toString; the result is the same
		// decimal text getAlignment produces.
		map.put(
			"com.rallemex.js.formatter.comment.line_length", Integer.toString(this.comment_line_length)); //$NON-NLS-1$
		map.put(
			"com.rallemex.js.formatter.continuation_indentation", Integer.toString(this.continuation_indentation)); //$NON-NLS-1$
		map.put(
			"com.rallemex.js.formatter.continuation_indentation_for_array_initializer", //$NON-NLS-1$
			Integer.toString(this.continuation_indentation_for_array_initializer));
		map.put(
			"com.rallemex.js.formatter.blank_lines_after_imports", Integer.toString(this.blank_lines_after_imports)); //$NON-NLS-1$
		map.put(
			"com.rallemex.js.formatter.blank_lines_after_package", Integer.toString(this.blank_lines_after_package)); //$NON-NLS-1$
		map.put(
			"com.rallemex.js.formatter.blank_lines_before_field", Integer.toString(this.blank_lines_before_field)); //$NON-NLS-1$
		map.put(
			"com.rallemex.js.formatter.blank_lines_before_first_class_body_declaration", //$NON-NLS-1$
			Integer.toString(this.blank_lines_before_first_class_body_declaration));
		map.put(
			"com.rallemex.js.formatter.blank_lines_before_imports", Integer.toString(this.blank_lines_before_imports)); //$NON-NLS-1$
		map.put(
			"com.rallemex.js.formatter.blank_lines_before_member_type", Integer.toString(this.blank_lines_before_member_type)); //$NON-NLS-1$
		map.put(
			"com.rallemex.js.formatter.blank_lines_before_method", Integer.toString(this.blank_lines_before_method)); //$NON-NLS-1$
		map.put(
			"com.rallemex.js.formatter.blank_lines_before_new_chunk", Integer.toString(this.blank_lines_before_new_chunk)); //$NON-NLS-1$
		map.put(
			"com.rallemex.js.formatter.blank_lines_before_package", Integer.toString(this.blank_lines_before_package)); //$NON-NLS-1$
		map.put(
			"com.rallemex.js.formatter.blank_lines_between_import_groups", Integer.toString(this.blank_lines_between_import_groups)); //$NON-NLS-1$
		map.put(
			"com.rallemex.js.formatter.blank_lines_between_type_declarations", //$NON-NLS-1$
			Integer.toString(this.blank_lines_between_type_declarations));
		// The key is prefixed with "number_of_", so it does not follow the field name
		// blank_lines_at_beginning_of_method_body.
		map.put(
			"com.rallemex.js.formatter.number_of_blank_lines_at_beginning_of_method_body", //$NON-NLS-1$
			Integer.toString(this.blank_lines_at_beginning_of_method_body));
		map.put(
			"com.rallemex.js.formatter.blank_lines_after_break", Integer.toString(this.blank_lines_after_break)); //$NON-NLS-1$
		map.put(
			"com.rallemex.js.formatter.blank_lines_after_fall_through", Integer.toString(this.blank_lines_after_fall_through)); //$NON-NLS-1$

		// The indent_* flags use the "true"/"false" encoding; these first two lines write the
		// ternary without the surrounding parentheses used elsewhere, which produces the same
		// value.
		map.put(
			"com.rallemex.js.formatter.indent_statements_compare_to_block", this.indent_statements_compare_to_block ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$
		map.put(
			"com.rallemex.js.formatter.indent_statements_compare_to_body", this.indent_statements_compare_to_body ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$
		map.put(
			"com.rallemex.js.formatter.indent_statements_compare_to_object", //$NON-NLS-1$
			this.indent_statements_compare_to_object ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$
		map.put(
			"com.rallemex.js.formatter.indent_statements_compare_to_package", //$NON-NLS-1$
			this.indent_statements_compare_to_package ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$
		map.put(
			"com.rallemex.js.formatter.indent_body_declarations_compare_to_type_header", //$NON-NLS-1$
			this.indent_body_declarations_compare_to_type_header ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$
		map.put(
			"com.rallemex.js.formatter.indent_breaks_compare_to_cases", //$NON-NLS-1$
			(this.indent_breaks_compare_to_cases ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$
		map.put(
			"com.rallemex.js.formatter.indent_empty_lines", //$NON-NLS-1$
			(this.indent_empty_lines ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$
		map.put(
			"com.rallemex.js.formatter.indent_switchstatements_compare_to_cases", //$NON-NLS-1$
			(this.indent_switchstatements_compare_to_cases ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$
		map.put(
			"com.rallemex.js.formatter.indent_switchstatements_compare_to_switch", //$NON-NLS-1$
			(this.indent_switchstatements_compare_to_switch ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$
		// The key "indentation.size" uses a dot; set reads the same dotted key.
		map.put(
			"com.rallemex.js.formatter.indentation.size", Integer.toString(this.indentation_size)); //$NON-NLS-1$

		// The insert_new_line_* entries that follow use the INSERT and DO_NOT_INSERT words; for
		// example a true flag is written as "insert" and a false flag as "do not insert".
		map.put(
			"com.rallemex.js.formatter.insert_new_line_after_annotation", //$NON-NLS-1$
			(this.insert_new_line_after_annotation
				? INSERT
				: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_new_line_after_opening_brace_in_array_initializer", //$NON-NLS-1$
				(this.insert_new_line_after_opening_brace_in_array_initializer
					? INSERT
					: DO_NOT_INSERT));
		map.put(
			"com.rallemex.js.formatter.insert_new_line_at_end_of_file_if_missing", //$NON-NLS-1$
			(this.insert_new_line_at_end_of_file_if_missing
				? INSERT
				: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_new_line_before_catch_in_try_statement", //$NON-NLS-1$
				(this.insert_new_line_before_catch_in_try_statement
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_new_line_before_closing_brace_in_array_initializer", //$NON-NLS-1$
				(this.insert_new_line_before_closing_brace_in_array_initializer
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_new_line_before_else_in_if_statement", //$NON-NLS-1$
				(this.insert_new_line_before_else_in_if_statement
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_new_line_before_finally_in_try_statement", //$NON-NLS-1$
				(this.insert_new_line_before_finally_in_try_statement
					? INSERT
					: DO_NOT_INSERT));
		map.put(
			"com.rallemex.js.formatter.insert_new_line_before_variable_binding", //$NON-NLS-1$
			(this.insert_new_line_before_variable_binding
				? INSERT
				: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_new_line_before_while_in_do_statement", //$NON-NLS-1$
				(this.insert_new_line_before_while_in_do_statement
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_new_line_in_empty_anonymous_type_declaration", //$NON-NLS-1$
				(this.insert_new_line_in_empty_anonymous_type_declaration
					? INSERT
					: DO_NOT_INSERT));
		map.put(
			"com.rallemex.js.formatter.insert_new_line_in_empty_block", //$NON-NLS-1$
			(this.insert_new_line_in_empty_block
				? INSERT
				: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_new_line_before_closing_parenthesis", //$NON-NLS-1$
				(this.insert_new_line_before_closing_parenthesis
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_new_line_in_empty_annotation_declaration", //$NON-NLS-1$
				(this.insert_new_line_in_empty_annotation_declaration
					? INSERT
					: DO_NOT_INSERT));
		map.put(
			"com.rallemex.js.formatter.insert_new_line_in_empty_enum_constant", //$NON-NLS-1$
			(this.insert_new_line_in_empty_enum_constant
				? INSERT
				: DO_NOT_INSERT));
		map.put(
			"com.rallemex.js.formatter.insert_new_line_in_empty_enum_declaration", //$NON-NLS-1$
			(this.insert_new_line_in_empty_enum_declaration
				? INSERT
				: DO_NOT_INSERT));
		map.put("com.rallemex.js.formatter.insert_new_line_in_empty_method_body", //$NON-NLS-1$
			(this.insert_new_line_in_empty_method_body
				? INSERT
				: DO_NOT_INSERT));
		map.put(
			"com.rallemex.js.formatter.insert_new_line_in_empty_package", //$NON-NLS-1$
			(this.insert_new_line_in_empty_package
				? INSERT
				: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_new_line_in_empty_type_declaration", //$NON-NLS-1$
				(this.insert_new_line_in_empty_type_declaration
					? INSERT
					: DO_NOT_INSERT));

		// The insert_space_after_* entries begin here; each writes INSERT or DO_NOT_INSERT under a
		// key made of the common prefix and the field name.
		map
			.put(
				"com.rallemex.js.formatter.insert_space_after_assignment_operator", //$NON-NLS-1$
				(this.insert_space_after_assignment_operator
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_after_binary_operator", //$NON-NLS-1$
				(this.insert_space_after_binary_operator
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_after_closing_brace_in_block", //$NON-NLS-1$
				(this.insert_space_after_closing_brace_in_block
					? INSERT
					: DO_NOT_INSERT));
		map.put(
			"com.rallemex.js.formatter.insert_space_after_colon_in_case", //$NON-NLS-1$
			(this.insert_space_after_colon_in_case
				? INSERT
				: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_after_colon_in_conditional", //$NON-NLS-1$
				(this.insert_space_after_colon_in_conditional
					? INSERT
					: DO_NOT_INSERT));
		map.put(
			"com.rallemex.js.formatter.insert_space_after_colon_in_field", //$NON-NLS-1$
			(this.insert_space_after_colon_in_field
				? INSERT
				: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_after_colon_in_labeled_statement", //$NON-NLS-1$
				(this.insert_space_after_colon_in_labeled_statement
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_after_comma_in_allocation_expression", //$NON-NLS-1$
				(this.insert_space_after_comma_in_allocation_expression
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_after_comma_in_array_initializer", //$NON-NLS-1$
				(this.insert_space_after_comma_in_array_initializer
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_after_comma_in_constructor_declaration_parameters", //$NON-NLS-1$
				(this.insert_space_after_comma_in_constructor_declaration_parameters
					? INSERT
					: DO_NOT_INSERT));
		// The key contains "explicitconstructorcall" without underscores even though the field has
		// them; set looks up this exact spelling.
		map
			.put(
				"com.rallemex.js.formatter.insert_space_after_comma_in_explicitconstructorcall_arguments", //$NON-NLS-1$
				(this.insert_space_after_comma_in_explicit_constructor_call_arguments
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_after_comma_in_for_increments", //$NON-NLS-1$
				(this.insert_space_after_comma_in_for_increments
					? INSERT
					: DO_NOT_INSERT));
		map.put(
			"com.rallemex.js.formatter.insert_space_after_comma_in_for_inits", //$NON-NLS-1$
			(this.insert_space_after_comma_in_for_inits
				? INSERT
				: DO_NOT_INSERT));
		map.put(
			"com.rallemex.js.formatter.insert_space_after_comma_in_list_exp", //$NON-NLS-1$
			(this.insert_space_after_comma_in_list_exp
				? INSERT
				: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_after_comma_in_method_invocation_arguments", //$NON-NLS-1$
				(this.insert_space_after_comma_in_method_invocation_arguments
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_after_comma_in_method_declaration_parameters", //$NON-NLS-1$
				(this.insert_space_after_comma_in_method_declaration_parameters
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_after_comma_in_multiple_field_declarations", //$NON-NLS-1$
				(this.insert_space_after_comma_in_multiple_field_declarations
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_after_comma_in_multiple_local_declarations", //$NON-NLS-1$
				(this.insert_space_after_comma_in_multiple_local_declarations
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_after_comma_in_superinterfaces", //$NON-NLS-1$
				(this.insert_space_after_comma_in_superinterfaces
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_after_ellipsis", //$NON-NLS-1$
				(this.insert_space_after_ellipsis
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_after_opening_bracket_in_array_reference", //$NON-NLS-1$
				(this.insert_space_after_opening_bracket_in_array_reference
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_after_opening_brace_in_array_initializer", //$NON-NLS-1$
				(this.insert_space_after_opening_brace_in_array_initializer
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_after_opening_paren_in_catch", //$NON-NLS-1$
				(this.insert_space_after_opening_paren_in_catch
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_after_opening_paren_in_constructor_declaration", //$NON-NLS-1$
				(this.insert_space_after_opening_paren_in_constructor_declaration
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_after_opening_paren_in_for", //$NON-NLS-1$
				(this.insert_space_after_opening_paren_in_for
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_after_opening_paren_in_if", //$NON-NLS-1$
				(this.insert_space_after_opening_paren_in_if
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_after_opening_paren_in_method_declaration", //$NON-NLS-1$
				(this.insert_space_after_opening_paren_in_method_declaration
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_after_opening_paren_in_method_invocation", //$NON-NLS-1$
				(this.insert_space_after_opening_paren_in_method_invocation
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_after_opening_paren_in_parenthesized_expression", //$NON-NLS-1$
				(this.insert_space_after_opening_paren_in_parenthesized_expression
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_after_opening_paren_in_switch", //$NON-NLS-1$
				(this.insert_space_after_opening_paren_in_switch
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_after_opening_paren_in_while", //$NON-NLS-1$
				(this.insert_space_after_opening_paren_in_while
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_after_opening_paren_in_with", //$NON-NLS-1$
				(this.insert_space_after_opening_paren_in_with
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_after_postfix_operator", //$NON-NLS-1$
				(this.insert_space_after_postfix_operator
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_after_prefix_operator", //$NON-NLS-1$
				(this.insert_space_after_prefix_operator
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_after_question_in_conditional", //$NON-NLS-1$
				(this.insert_space_after_question_in_conditional
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_after_semicolon_in_for", //$NON-NLS-1$
				(this.insert_space_after_semicolon_in_for
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_after_unary_operator", //$NON-NLS-1$
				(this.insert_space_after_unary_operator
					? INSERT
					: DO_NOT_INSERT));

		// The insert_space_before_* entries begin here, with the same encoding and key scheme as
		// the "after" family.
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_assignment_operator", //$NON-NLS-1$
				(this.insert_space_before_assignment_operator
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_binary_operator", //$NON-NLS-1$
				(this.insert_space_before_binary_operator
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_closing_brace_in_array_initializer", //$NON-NLS-1$
				(this.insert_space_before_closing_brace_in_array_initializer
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_closing_bracket_in_array_reference", //$NON-NLS-1$
				(this.insert_space_before_closing_bracket_in_array_reference
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_closing_paren_in_catch", //$NON-NLS-1$
				(this.insert_space_before_closing_paren_in_catch
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_closing_paren_in_constructor_declaration", //$NON-NLS-1$
				(this.insert_space_before_closing_paren_in_constructor_declaration
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_closing_paren_in_for", //$NON-NLS-1$
				(this.insert_space_before_closing_paren_in_for
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_closing_paren_in_if", //$NON-NLS-1$
				(this.insert_space_before_closing_paren_in_if
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_closing_paren_in_method_declaration", //$NON-NLS-1$
				(this.insert_space_before_closing_paren_in_method_declaration
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_closing_paren_in_method_invocation", //$NON-NLS-1$
				(this.insert_space_before_closing_paren_in_method_invocation
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_closing_paren_in_parenthesized_expression", //$NON-NLS-1$
				(this.insert_space_before_closing_paren_in_parenthesized_expression
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_closing_paren_in_switch", //$NON-NLS-1$
				(this.insert_space_before_closing_paren_in_switch
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_closing_paren_in_while", //$NON-NLS-1$
				(this.insert_space_before_closing_paren_in_while
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_closing_paren_in_with", //$NON-NLS-1$
				(this.insert_space_before_closing_paren_in_with
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_colon_in_case", //$NON-NLS-1$
				(this.insert_space_before_colon_in_case
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_colon_in_conditional", //$NON-NLS-1$
				(this.insert_space_before_colon_in_conditional
					? INSERT
					: DO_NOT_INSERT));
		map.put(
			"com.rallemex.js.formatter.insert_space_before_colon_in_default", //$NON-NLS-1$
			(this.insert_space_before_colon_in_default
				? INSERT
				: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_colon_in_field", //$NON-NLS-1$
				(this.insert_space_before_colon_in_field
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_colon_in_labeled_statement", //$NON-NLS-1$
				(this.insert_space_before_colon_in_labeled_statement
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_comma_in_allocation_expression", //$NON-NLS-1$
				(this.insert_space_before_comma_in_allocation_expression
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_comma_in_array_initializer", //$NON-NLS-1$
				(this.insert_space_before_comma_in_array_initializer
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_comma_in_constructor_declaration_parameters", //$NON-NLS-1$
				(this.insert_space_before_comma_in_constructor_declaration_parameters
					? INSERT
					: DO_NOT_INSERT));
		// As with the "after" variant, the key spells "explicitconstructorcall" without
		// underscores.
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_comma_in_explicitconstructorcall_arguments", //$NON-NLS-1$
				(this.insert_space_before_comma_in_explicit_constructor_call_arguments
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_comma_in_for_increments", //$NON-NLS-1$
				(this.insert_space_before_comma_in_for_increments
					? INSERT
					: DO_NOT_INSERT));
		map.put(
			"com.rallemex.js.formatter.insert_space_before_comma_in_for_inits", //$NON-NLS-1$
			(this.insert_space_before_comma_in_for_inits
				? INSERT
				: DO_NOT_INSERT));
		map.put(
			"com.rallemex.js.formatter.insert_space_before_comma_in_list_exp", //$NON-NLS-1$
			(this.insert_space_before_comma_in_list_exp
				? INSERT
				: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_comma_in_method_invocation_arguments", //$NON-NLS-1$
				(this.insert_space_before_comma_in_method_invocation_arguments
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_comma_in_method_declaration_parameters", //$NON-NLS-1$
				(this.insert_space_before_comma_in_method_declaration_parameters
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_comma_in_multiple_field_declarations", //$NON-NLS-1$
				(this.insert_space_before_comma_in_multiple_field_declarations
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_comma_in_multiple_local_declarations", //$NON-NLS-1$
				(this.insert_space_before_comma_in_multiple_local_declarations
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_comma_in_superinterfaces", //$NON-NLS-1$
				(this.insert_space_before_comma_in_superinterfaces
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_ellipsis", //$NON-NLS-1$
				(this.insert_space_before_ellipsis
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_opening_brace_in_array_initializer", //$NON-NLS-1$
				(this.insert_space_before_opening_brace_in_array_initializer
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_opening_brace_in_block", //$NON-NLS-1$
				(this.insert_space_before_opening_brace_in_block
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_opening_brace_in_constructor_declaration", //$NON-NLS-1$
				(this.insert_space_before_opening_brace_in_constructor_declaration
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_opening_brace_in_method_declaration", //$NON-NLS-1$
				(this.insert_space_before_opening_brace_in_method_declaration
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_opening_brace_in_object_initializer", //$NON-NLS-1$
				(this.insert_space_before_opening_brace_in_object_initializer
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_opening_brace_in_package", //$NON-NLS-1$
				(this.insert_space_before_opening_brace_in_package
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_opening_brace_in_type_declaration", //$NON-NLS-1$
				(this.insert_space_before_opening_brace_in_type_declaration
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_opening_bracket_in_array_reference", //$NON-NLS-1$
				(this.insert_space_before_opening_bracket_in_array_reference
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_opening_paren_in_catch", //$NON-NLS-1$
				(this.insert_space_before_opening_paren_in_catch
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_opening_paren_in_constructor_declaration", //$NON-NLS-1$
				(this.insert_space_before_opening_paren_in_constructor_declaration
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_opening_paren_in_for", //$NON-NLS-1$
				(this.insert_space_before_opening_paren_in_for
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_opening_paren_in_if", //$NON-NLS-1$
				(this.insert_space_before_opening_paren_in_if
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_opening_paren_in_method_invocation", //$NON-NLS-1$
				(this.insert_space_before_opening_paren_in_method_invocation
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_opening_paren_in_method_declaration", //$NON-NLS-1$
				(this.insert_space_before_opening_paren_in_method_declaration
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_opening_paren_in_anonymous_method_declaration", //$NON-NLS-1$
				(this.insert_space_before_opening_paren_in_anonymous_method_declaration
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_opening_paren_in_switch", //$NON-NLS-1$
				(this.insert_space_before_opening_paren_in_switch
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_opening_brace_in_switch", //$NON-NLS-1$
				(this.insert_space_before_opening_brace_in_switch
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_opening_paren_in_parenthesized_expression", //$NON-NLS-1$
				(this.insert_space_before_opening_paren_in_parenthesized_expression
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_opening_paren_in_while", //$NON-NLS-1$
				(this.insert_space_before_opening_paren_in_while
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_opening_paren_in_with", //$NON-NLS-1$
				(this.insert_space_before_opening_paren_in_with
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_parenthesized_expression_in_return", //$NON-NLS-1$
				(this.insert_space_before_parenthesized_expression_in_return
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_parenthesized_expression_in_throw", //$NON-NLS-1$
				(this.insert_space_before_parenthesized_expression_in_throw
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_postfix_operator", //$NON-NLS-1$
				(this.insert_space_before_postfix_operator
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_prefix_operator", //$NON-NLS-1$
				(this.insert_space_before_prefix_operator
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_question_in_conditional", //$NON-NLS-1$
				(this.insert_space_before_question_in_conditional
					? INSERT
					: DO_NOT_INSERT));
		map.put(
			"com.rallemex.js.formatter.insert_space_before_semicolon", //$NON-NLS-1$
			(this.insert_space_before_semicolon
				? INSERT
				: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_semicolon_in_for", //$NON-NLS-1$
				(this.insert_space_before_semicolon_in_for
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_before_unary_operator", //$NON-NLS-1$
				(this.insert_space_before_unary_operator
					? INSERT
					: DO_NOT_INSERT));
		// The insert_space_between_empty_* entries close the insert family; all five use the
		// INSERT encoding.
		map
			.put(
				"com.rallemex.js.formatter.insert_space_between_empty_braces_in_array_initializer", //$NON-NLS-1$
				(this.insert_space_between_empty_braces_in_array_initializer
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_between_empty_braces_in_object_initializer", //$NON-NLS-1$
				(this.insert_space_between_empty_braces_in_object_initializer
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_between_empty_parens_in_constructor_declaration", //$NON-NLS-1$
				(this.insert_space_between_empty_parens_in_constructor_declaration
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_between_empty_parens_in_method_declaration", //$NON-NLS-1$
				(this.insert_space_between_empty_parens_in_method_declaration
					? INSERT
					: DO_NOT_INSERT));
		map
			.put(
				"com.rallemex.js.formatter.insert_space_between_empty_parens_in_method_invocation", //$NON-NLS-1$
				(this.insert_space_between_empty_parens_in_method_invocation
					? INSERT
					: DO_NOT_INSERT));

		// The remaining boolean options go back to the "true"/"false" encoding.
		map.put("com.rallemex.js.formatter.compact_else_if", (this.compact_else_if ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$
		// The key says "format_guardian_clause_on_one_line" while the field is
		// keep_guardian_clause_on_one_line; set reads the same key.
		map.put(
			"com.rallemex.js.formatter.format_guardian_clause_on_one_line", //$NON-NLS-1$
			(this.keep_guardian_clause_on_one_line ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$
		map.put(
			"com.rallemex.js.formatter.keep_else_statement_on_same_line", //$NON-NLS-1$
			(this.keep_else_statement_on_same_line ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$
		map.put(
			"com.rallemex.js.formatter.keep_empty_array_initializer_on_one_line", //$NON-NLS-1$
			(this.keep_empty_array_initializer_on_one_line ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$
		map.put(
			"com.rallemex.js.formatter.keep_empty_object_initializer_on_one_line", //$NON-NLS-1$
			(this.keep_empty_object_initializer_on_one_line ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$
		// The key text "keep_imple_if_on_one_line" is the one set reads for
		// keep_simple_if_on_one_line, so the value round-trips as written.
		map.put(
			"com.rallemex.js.formatter.keep_imple_if_on_one_line", //$NON-NLS-1$
			(this.keep_simple_if_on_one_line ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$
		map.put(
			"com.rallemex.js.formatter.keep_then_statement_on_same_line", //$NON-NLS-1$
			(this.keep_then_statement_on_same_line ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$
		map.put(
			"com.rallemex.js.formatter.never_indent_block_comments_on_first_column", //$NON-NLS-1$
			(this.never_indent_block_comments_on_first_column ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$
		map.put(
			"com.rallemex.js.formatter.never_indent_line_comments_on_first_column", //$NON-NLS-1$
			(this.never_indent_line_comments_on_first_column ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$
		map
			.put(
				"com.rallemex.js.formatter.number_of_empty_lines_to_preserve", Integer.toString(this.number_of_empty_lines_to_preserve)); //$NON-NLS-1$
		map.put(
			"com.rallemex.js.formatter.put_empty_statement_on_new_line", (this.put_empty_statement_on_new_line ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$

		// page_width is stored under "lineSplit".
		map.put("com.rallemex.js.formatter.lineSplit", Integer.toString(this.page_width)); //$NON-NLS-1$
		// Translates the tab_char code into a word. For tab_char 2 the entry is "space"; for a
		// value outside 1, 2 and 4, such as 3, no case matches and the map gets no tabulation.char
		// key, so set leaves tab_char at whatever it held before.
		switch (this.tab_char) {
			case TAB:
				map.put("com.rallemex.js.formatter.tabulation.char", "tab"); //$NON-NLS-1$ //$NON-NLS-2$
				break;
			case SPACE:
				map.put("com.rallemex.js.formatter.tabulation.char", "space"); //$NON-NLS-1$ //$NON-NLS-2$
				break;
			case MIXED:
				map.put("com.rallemex.js.formatter.tabulation.char", "mixed"); //$NON-NLS-1$ //$NON-NLS-2$
				break;
		}
		// tab_size is stored under "tabulation.size".
		map.put("com.rallemex.js.formatter.tabulation.size", Integer.toString(this.tab_size)); //$NON-NLS-1$

		map
			.put(
				"com.rallemex.js.formatter.use_tabs_only_for_leading_indentations", (this.use_tabs_only_for_leading_indentations ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$
		map
			.put(
				"com.rallemex.js.formatter.wrap_before_binary_operator", (this.wrap_before_binary_operator ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$
		map
			.put(
				"com.rallemex.js.formatter.remove_trailing_comma", (this.remove_trailing_comma ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$

		// The map holds no entry for filling_space, initial_indentation_level, line_separator or
		// the older "comment.clear_blank_lines" key, so those never pass through it.
		return map;
	}

	// Overlays the values found in settings onto the current fields. A key that is absent, or
	// mapped to null, leaves its field untouched, so on an object that already holds custom values
	// only the named options change. Unknown keys are ignored, and settings must not be null. Ints
	// are decoded with Integer.parseInt and a per-field fallback, brace positions by cast with an
	// "end_of_line" fallback, and booleans by exact text comparison.
	public void set(Map settings) {
		// A single Object variable is reused for every lookup because values may be of any type;
		// each branch checks or casts it before use.
		Object settingValue = settings.get("com.rallemex.js.formatter.alignment_for_arguments_in_allocation_expression"); //$NON-NLS-1$

		// Only a non-null value changes the field; an absent key and a key mapped to null are
		// treated alike.
		if (settingValue != null) {
			try {
				// The cast and the parse both sit inside the try. For example "32" gives 32, while
				// "abc", " 32" with a leading space, "3000000000" which overflows an int, or an
				// Integer object instead of a String all go to the catch.
				this.alignment_for_arguments_in_allocation_expression = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				// On a bad value the fallback replaces the field even if it held a custom value
				// before; for instance a field holding 48 becomes 16 when the map carries "x" for
				// its key.
				this.alignment_for_arguments_in_allocation_expression = 16;
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.alignment_for_arguments_in_enum_constant"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.alignment_for_arguments_in_enum_constant = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				this.alignment_for_arguments_in_enum_constant = 16;
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.alignment_for_arguments_in_explicit_constructor_call"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.alignment_for_arguments_in_explicit_constructor_call = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				this.alignment_for_arguments_in_explicit_constructor_call = 16;
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.alignment_for_arguments_in_method_invocation"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.alignment_for_arguments_in_method_invocation = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				this.alignment_for_arguments_in_method_invocation = 16;
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.alignment_for_arguments_in_qualified_allocation_expression"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.alignment_for_arguments_in_qualified_allocation_expression = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				this.alignment_for_arguments_in_qualified_allocation_expression = 16;
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.alignment_for_assignment"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.alignment_for_assignment = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				this.alignment_for_assignment = 48;
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.alignment_for_binary_expression"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.alignment_for_binary_expression = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				this.alignment_for_binary_expression = 16;
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.alignment_for_compact_if"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.alignment_for_compact_if = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				// The fallback here is 52 rather than the 16 used for most alignment keys,
				// matching this field's default.
				this.alignment_for_compact_if = 52;
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.alignment_for_conditional_expression"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.alignment_for_conditional_expression = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				this.alignment_for_conditional_expression = 48;
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.alignment_for_enum_constants"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.alignment_for_enum_constants = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				// For the enum constants alignment the fallback is 0, matching the value
				// setDefaultSettings gives this field.
				this.alignment_for_enum_constants = 0;
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.alignment_for_expressions_in_array_initializer"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.alignment_for_expressions_in_array_initializer = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				this.alignment_for_expressions_in_array_initializer = 16;
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.alignment_for_multiple_fields"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.alignment_for_multiple_fields = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				this.alignment_for_multiple_fields = 16;
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.alignment_for_parameters_in_constructor_declaration"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.alignment_for_parameters_in_constructor_declaration = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				this.alignment_for_parameters_in_constructor_declaration = 16;
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.alignment_for_parameters_in_method_declaration"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.alignment_for_parameters_in_method_declaration = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				this.alignment_for_parameters_in_method_declaration = 16;
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.alignment_for_selector_in_method_invocation"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.alignment_for_selector_in_method_invocation = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				this.alignment_for_selector_in_method_invocation = 16;
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.alignment_for_superclass_in_type_declaration"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.alignment_for_superclass_in_type_declaration = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				// This and the next two superclass or superinterface alignments fall back to 64,
				// their default value.
				this.alignment_for_superclass_in_type_declaration = 64;
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.alignment_for_superinterfaces_in_enum_declaration"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.alignment_for_superinterfaces_in_enum_declaration = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				this.alignment_for_superinterfaces_in_enum_declaration = 64;
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.alignment_for_superinterfaces_in_type_declaration"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.alignment_for_superinterfaces_in_type_declaration = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				this.alignment_for_superinterfaces_in_type_declaration = 64;
			}
		}

		// Booleans of this family become true only for the exact String "true"; a Boolean.TRUE
		// object, "TRUE" or "yes" all set the field to false, since equals on a String never
		// matches another type.
		settingValue = settings.get("com.rallemex.js.formatter.align_type_members_on_columns"); //$NON-NLS-1$
		if (settingValue != null) {
			this.align_type_members_on_columns = "true".equals(settingValue); //$NON-NLS-1$
		}

		// The plural key "align_field_literals_on_columns" is the one getMap writes, so the round
		// trip works despite the field being named in the singular.
		settingValue = settings.get("com.rallemex.js.formatter.align_field_literals_on_columns"); //$NON-NLS-1$
		if (settingValue != null) {
			this.align_field_literal_on_columns = "true".equals(settingValue); //$NON-NLS-1$
		}

		settingValue = settings.get("com.rallemex.js.formatter.brace_position_for_annotation_type_declaration"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				// The cast is the only check: any String, for example "foo", is stored as given,
				// and only a value of another type reaches the "end_of_line" fallback below.
				this.brace_position_for_annotation_type_declaration = (String) settingValue;
			} catch (ClassCastException ex) {
				this.brace_position_for_annotation_type_declaration = "end_of_line"; //$NON-NLS-1$
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.brace_position_for_anonymous_type_declaration"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.brace_position_for_anonymous_type_declaration = (String) settingValue;
			} catch (ClassCastException ex) {
				this.brace_position_for_anonymous_type_declaration = "end_of_line"; //$NON-NLS-1$
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.brace_position_for_array_initializer"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.brace_position_for_array_initializer = (String) settingValue;
			} catch (ClassCastException ex) {
				this.brace_position_for_array_initializer = "end_of_line"; //$NON-NLS-1$
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.brace_position_for_block"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.brace_position_for_block = (String) settingValue;
			} catch (ClassCastException ex) {
				this.brace_position_for_block = "end_of_line"; //$NON-NLS-1$
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.brace_position_for_block_in_case"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.brace_position_for_block_in_case = (String) settingValue;
			} catch (ClassCastException ex) {
				this.brace_position_for_block_in_case = "end_of_line"; //$NON-NLS-1$
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.brace_position_for_constructor_declaration"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.brace_position_for_constructor_declaration = (String) settingValue;
			} catch (ClassCastException ex) {
				this.brace_position_for_constructor_declaration = "end_of_line"; //$NON-NLS-1$
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.brace_position_for_enum_constant"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.brace_position_for_enum_constant = (String) settingValue;
			} catch (ClassCastException ex) {
				this.brace_position_for_enum_constant = "end_of_line"; //$NON-NLS-1$
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.brace_position_for_enum_declaration"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.brace_position_for_enum_declaration = (String) settingValue;
			} catch (ClassCastException ex) {
				this.brace_position_for_enum_declaration = "end_of_line"; //$NON-NLS-1$
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.brace_position_for_method_declaration"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.brace_position_for_method_declaration = (String) settingValue;
			} catch (ClassCastException ex) {
				this.brace_position_for_method_declaration = "end_of_line"; //$NON-NLS-1$
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.brace_position_for_object_initializer"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.brace_position_for_object_initializer = (String) settingValue;
			} catch (ClassCastException ex) {
				this.brace_position_for_object_initializer = "end_of_line"; //$NON-NLS-1$
			}
		}

		// The switch brace position is read before the package one here, the reverse of getMap's
		// order; each key is independent, so this has no effect.
		settingValue = settings.get("com.rallemex.js.formatter.brace_position_for_switch"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.brace_position_for_switch = (String) settingValue;
			} catch (ClassCastException ex) {
				this.brace_position_for_switch = "end_of_line"; //$NON-NLS-1$
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.brace_position_for_package"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.brace_position_for_package = (String) settingValue;
			} catch (ClassCastException ex) {
				this.brace_position_for_package = "end_of_line"; //$NON-NLS-1$
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.brace_position_for_type_declaration"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.brace_position_for_type_declaration = (String) settingValue;
			} catch (ClassCastException ex) {
				this.brace_position_for_type_declaration = "end_of_line"; //$NON-NLS-1$
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.continuation_indentation"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				// continuation_indentation falls back to 2 on an unreadable value, the same as its
				// default.
				this.continuation_indentation = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				this.continuation_indentation = 2;
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.continuation_indentation_for_array_initializer"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.continuation_indentation_for_array_initializer = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				this.continuation_indentation_for_array_initializer = 2;
			}
		}

		// The blank_lines_* reads all follow the parse-or-fallback pattern; their fallbacks equal
		// their defaults, 0 except for the import groups count.
		settingValue = settings.get("com.rallemex.js.formatter.blank_lines_after_imports"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.blank_lines_after_imports = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				this.blank_lines_after_imports = 0;
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.blank_lines_after_package"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.blank_lines_after_package = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				this.blank_lines_after_package = 0;
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.blank_lines_before_field"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.blank_lines_before_field = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				this.blank_lines_before_field = 0;
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.blank_lines_before_first_class_body_declaration"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.blank_lines_before_first_class_body_declaration = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				this.blank_lines_before_first_class_body_declaration = 0;
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.blank_lines_before_imports"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.blank_lines_before_imports = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				this.blank_lines_before_imports = 0;
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.blank_lines_before_member_type"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.blank_lines_before_member_type = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				this.blank_lines_before_member_type = 0;
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.blank_lines_before_method"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.blank_lines_before_method = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				this.blank_lines_before_method = 0;
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.blank_lines_before_new_chunk"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.blank_lines_before_new_chunk = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				this.blank_lines_before_new_chunk = 0;
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.blank_lines_before_package"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.blank_lines_before_package = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				this.blank_lines_before_package = 0;
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.blank_lines_between_import_groups"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.blank_lines_between_import_groups = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				// Import groups fall back to 1, the one blank_lines_* field whose default is not
				// 0.
				this.blank_lines_between_import_groups = 1;
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.blank_lines_between_type_declarations"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.blank_lines_between_type_declarations = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				this.blank_lines_between_type_declarations = 0;
			}
		}

		// The lookup uses the "number_of_" prefixed key that getMap writes for
		// blank_lines_at_beginning_of_method_body.
		settingValue = settings.get("com.rallemex.js.formatter.number_of_blank_lines_at_beginning_of_method_body"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.blank_lines_at_beginning_of_method_body = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				this.blank_lines_at_beginning_of_method_body = 0;
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.blank_lines_after_break"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.blank_lines_after_break = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				this.blank_lines_after_break = 0;
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.blank_lines_after_fall_through"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.blank_lines_after_fall_through = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				this.blank_lines_after_fall_through = 0;
			}
		}

		// handling deprecated formatter options
		setDeprecatedOptions(settings);

		// These comment flags are read after setDeprecatedOptions has handled the
		// clear_blank_lines pair; none of them is touched there, so the order of the two steps
		// does not change their values.
		settingValue = settings.get("com.rallemex.js.formatter.comment.format_javadoc_comments"); //$NON-NLS-1$
		if (settingValue != null) {
			this.comment_format_javadoc_comment = "true".equals(settingValue); //$NON-NLS-1$
		}

		settingValue = settings.get("com.rallemex.js.formatter.comment.format_block_comments"); //$NON-NLS-1$
		if (settingValue != null) {
			this.comment_format_block_comment = "true".equals(settingValue); //$NON-NLS-1$
		}

		settingValue = settings.get("com.rallemex.js.formatter.comment.format_line_comments"); //$NON-NLS-1$
		if (settingValue != null) {
			this.comment_format_line_comment = "true".equals(settingValue); //$NON-NLS-1$
		}

		settingValue = settings.get("com.rallemex.js.formatter.comment.format_header"); //$NON-NLS-1$
		if (settingValue != null) {
			this.comment_format_header = "true".equals(settingValue); //$NON-NLS-1$
		}

		settingValue = settings.get("com.rallemex.js.formatter.comment.format_html"); //$NON-NLS-1$
		if (settingValue != null) {
			this.comment_format_html = "true".equals(settingValue); //$NON-NLS-1$
		}

		settingValue = settings.get("com.rallemex.js.formatter.comment.format_source_code"); //$NON-NLS-1$
		if (settingValue != null) {
			this.comment_format_source = "true".equals(settingValue); //$NON-NLS-1$
		}

		settingValue = settings.get("com.rallemex.js.formatter.comment.format_example"); //$NON-NLS-1$
		if (settingValue != null) {
			this.comment_format_example = "true".equals(settingValue); //$NON-NLS-1$
		}

		settingValue = settings.get("com.rallemex.js.formatter.comment.indent_parameter_description"); //$NON-NLS-1$
		if (settingValue != null) {
			this.comment_indent_parameter_description = "true".equals(settingValue); //$NON-NLS-1$
		}

		settingValue = settings.get("com.rallemex.js.formatter.comment.indent_root_tags"); //$NON-NLS-1$
		if (settingValue != null) {
			this.comment_indent_root_tags = "true".equals(settingValue); //$NON-NLS-1$
		}

		// This comment flag compares with INSERT rather than "true", matching how getMap writes
		// it; a map carrying "true" here therefore turns it off.
		settingValue = settings.get("com.rallemex.js.formatter.comment.insert_new_line_before_root_tags"); //$NON-NLS-1$
		if (settingValue != null) {
			this.comment_insert_empty_line_before_root_tags = INSERT.equals(settingValue);
		}

		// Same INSERT comparison as the previous comment flag, under the key
		// "comment.insert_new_line_for_parameter".
		settingValue = settings.get("com.rallemex.js.formatter.comment.insert_new_line_for_parameter"); //$NON-NLS-1$
		if (settingValue != null) {
			this.comment_insert_new_line_for_parameter = INSERT.equals(settingValue);
		}

		// comment_line_length falls back to 80, the same as its default.
		settingValue = settings.get("com.rallemex.js.formatter.comment.line_length"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.comment_line_length = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				this.comment_line_length = 80;
			}
		}

		// The indent_* flags follow the "true"/"false" rule: only the exact String "true" turns
		// one on.
		settingValue = settings.get("com.rallemex.js.formatter.indent_statements_compare_to_block"); //$NON-NLS-1$
		if (settingValue != null) {
			this.indent_statements_compare_to_block = "true".equals(settingValue); //$NON-NLS-1$
		}

		settingValue = settings.get("com.rallemex.js.formatter.indent_statements_compare_to_body"); //$NON-NLS-1$
		if (settingValue != null) {
			this.indent_statements_compare_to_body = "true".equals(settingValue); //$NON-NLS-1$
		}

		settingValue = settings.get("com.rallemex.js.formatter.indent_statements_compare_to_object"); //$NON-NLS-1$
		if (settingValue != null) {
			this.indent_statements_compare_to_object = "true".equals(settingValue); //$NON-NLS-1$
		}

		settingValue = settings.get("com.rallemex.js.formatter.indent_statements_compare_to_package"); //$NON-NLS-1$
		if (settingValue != null) {
			this.indent_statements_compare_to_package = "true".equals(settingValue); //$NON-NLS-1$
		}

		settingValue = settings.get("com.rallemex.js.formatter.indent_body_declarations_compare_to_type_header"); //$NON-NLS-1$
		if (settingValue != null) {
			this.indent_body_declarations_compare_to_type_header = "true".equals(settingValue); //$NON-NLS-1$
		}

		settingValue = settings.get("com.rallemex.js.formatter.indent_breaks_compare_to_cases"); //$NON-NLS-1$
		if (settingValue != null) {
			this.indent_breaks_compare_to_cases = "true".equals(settingValue); //$NON-NLS-1$
		}

		settingValue = settings.get("com.rallemex.js.formatter.indent_empty_lines"); //$NON-NLS-1$
		if (settingValue != null) {
			this.indent_empty_lines = "true".equals(settingValue); //$NON-NLS-1$
		}

		settingValue = settings.get("com.rallemex.js.formatter.indent_switchstatements_compare_to_cases"); //$NON-NLS-1$
		if (settingValue != null) {
			this.indent_switchstatements_compare_to_cases = "true".equals(settingValue); //$NON-NLS-1$
		}

		settingValue = settings.get("com.rallemex.js.formatter.indent_switchstatements_compare_to_switch"); //$NON-NLS-1$
		if (settingValue != null) {
			this.indent_switchstatements_compare_to_switch = "true".equals(settingValue); //$NON-NLS-1$
		}

		// indentation_size is read from the dotted key "indentation.size" and falls back to 4 when
		// the value does not parse.
		settingValue = settings.get("com.rallemex.js.formatter.indentation.size"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.indentation_size = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				this.indentation_size = 4;
			}
		}

		// From here to the end of the insert family, a flag is true only when its value equals
		// INSERT; "do not insert", "true" or any other value turns it off.
		settingValue = settings.get("com.rallemex.js.formatter.insert_new_line_after_annotation"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_new_line_after_annotation = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_new_line_after_opening_brace_in_array_initializer"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_new_line_after_opening_brace_in_array_initializer = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_new_line_at_end_of_file_if_missing"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_new_line_at_end_of_file_if_missing = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_new_line_before_catch_in_try_statement"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_new_line_before_catch_in_try_statement = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_new_line_before_closing_brace_in_array_initializer"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_new_line_before_closing_brace_in_array_initializer = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_new_line_before_else_in_if_statement"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_new_line_before_else_in_if_statement = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_new_line_before_finally_in_try_statement"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_new_line_before_finally_in_try_statement = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_new_line_before_variable_binding"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_new_line_before_variable_binding = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_new_line_before_while_in_do_statement"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_new_line_before_while_in_do_statement = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_new_line_in_empty_anonymous_type_declaration"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_new_line_in_empty_anonymous_type_declaration = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_new_line_in_empty_block"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_new_line_in_empty_block = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_new_line_before_closing_parenthesis"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_new_line_before_closing_parenthesis = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_new_line_in_empty_annotation_declaration"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_new_line_in_empty_annotation_declaration = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_new_line_in_empty_enum_constant"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_new_line_in_empty_enum_constant = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_new_line_in_empty_enum_declaration"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_new_line_in_empty_enum_declaration = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_new_line_in_empty_method_body"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_new_line_in_empty_method_body = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_new_line_in_empty_package"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_new_line_in_empty_package = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_new_line_in_empty_type_declaration"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_new_line_in_empty_type_declaration = INSERT.equals(settingValue);
		}

		// The insert_space_after_* keys start here, each the common prefix plus the field name.
		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_assignment_operator"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_assignment_operator = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_binary_operator"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_binary_operator = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_closing_brace_in_block"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_closing_brace_in_block = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_colon_in_case"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_colon_in_case = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_colon_in_conditional"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_colon_in_conditional = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_colon_in_field"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_colon_in_field = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_colon_in_labeled_statement"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_colon_in_labeled_statement = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_comma_in_allocation_expression"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_comma_in_allocation_expression = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_comma_in_array_initializer"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_comma_in_array_initializer = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_comma_in_constructor_declaration_parameters"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_comma_in_constructor_declaration_parameters = INSERT.equals(settingValue);
		}

		// Read from the "explicitconstructorcall" spelling that getMap writes.
		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_comma_in_explicitconstructorcall_arguments"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_comma_in_explicit_constructor_call_arguments = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_comma_in_for_increments"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_comma_in_for_increments = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_comma_in_for_inits"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_comma_in_for_inits = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_comma_in_list_exp"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_comma_in_list_exp = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_comma_in_method_invocation_arguments"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_comma_in_method_invocation_arguments = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_comma_in_method_declaration_parameters"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_comma_in_method_declaration_parameters = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_comma_in_multiple_field_declarations"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_comma_in_multiple_field_declarations = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_comma_in_multiple_local_declarations"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_comma_in_multiple_local_declarations = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_comma_in_superinterfaces"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_comma_in_superinterfaces = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_ellipsis"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_ellipsis = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_opening_bracket_in_array_reference"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_opening_bracket_in_array_reference = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_opening_brace_in_array_initializer"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_opening_brace_in_array_initializer = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_opening_paren_in_catch"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_opening_paren_in_catch = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_opening_paren_in_constructor_declaration"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_opening_paren_in_constructor_declaration = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_opening_paren_in_for"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_opening_paren_in_for = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_opening_paren_in_if"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_opening_paren_in_if = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_opening_paren_in_method_declaration"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_opening_paren_in_method_declaration = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_opening_paren_in_method_invocation"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_opening_paren_in_method_invocation = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_opening_paren_in_parenthesized_expression"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_opening_paren_in_parenthesized_expression = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_opening_paren_in_switch"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_opening_paren_in_switch = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_opening_paren_in_while"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_opening_paren_in_while = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_opening_paren_in_with"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_opening_paren_in_with = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_postfix_operator"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_postfix_operator = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_prefix_operator"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_prefix_operator = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_question_in_conditional"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_question_in_conditional = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_semicolon_in_for"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_semicolon_in_for = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_after_unary_operator"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_after_unary_operator = INSERT.equals(settingValue);
		}

		// The insert_space_before_* keys start here and use the same INSERT comparison.
		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_assignment_operator"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_assignment_operator = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_binary_operator"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_binary_operator = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_closing_brace_in_array_initializer"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_closing_brace_in_array_initializer = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_closing_bracket_in_array_reference"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_closing_bracket_in_array_reference = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_closing_paren_in_catch"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_closing_paren_in_catch = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_closing_paren_in_constructor_declaration"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_closing_paren_in_constructor_declaration = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_closing_paren_in_for"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_closing_paren_in_for = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_closing_paren_in_if"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_closing_paren_in_if = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_closing_paren_in_method_declaration"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_closing_paren_in_method_declaration = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_closing_paren_in_method_invocation"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_closing_paren_in_method_invocation = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_closing_paren_in_parenthesized_expression"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_closing_paren_in_parenthesized_expression = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_closing_paren_in_switch"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_closing_paren_in_switch = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_closing_paren_in_while"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_closing_paren_in_while = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_closing_paren_in_with"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_closing_paren_in_with = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_colon_in_case"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_colon_in_case = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_colon_in_conditional"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_colon_in_conditional = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_colon_in_default"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_colon_in_default = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_colon_in_field"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_colon_in_field = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_colon_in_labeled_statement"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_colon_in_labeled_statement = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_comma_in_allocation_expression"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_comma_in_allocation_expression = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_comma_in_array_initializer"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_comma_in_array_initializer = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_comma_in_constructor_declaration_parameters"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_comma_in_constructor_declaration_parameters = INSERT.equals(settingValue);
		}

		// Read from the "explicitconstructorcall" spelling, as for the "after" variant.
		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_comma_in_explicitconstructorcall_arguments"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_comma_in_explicit_constructor_call_arguments = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_comma_in_for_increments"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_comma_in_for_increments = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_comma_in_for_inits"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_comma_in_for_inits = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_comma_in_list_exp"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_comma_in_list_exp = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_comma_in_method_invocation_arguments"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_comma_in_method_invocation_arguments = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_comma_in_method_declaration_parameters"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_comma_in_method_declaration_parameters = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_comma_in_multiple_field_declarations"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_comma_in_multiple_field_declarations = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_comma_in_multiple_local_declarations"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_comma_in_multiple_local_declarations = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_comma_in_superinterfaces"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_comma_in_superinterfaces = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_ellipsis"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_ellipsis = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_opening_brace_in_array_initializer"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_opening_brace_in_array_initializer = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_opening_brace_in_block"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_opening_brace_in_block = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_opening_brace_in_constructor_declaration"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_opening_brace_in_constructor_declaration = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_opening_brace_in_method_declaration"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_opening_brace_in_method_declaration = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_opening_brace_in_object_initializer"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_opening_brace_in_object_initializer = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_opening_brace_in_package"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_opening_brace_in_package = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_opening_brace_in_type_declaration"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_opening_brace_in_type_declaration = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_opening_bracket_in_array_reference"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_opening_bracket_in_array_reference = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_opening_paren_in_catch"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_opening_paren_in_catch = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_opening_paren_in_constructor_declaration"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_opening_paren_in_constructor_declaration = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_opening_paren_in_for"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_opening_paren_in_for = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_opening_paren_in_if"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_opening_paren_in_if = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_opening_paren_in_method_invocation"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_opening_paren_in_method_invocation = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_opening_paren_in_method_declaration"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_opening_paren_in_method_declaration = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_opening_paren_in_anonymous_method_declaration"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_opening_paren_in_anonymous_method_declaration = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_opening_paren_in_switch"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_opening_paren_in_switch = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_opening_brace_in_switch"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_opening_brace_in_switch = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_opening_paren_in_parenthesized_expression"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_opening_paren_in_parenthesized_expression = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_opening_paren_in_while"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_opening_paren_in_while = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_opening_paren_in_with"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_opening_paren_in_with = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_parenthesized_expression_in_return"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_parenthesized_expression_in_return = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_parenthesized_expression_in_throw"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_parenthesized_expression_in_throw = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_postfix_operator"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_postfix_operator = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_prefix_operator"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_prefix_operator = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_question_in_conditional"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_question_in_conditional = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_semicolon"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_semicolon = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_semicolon_in_for"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_semicolon_in_for = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_before_unary_operator"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_before_unary_operator = INSERT.equals(settingValue);
		}

		// The last five insert-family flags, for empty braces and empty parens, are read the same
		// way.
		settingValue = settings.get("com.rallemex.js.formatter.insert_space_between_empty_braces_in_array_initializer"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_between_empty_braces_in_array_initializer = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_between_empty_braces_in_object_initializer"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_between_empty_braces_in_object_initializer = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_between_empty_parens_in_constructor_declaration"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_between_empty_parens_in_constructor_declaration = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_between_empty_parens_in_method_declaration"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_between_empty_parens_in_method_declaration = INSERT.equals(settingValue);
		}

		settingValue = settings.get("com.rallemex.js.formatter.insert_space_between_empty_parens_in_method_invocation"); //$NON-NLS-1$
		if (settingValue != null) {
			this.insert_space_between_empty_parens_in_method_invocation = INSERT.equals(settingValue);
		}

		// The remaining booleans go back to the "true"/"false" rule.
		settingValue = settings.get("com.rallemex.js.formatter.compact_else_if"); //$NON-NLS-1$
		if (settingValue != null) {
			this.compact_else_if = "true".equals(settingValue); //$NON-NLS-1$
		}

		// keep_guardian_clause_on_one_line is read from the "format_guardian_clause_on_one_line"
		// key that getMap writes.
		settingValue = settings.get("com.rallemex.js.formatter.format_guardian_clause_on_one_line"); //$NON-NLS-1$
		if (settingValue != null) {
			this.keep_guardian_clause_on_one_line = "true".equals(settingValue); //$NON-NLS-1$
		}

		settingValue = settings.get("com.rallemex.js.formatter.keep_else_statement_on_same_line"); //$NON-NLS-1$
		if (settingValue != null) {
			this.keep_else_statement_on_same_line = "true".equals(settingValue); //$NON-NLS-1$
		}

		settingValue = settings.get("com.rallemex.js.formatter.keep_empty_array_initializer_on_one_line"); //$NON-NLS-1$
		if (settingValue != null) {
			this.keep_empty_array_initializer_on_one_line = "true".equals(settingValue); //$NON-NLS-1$
		}

		settingValue = settings.get("com.rallemex.js.formatter.keep_empty_object_initializer_on_one_line"); //$NON-NLS-1$
		if (settingValue != null) {
			this.keep_empty_object_initializer_on_one_line = "true".equals(settingValue); //$NON-NLS-1$
		}

		// keep_simple_if_on_one_line is read from "keep_imple_if_on_one_line", the same key text
		// getMap writes, which is what lets the value round-trip.
		settingValue = settings.get("com.rallemex.js.formatter.keep_imple_if_on_one_line"); //$NON-NLS-1$
		if (settingValue != null) {
			this.keep_simple_if_on_one_line = "true".equals(settingValue); //$NON-NLS-1$
		}

		settingValue = settings.get("com.rallemex.js.formatter.keep_then_statement_on_same_line"); //$NON-NLS-1$
		if (settingValue != null) {
			this.keep_then_statement_on_same_line = "true".equals(settingValue); //$NON-NLS-1$
		}

		settingValue = settings.get("com.rallemex.js.formatter.never_indent_block_comments_on_first_column"); //$NON-NLS-1$
		if (settingValue != null) {
			this.never_indent_block_comments_on_first_column = "true".equals(settingValue); //$NON-NLS-1$
		}

		settingValue = settings.get("com.rallemex.js.formatter.never_indent_line_comments_on_first_column"); //$NON-NLS-1$
		if (settingValue != null) {
			this.never_indent_line_comments_on_first_column = "true".equals(settingValue); //$NON-NLS-1$
		}

		// Parsed like the other counts; a value such as "2" preserves the count 2, and an
		// unreadable value sets 0.
		settingValue = settings.get("com.rallemex.js.formatter.number_of_empty_lines_to_preserve"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.number_of_empty_lines_to_preserve = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				this.number_of_empty_lines_to_preserve = 0;
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.put_empty_statement_on_new_line"); //$NON-NLS-1$
		if (settingValue != null) {
			this.put_empty_statement_on_new_line = "true".equals(settingValue); //$NON-NLS-1$
		}

		// tab_size is read from "tabulation.size" and falls back to 4.
		settingValue = settings.get("com.rallemex.js.formatter.tabulation.size"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.tab_size = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				this.tab_size = 4;
			}
		}

		settingValue = settings.get("com.rallemex.js.formatter.use_tabs_only_for_leading_indentations"); //$NON-NLS-1$
		if (settingValue != null) {
			this.use_tabs_only_for_leading_indentations = "true".equals(settingValue); //$NON-NLS-1$
		}

		// page_width is read from "lineSplit" and falls back to 80 when the value cannot be
		// parsed.
		settingValue = settings.get("com.rallemex.js.formatter.lineSplit"); //$NON-NLS-1$
		if (settingValue != null) {
			try {
				this.page_width = Integer.parseInt((String) settingValue);
			} catch (NumberFormatException | ClassCastException ex) {
				this.page_width = 80;
			}
		}

		// Maps the word to a code: "tab" gives TAB (1), "space" gives SPACE (2), and anything
		// else, including "mixed", "Tab" or a non-String value, gives MIXED (4). Unlike the int
		// options there is no fallback path, so an unexpected value still changes the field.
		settingValue = settings.get("com.rallemex.js.formatter.tabulation.char"); //$NON-NLS-1$
		if (settingValue != null) {
			if ("tab".equals(settingValue)) { //$NON-NLS-1$
				this.tab_char = TAB;
			} else {
				if ("space".equals(settingValue)) { //$NON-NLS-1$
					this.tab_char = SPACE;
				} else {
					this.tab_char = MIXED;
				}
			}
		}

		// wrap_before_binary_operator and remove_trailing_comma are the last options read; both
		// use the "true"/"false" rule.
		settingValue = settings.get("com.rallemex.js.formatter.wrap_before_binary_operator"); //$NON-NLS-1$
		if (settingValue != null) {
			this.wrap_before_binary_operator = "true".equals(settingValue); //$NON-NLS-1$
		}

		settingValue = settings.get("com.rallemex.js.formatter.remove_trailing_comma"); //$NON-NLS-1$
		if (settingValue != null) {
			this.remove_trailing_comma = "true".equals(settingValue); //$NON-NLS-1$
		}
	}

	// Decides the two clear_blank_lines flags. When the older combined key is present it sets both
	// and the two separate keys are not consulted, so a map holding "comment.clear_blank_lines" as
	// "false" and "comment.clear_blank_lines_in_javadoc_comment" as "true" leaves the javadoc flag
	// false.
	private void setDeprecatedOptions(Map settings) {
		Object settingValue;
		// The older key is checked first, which gives it precedence whenever both forms appear in
		// the same map.
		settingValue = settings.get("com.rallemex.js.formatter.comment.clear_blank_lines"); //$NON-NLS-1$
		if (settingValue != null) {
			// Both flags take the same decoded value from the one older key; for example "true"
			// turns on clearing for javadoc and block comments alike.
			this.comment_clear_blank_lines_in_javadoc_comment = "true".equals(settingValue); //$NON-NLS-1$
			this.comment_clear_blank_lines_in_block_comment = "true".equals(settingValue); //$NON-NLS-1$
		} else { // fall through to new options
			// Only reached without the older key; each newer key then updates its own flag
			// independently, and a missing key leaves that flag as it was.
			settingValue = settings.get("com.rallemex.js.formatter.comment.clear_blank_lines_in_javadoc_comment"); //$NON-NLS-1$
			if (settingValue != null) {
				this.comment_clear_blank_lines_in_javadoc_comment = "true".equals(settingValue); //$NON-NLS-1$
			}
			settingValue = settings.get("com.rallemex.js.formatter.comment.clear_blank_lines_in_block_comment"); //$NON-NLS-1$
			if (settingValue != null) {
				this.comment_clear_blank_lines_in_block_comment = "true".equals(settingValue); //$NON-NLS-1$
			}
		}
	}

	// Assigns a fixed starting value to the options that getMap and set handle. It does not assign
	// initial_indentation_level or line_separator, so calling it on an existing instance resets
	// the mapped options but keeps those two, and it is public, so a caller can reset an instance
	// at any time.
	public void setDefaultSettings() {

		// Most alignment values start at 16; compact_if, conditional_expression, enum_constants,
		// assignment and the three superclass or superinterface fields start at other values.
		this.alignment_for_arguments_in_allocation_expression = 16;
		this.alignment_for_arguments_in_enum_constant = 16;
		this.alignment_for_arguments_in_explicit_constructor_call = 16;
		this.alignment_for_arguments_in_method_invocation = 16;
		this.alignment_for_arguments_in_qualified_allocation_expression = 16;
		this.alignment_for_assignment = 0;
		this.alignment_for_binary_expression = 16;
		this.alignment_for_compact_if = 52;
		this.alignment_for_conditional_expression = 48;
		this.alignment_for_enum_constants = 0;
		this.alignment_for_expressions_in_array_initializer = 16;
		this.alignment_for_multiple_fields = 16;
		this.alignment_for_parameters_in_constructor_declaration = 16;
		this.alignment_for_parameters_in_method_declaration = 16;
		this.alignment_for_selector_in_method_invocation = 16;
		this.alignment_for_superclass_in_type_declaration = 64;
		this.alignment_for_superinterfaces_in_enum_declaration = 64;
		this.alignment_for_superinterfaces_in_type_declaration = 64;
		this.align_type_members_on_columns = false;
		this.align_field_literal_on_columns = false;
		// Each brace position starts as "end_of_line", the same text set uses as its fallback for
		// a non-String value.
		this.brace_position_for_annotation_type_declaration = "end_of_line"; //$NON-NLS-1$
		this.brace_position_for_anonymous_type_declaration = "end_of_line"; //$NON-NLS-1$
		this.brace_position_for_array_initializer = "end_of_line"; //$NON-NLS-1$
		this.brace_position_for_block = "end_of_line"; //$NON-NLS-1$
		this.brace_position_for_block_in_case = "end_of_line"; //$NON-NLS-1$
		this.brace_position_for_constructor_declaration = "end_of_line"; //$NON-NLS-1$
		this.brace_position_for_enum_constant = "end_of_line"; //$NON-NLS-1$
		this.brace_position_for_enum_declaration = "end_of_line"; //$NON-NLS-1$
		this.brace_position_for_method_declaration = "end_of_line"; //$NON-NLS-1$
		this.brace_position_for_object_initializer = "end_of_line"; //$NON-NLS-1$
		this.brace_position_for_package = "end_of_line"; //$NON-NLS-1$
		this.brace_position_for_type_declaration = "end_of_line"; //$NON-NLS-1$
		this.brace_position_for_switch = "end_of_line"; //$NON-NLS-1$
		// Both clear_blank_lines flags start false, so neither the older combined key nor the
		// newer keys are needed to keep blank lines in comments.
		this.comment_clear_blank_lines_in_block_comment = false;
		this.comment_clear_blank_lines_in_javadoc_comment = false;
		this.comment_format_block_comment = true;
		this.comment_format_javadoc_comment = true;
		this.comment_format_line_comment = true;
		this.comment_format_header = false;
		this.comment_format_html = true;
		this.comment_format_source = true;
		this.comment_format_example = false;
		this.comment_indent_parameter_description = true;
		this.comment_indent_root_tags = true;
		// Both insert-style comment flags start true, so getMap writes "insert" for them on a
		// fresh instance.
		this.comment_insert_empty_line_before_root_tags = true;
		this.comment_insert_new_line_for_parameter = true;
		this.comment_line_length = 80;

		// Continuation indentation starts at 2 for both plain and array initializer continuations,
		// the same as set's fallback for each.
		this.continuation_indentation = 2;
		this.continuation_indentation_for_array_initializer = 2;
		this.blank_lines_after_imports = 0;
		this.blank_lines_after_package = 0;
		this.blank_lines_before_field = 0;
		this.blank_lines_before_first_class_body_declaration = 0;
		this.blank_lines_before_imports = 0;
		this.blank_lines_before_member_type = 0;
		this.blank_lines_before_method = 0;
		this.blank_lines_before_new_chunk = 0;
		this.blank_lines_before_package = 0;
		// The only blank_lines_* field that starts at a non-zero value.
		this.blank_lines_between_import_groups = 1;
		this.blank_lines_between_type_declarations = 0;
		this.blank_lines_at_beginning_of_method_body = 0;
		this.blank_lines_after_break = 0;
		this.blank_lines_after_fall_through = 0;

		this.indent_statements_compare_to_block = true;
		this.indent_statements_compare_to_body = true;
		this.indent_statements_compare_to_object = true;
		this.indent_statements_compare_to_package = true;
		this.indent_body_declarations_compare_to_type_header = true;
		this.indent_breaks_compare_to_cases = true;
		this.indent_empty_lines = false;
		this.indent_switchstatements_compare_to_cases = true;
		this.indent_switchstatements_compare_to_switch = true;
		// Starts at 4, matching tab_size below and set's fallback for indentation_size.
		this.indentation_size = 4;

		// Among the insert_new_line_* flags, those for empty bodies and declarations start true,
		// along with the one after an annotation, while those before keywords, braces and
		// parentheses start false.
		this.insert_new_line_after_annotation = true;
		this.insert_new_line_after_opening_brace_in_array_initializer = false;
		this.insert_new_line_at_end_of_file_if_missing = false;
		this.insert_new_line_before_catch_in_try_statement = false;
		this.insert_new_line_before_closing_brace_in_array_initializer = false;
		this.insert_new_line_before_else_in_if_statement = false;
		this.insert_new_line_before_finally_in_try_statement = false;
		this.insert_new_line_before_variable_binding = false;
		this.insert_new_line_before_while_in_do_statement = false;
		this.insert_new_line_in_empty_anonymous_type_declaration = true;
		this.insert_new_line_in_empty_block = true;
		this.insert_new_line_before_closing_parenthesis = false;
		this.insert_new_line_in_empty_annotation_declaration = true;
		this.insert_new_line_in_empty_enum_constant = true;
		this.insert_new_line_in_empty_enum_declaration = true;
		this.insert_new_line_in_empty_method_body = true;
		this.insert_new_line_in_empty_package = true;
		this.insert_new_line_in_empty_type_declaration = true;

		// Spaces around operators, after commas and after colons start on, while spaces just
		// inside parentheses and brackets start off.
		this.insert_space_after_assignment_operator = true;
		this.insert_space_after_binary_operator = true;
		this.insert_space_after_closing_brace_in_block = true;
		this.insert_space_after_colon_in_case = true;
		this.insert_space_after_colon_in_conditional = true;
		this.insert_space_after_colon_in_field = true;
		this.insert_space_after_colon_in_labeled_statement = true;
		this.insert_space_after_comma_in_allocation_expression = true;
		this.insert_space_after_comma_in_array_initializer = true;
		this.insert_space_after_comma_in_constructor_declaration_parameters = true;
		this.insert_space_after_comma_in_explicit_constructor_call_arguments = true;
		this.insert_space_after_comma_in_for_increments = true;
		this.insert_space_after_comma_in_for_inits = true;
		this.insert_space_after_comma_in_list_exp = true;
		this.insert_space_after_comma_in_method_invocation_arguments = true;
		this.insert_space_after_comma_in_method_declaration_parameters = true;
		this.insert_space_after_comma_in_multiple_field_declarations = true;
		this.insert_space_after_comma_in_multiple_local_declarations = true;
		this.insert_space_after_comma_in_superinterfaces = true;
		this.insert_space_after_ellipsis = true;
		this.insert_space_after_opening_bracket_in_array_reference = false;
		this.insert_space_after_opening_brace_in_array_initializer = false;
		this.insert_space_after_opening_paren_in_catch = false;
		this.insert_space_after_opening_paren_in_constructor_declaration = false;
		this.insert_space_after_opening_paren_in_for = false;
		this.insert_space_after_opening_paren_in_if = false;
		this.insert_space_after_opening_paren_in_method_declaration = false;
		this.insert_space_after_opening_paren_in_method_invocation = false;
		this.insert_space_after_opening_paren_in_parenthesized_expression = false;
		this.insert_space_after_opening_paren_in_switch = false;
		this.insert_space_after_opening_paren_in_while = false;
		this.insert_space_after_opening_paren_in_with = false;
		this.insert_space_after_postfix_operator = false;
		this.insert_space_after_prefix_operator = false;
		this.insert_space_after_question_in_conditional = true;
		this.insert_space_after_semicolon_in_for = true;
		this.insert_space_after_unary_operator = false;
		this.insert_space_before_assignment_operator = true;
		this.insert_space_before_binary_operator = true;
		this.insert_space_before_closing_brace_in_array_initializer = false;
		this.insert_space_before_closing_bracket_in_array_reference = false;
		this.insert_space_before_closing_paren_in_catch = false;
		this.insert_space_before_closing_paren_in_constructor_declaration = false;
		this.insert_space_before_closing_paren_in_for = false;
		this.insert_space_before_closing_paren_in_if = false;
		this.insert_space_before_closing_paren_in_method_declaration = false;
		this.insert_space_before_closing_paren_in_method_invocation = false;
		this.insert_space_before_closing_paren_in_parenthesized_expression = false;
		this.insert_space_before_closing_paren_in_switch = false;
		this.insert_space_before_closing_paren_in_while = false;
		this.insert_space_before_closing_paren_in_with = false;
		this.insert_space_before_colon_in_case = true;
		this.insert_space_before_colon_in_conditional = true;
		this.insert_space_before_colon_in_default = true;
		this.insert_space_before_colon_in_field = true;
		this.insert_space_before_colon_in_labeled_statement = true;
		this.insert_space_before_comma_in_allocation_expression = false;
		this.insert_space_before_comma_in_array_initializer = false;
		this.insert_space_before_comma_in_constructor_declaration_parameters = false;
		this.insert_space_before_comma_in_explicit_constructor_call_arguments = false;
		this.insert_space_before_comma_in_for_increments = false;
		this.insert_space_before_comma_in_for_inits = false;
		this.insert_space_before_comma_in_list_exp = false;
		this.insert_space_before_comma_in_method_invocation_arguments = false;
		this.insert_space_before_comma_in_method_declaration_parameters = false;
		this.insert_space_before_comma_in_multiple_field_declarations = false;
		this.insert_space_before_comma_in_multiple_local_declarations = false;
		this.insert_space_before_comma_in_superinterfaces = false;
		this.insert_space_before_ellipsis = false;
		this.insert_space_before_parenthesized_expression_in_return = true;
		this.insert_space_before_parenthesized_expression_in_throw = true;
		this.insert_space_before_opening_brace_in_array_initializer = false;
		this.insert_space_before_opening_brace_in_block = true;
		this.insert_space_before_opening_brace_in_constructor_declaration = true;
		this.insert_space_before_opening_brace_in_method_declaration = true;
		// The switch brace spacing is assigned here, between the method declaration and object
		// initializer ones, while its field is declared among the opening paren fields; order of
		// assignment has no effect.
		this.insert_space_before_opening_brace_in_switch = true;
		this.insert_space_before_opening_brace_in_object_initializer = false;
		this.insert_space_before_opening_brace_in_package = true;
		this.insert_space_before_opening_brace_in_type_declaration = true;
		this.insert_space_before_opening_bracket_in_array_reference = false;
		this.insert_space_before_opening_paren_in_catch = true;
		this.insert_space_before_opening_paren_in_constructor_declaration = false;
		this.insert_space_before_opening_paren_in_for = true;
		this.insert_space_before_opening_paren_in_if = true;
		this.insert_space_before_opening_paren_in_method_invocation = false;
		this.insert_space_before_opening_paren_in_method_declaration = false;
		this.insert_space_before_opening_paren_in_anonymous_method_declaration = false;
		this.insert_space_before_opening_paren_in_switch = true;
		this.insert_space_before_opening_paren_in_parenthesized_expression = false;
		this.insert_space_before_opening_paren_in_while = true;
		this.insert_space_before_opening_paren_in_with = true;
		this.insert_space_before_postfix_operator = false;
		this.insert_space_before_prefix_operator = false;
		this.insert_space_before_question_in_conditional = true;
		this.insert_space_before_semicolon = false;
		this.insert_space_before_semicolon_in_for = false;
		this.insert_space_before_unary_operator = false;
		this.insert_space_between_empty_braces_in_array_initializer = false;
		this.insert_space_between_empty_braces_in_object_initializer = false;
		this.insert_space_between_empty_parens_in_constructor_declaration = false;
		this.insert_space_between_empty_parens_in_method_declaration = false;
		this.insert_space_between_empty_parens_in_method_invocation = false;

		this.compact_else_if = true;
		this.keep_guardian_clause_on_one_line = false;
		this.keep_else_statement_on_same_line = false;
		this.keep_empty_array_initializer_on_one_line = false;
		this.keep_empty_object_initializer_on_one_line = false;
		this.keep_simple_if_on_one_line = false;
		this.keep_then_statement_on_same_line = false;
		this.never_indent_block_comments_on_first_column = false;
		this.never_indent_line_comments_on_first_column = false;
		// Preserves one empty line by default.
		this.number_of_empty_lines_to_preserve = 1;
		this.put_empty_statement_on_new_line = false;

		// tab_size 4 and page_width 80 match the fallbacks set uses for "tabulation.size" and
		// "lineSplit".
		this.tab_size = 4;
		this.page_width = 80;
		// Starting from TAB means getMap writes "tab" for tabulation.char on a fresh instance, and
		// set reads it back as TAB.
		this.tab_char = TAB;
		this.use_tabs_only_for_leading_indentations = false;
		
		// Binary operators wrap before the operator by default, and trailing commas are kept
		// because remove_trailing_comma starts false.
		this.wrap_before_binary_operator = true;
		this.remove_trailing_comma = false;
	}

}
