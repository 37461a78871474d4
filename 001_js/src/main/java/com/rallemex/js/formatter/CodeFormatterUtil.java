package com.rallemex.js.formatter;

import com.rallemex.as.internal.compiler.impl.CompilerOptions;
import com.rallemex.as.internal.compiler.parser.Scanner;
import com.rallemex.js.internal.JSPlugin;
import com.rallemex.js.internal.formatter.DefaultCodeFormatter;
import com.rallemex.js.model.Context;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.text.edits.TextEdit;

/**
 * Utility class to create code formatters.
 */
public class CodeFormatterUtil {

    /**
     * Mode for formatting new code.
     */
    public final static int M_FORMAT_NEW = new Integer(0);

    /**
     * Mode for formatting existing code.
     */
    public final static int M_FORMAT_EXISTING = new Integer(1);

    /**
     * Sets the source level and fills in default values for some formatter
     * options that are not set yet.
     * @param options
     *            the given options
     */
    public static void setLatestCompliance(Map options) {
    	// This is set unconditionally, unlike the keys below, and it changes the caller's map in
    	// place.
    	options.put("source_level", "as");
        // do not overwrite existing settings
        String[] keys = { "com.rallemex.js.formatter.blank_lines_after_break",
                "com.rallemex.js.formatter.blank_lines_after_fall_through",
                "com.rallemex.js.formatter.insert_space_before_opening_paren_in_anonymous_method_declaration"
        };
        // values[i] is the default for keys[i], so both arrays must keep the same length and
        // order.
        String[] values = { "0", "0", "do not insert" };
        for (int i=0; i<keys.length; i++) {
            String key = keys[i];
            // Only absent keys are filled, and a key mapped to null counts as absent. Any value
            // already present is kept.
            if (options.get(key) == null) {
                options.put(key, values[i]);
            }
        }
       
    }

    /**
     * Creates a default code formatter.
     * 
     * @param options the given formatter options.
     * @return a new {@link CodeFormatter code formatter}
     */
    public static CodeFormatter createCodeFormatter(Map options) {
        return createCodeFormatter(options, M_FORMAT_NEW);
    }

    /**
     * Creates a default code formatter.
     * 
     * @param options the given formatter options.
     * @param mode the mode of formatter creation (format new/existing code)
     * @return a new {@link CodeFormatter code formatter}
     */
    public static CodeFormatter createCodeFormatter(Map options, int mode) {
        // A null map means the current settings from Context.getOptions are used.
        if (options == null) {
        	options = Context.getOptions();
        }
        // The options are copied, so the overrides below never reach the caller's map or the map
        // from Context.getOptions.
        Map currentOptions = new HashMap(options);
        // Only new code forces both comment options to false. M_FORMAT_EXISTING, or any other
        // mode, keeps the configured values.
        if(mode == M_FORMAT_NEW) {
            currentOptions.put(
                    "com.rallemex.js.formatter.never_indent_block_comments_on_first_column",
                    "false");
            currentOptions.put(
                    "com.rallemex.js.formatter.never_indent_line_comments_on_first_column",
                    "false");
        }
        return new DefaultCodeFormatter(currentOptions);
    }


    
    /**
     * Creates a scanner pre-configured for formatting purpose
     * @param tokenizeComments
     * @param tokenizeWhiteSpace
     * @param recordLineSeparator
     * @param sourceLevel
     * @return a new scaner
     */
    public static Scanner createScanner(boolean tokenizeComments, boolean tokenizeWhiteSpace, boolean recordLineSeparator, String sourceLevel) {
        Scanner scanner = new Scanner(
                tokenizeComments, 
                tokenizeWhiteSpace, 
                false, 
                CompilerOptions.versionToSourceLevel(sourceLevel),
                (char[][]) null,
                (char[][]) null,
                true);

        scanner.recordLineSeparator = recordLineSeparator;

        return scanner;
    }

    /**
     * Formats the given string that is either an expression, a list of statements,
     * or a complete compilation unit, and returns the formatted string.
     * 
     * @param kind the kind of the code snippet
     * @param string the string to format
     * @param indent the initial indentation level, used to shift left/right the entire snippet.
     * @param positions not used
     * @param lineSeparator (not null) the line separator to use
     * @param options the options map to use for formatting with 'kind' being one of the
     * <code>CodeFormatter.K_*</code> constants.
     * If set to <code>null</code>, then use the current settings from {@link Context#getOptions}.
     * @return the formatted source, or <code>null</code> if the edit could not be applied
     */
    public static String format(int kind, String string, int indent, int[] positions,
            String lineSeparator, Map options) {
        // The whole string is the region (offset 0, length string.length()), so the bounds check
        // in format2 always passes. A null string throws NullPointerException here.
        final TextEdit edit = format2(kind, string, 0, string.length(), indent, lineSeparator, options);
        // A null edit returns the input unchanged. Null is returned only when applying the edit
        // fails.
        if (edit == null) return string;
        final Document document = new Document(string);
        try {
            // TextEdit.NONE applies the edit without creating an undo edit or updating regions.
            edit.apply(document, TextEdit.NONE);
            return document.get();
        } catch (BadLocationException e) {
            JSPlugin.log(e);
        }
        return null;
    }
    
    /**
     * Formats the given string.
     * 
     * @param kind the kind of the code snippet
     * @param string the string to format
     * @param offset the offset of the region to format
     * @param length the length of the region to format
     * @param indent the initial indentation level
     * @param lineSeparator the line separator to use
     * @param options the options map to use for formatting with 'kind' being one of the
     * <code>CodeFormatter.K_*</code> constants.
     * @return the text edit result of the format
     */
    public static TextEdit format2(int kind, String string, 
            int offset, int length, int indent, String lineSeparator, Map options) {
        // The region must lie inside the string. For a 10-character string, offset 4 with length 6
        // passes (end 10), but length 7 throws.
        if (offset < 0 || length < 0 || offset + length > string.length()) {
            throw new IllegalArgumentException("offset or length outside of string." //$NON-NLS-1$
                    + " offset: " //$NON-NLS-1$
                    + offset + ", length: " + length + ", string size: " + string.length()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        // Null options pass through to the Context.getOptions fallback, and the formatter is built
        // in M_FORMAT_NEW mode.
        return createCodeFormatter(options).format(kind, string, offset, length, indent, lineSeparator);
    }
    
    /**
     * Reformats the given region of existing code.
     * 
     * @param kind the kind of the code snippet
     * @param string the string to format
     * @param offset the offset of the region to format
     * @param length the length of the region to format
     * @param indent the initial indentation level, used to shift left/right the entire snippet.
     * @param lineSeparator (not null) the line separator to use
     * @param options the options map to use for formatting with 'kind' being one of the
     * <code>CodeFormatter.K_*</code> constants.
     * If set to <code>null</code>, then use the current settings from {@link Context#getOptions}.
     * @return the text edit result of the format
     */
    public static TextEdit reformat(int kind, String string, 
            int offset, int length, int indent, String lineSeparator, Map options) {
        if (offset < 0 || length < 0 || offset + length > string.length()) {
            throw new IllegalArgumentException("offset or length outside of string." //$NON-NLS-1$
                    + " offset: " //$NON-NLS-1$
                    + offset + ", length: " + length + ", string size: " + string.length()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        // This uses the same bounds rule as format2, but existing-code mode keeps the configured
        // never_indent comment options.
        return createCodeFormatter(options,M_FORMAT_EXISTING).format(kind, string, offset, length, indent, lineSeparator);
    }
}
