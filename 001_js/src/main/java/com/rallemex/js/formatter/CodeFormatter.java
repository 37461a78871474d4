package com.rallemex.js.formatter;

import com.rallemex.as.internal.compiler.util.Util;

import org.eclipse.text.edits.TextEdit;

/**
 * Abstract interface for formatting code.
 */
public abstract class CodeFormatter {

    /** Flag for {@link #format format}: Unknown kind of code. */
    public static final int K_UNKNOWN = 0x0000;

    /** Flag for {@link #format format}: Format an expression. */
    public static final int K_EXPRESSION = 0x0001;

    /** Flag for {@link #format format}: Format a sequence of statements. */
    public static final int K_STATEMENTS = 0x0002;

    /** Flag for {@link #format format}: Format a sequence of class body decls. */
    public static final int K_CLASS_BODY_DECLARATIONS = 0x0004;

    /** Flag for {@link #format format}: Format a compilation unit. */
    public static final int K_COMPILATION_UNIT = 0x0008;

    /** Flag for {@link #format format}: Format a single-line comment. */
    public static final int K_SINGLE_LINE_COMMENT = 0x0010;

    /** Flag for {@link #format format}: Format a multi-line comment. */
    public static final int K_MULTI_LINE_COMMENT = 0x0020;

    /** Flag for {@link #format format}: Format a javadoc comment. */
    public static final int K_JAVA_DOC = 0x0040;

    /**
     * Returns a {@link TextEdit} that can be used to format the given source.
     * 
     * @param kind the kind of code snippet to format
     * @param source the source to format
     * @param offset the offset of the region to format
     * @param length the length of the region to format
     * @param indentationLevel the initial indentation level, used to shift left/right the entire fragment.
     * @param lineSeparator (not null) the line separator to use
     * @return the text edit result of the format
     */
    public abstract TextEdit format(int kind, String source, int offset, int length,
    							int indentationLevel, String lineSeparator);

    /**
     * Returns the indentation string for the given indentation level.
     * 
     * @param indentationLevel the indent depth
     * @return an empty string by default
     */
    public String createIndentationString(final int indentationLevel) {
        // Subclasses that indent by level override this. The base returns Util.EMPTY_STRING for
        // every level, including zero or negative ones.
        return Util.EMPTY_STRING;
    }

}
