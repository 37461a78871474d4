/*
 * Formats JavaScript source text by kind and returns the changes as a TextEdit; the source string
 * itself is not modified. The constructors build one DefaultCodeFormatterOptions object, called
 * preferences, and keep a raw options map beside it. format checks the range and sends comments,
 * expressions and everything else to separate routines. Each routine writes its line separator and
 * indentation level into the shared preferences object, then builds a new CodeFormatterVisitor
 * from preferences, options, offset and length. Comment formatting also depends on "true" flags in
 * the options map.
 */
package com.rallemex.js.internal.formatter;

import com.rallemex.as.internal.compiler.util.Util;
import com.rallemex.js.formatter.CodeFormatter;
import com.rallemex.js.formatter.DefaultCodeFormatterConstants;
import com.rallemex.js.internal.formatter.comment.CommentRegion;
import com.rallemex.js.internal.formatter.comment.JavaDocRegion;
import com.rallemex.js.internal.formatter.comment.MultiCommentRegion;
import com.rallemex.js.model.Context;

import java.util.Map;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.TextEdit;

public class DefaultCodeFormatter extends CodeFormatter {
  private CodeFormatterVisitor newCodeFormatter;
  private DefaultCodeFormatterOptions preferences;
  private Map options;
  
  // creates the comment region matching the comment kind (16 line, 32 block, 64 doc).
  public static CommentRegion createRegion(int kind, IDocument document, Position offset, CodeFormatterVisitor formatter) {
    switch(kind) {
      case 64:
        return new JavaDocRegion(document, offset, formatter);
      case 32:
        return new MultiCommentRegion(document, offset, formatter);
      case 16:
        return new CommentRegion(document, offset, formatter);
      default:
        return null;
    }
  }
  
  /**
   * Default constructor. Creates a code formatter with default settings.
   */
  public DefaultCodeFormatter() {
    // A null map makes the two-argument constructor take its map from Context.getOptions(). It
    // then builds its base preferences from the JavaScript defaults, and these same defaults are
    // laid over them again.
    this(new DefaultCodeFormatterOptions(DefaultCodeFormatterConstants.getJavaScriptSettings()), null);
  }
  
  public DefaultCodeFormatter(DefaultCodeFormatterOptions options) {
    this(options, null);
  }

  public DefaultCodeFormatter(DefaultCodeFormatterOptions options, Map options2) {
    // A supplied map is used twice: as the raw map handed to each visitor, and as the source of
    // the base preferences.
    if (options2 != null) {
      this.options = options2;
      preferences = new DefaultCodeFormatterOptions(options2);
    }
    else {
      this.options = Context.getOptions();
      preferences = new DefaultCodeFormatterOptions(DefaultCodeFormatterConstants.getJavaScriptSettings());
    }
    // Here options means the DefaultCodeFormatterOptions parameter, not the field. Its values are
    // set on top of whichever base preferences were chosen above.
    if (options != null) {
      preferences.set(options.getMap());
    }
    
  }
  
  public DefaultCodeFormatter(Map options) {
    this((DefaultCodeFormatterOptions)null, options);
  }

  /**
   * Builds the whitespace for an indentation level from tab_char, tab_size and indentation_size.
   * Spaces-only mode multiplies by tab_size, so level 2 with tab_size 4 gives 8 spaces. Mixed mode
   * converts the level to columns and then splits them into tabs and spaces. An unknown tab_char,
   * or level 0, yields the empty string.
   */
  public String createIndentationString(int indentationLevel){
    if (indentationLevel < 0) throw new IllegalArgumentException();
    int tabs = 0, spaces = 0;
    switch(preferences.tab_char) {
      case 2 : // spaces only
        spaces = indentationLevel * preferences.tab_size;
        break;
      case 4 : // tabs and spaces mixed
        int tabSize = preferences.tab_size;
        int spaceEquivalents = indentationLevel * preferences.indentation_size;
        // With indentation_size 2, tab_size 4 and level 3, there are 6 columns. That gives 1 tab
        // and 2 spaces.
        tabs = spaceEquivalents / tabSize;
        spaces = spaceEquivalents % tabSize;
        break;
      case 1 : // tabs only
        tabs = indentationLevel;
        break;
      default:
        return Util.EMPTY_STRING;
    }
    if (tabs == 0 && spaces == 0) {
      return Util.EMPTY_STRING;
    }
    StringBuffer buffer = new StringBuffer(tabs + spaces);
    for (int i = 0; i < tabs; i++) {
      buffer.append('\t');
    }
    for (int i = 0; i < spaces; i++) {
      buffer.append(' ');
    }
    return buffer.toString();
  }
    
  
  public TextEdit format(int kind, String source, int offset, int length, int indentationLevel, String lineSeparator) {
    // Offset and length must be non-negative, and length may not exceed the source length. Kinds
    // 16, 32 and 64 are comments, 1 is an expression, and any other value formats the whole unit.
    if (offset < 0 || length < 0 || length > source.length()){
      throw new IllegalArgumentException();
    }
    switch(kind) {
      case 32 :
      case 16 :
      case 64 :
        return formatComment(kind, source, indentationLevel, lineSeparator, offset, length);
      case 1:
        return formatExpression(source, indentationLevel, lineSeparator, offset, length);
      default:
        return formatCompilationUnit(source, indentationLevel, lineSeparator, offset, length);
    }
  }
  
  private TextEdit formatComment(int kind, String source, int indentationLevel, String lineSeparator, int offset, int length) {
    // format the comment if needed:
    boolean format = false;
    // Each comment kind is formatted only when its own option is exactly the string "true". In
    // every other case the method returns an empty MultiTextEdit, so the caller applies no change.
    switch(kind) {
      case 32:
        format = "true".equals(options.get("com.rallemex.js.formatter.comment.format_block_comments"));
        break;
      case 64:
        format = "true".equals(options.get("com.rallemex.js.formatter.comment.format_javadoc_comments"));
        break;
      case 16:
        format = "true".equals(options.get("com.rallemex.js.formatter.comment.format_line_comments"));
        break;
    }
    if (!format) return new MultiTextEdit();
    // A null separator falls back to Util.LINE_SEPARATOR. This value stays in preferences until
    // the next call overwrites it.
    if (lineSeparator != null) {
      preferences.line_separator = lineSeparator;
    } else {
      preferences.line_separator = Util.LINE_SEPARATOR;
    }
    preferences.initial_indentation_level = indentationLevel;
    // The visitor is limited to the same offset and length as the comment region below.
    newCodeFormatter = new CodeFormatterVisitor(preferences, options, offset, length);
    CommentRegion region = createRegion(kind, new Document(source), new Position(offset, length), newCodeFormatter);
    if (region != null) return newCodeFormatter.format(source, region);
    return new MultiTextEdit();
  }

  private TextEdit formatCompilationUnit(String source, int indentationLevel, String lineSeparator, int offset, int length) {
    if (lineSeparator != null) {
      preferences.line_separator = lineSeparator;
    } else {
      preferences.line_separator = Util.LINE_SEPARATOR;
    }
    preferences.initial_indentation_level = indentationLevel;
    newCodeFormatter = new CodeFormatterVisitor(preferences, options, offset, length);
    return newCodeFormatter.format(source);
  }
  
  private TextEdit formatExpression(String source, int indentationLevel, String lineSeparator, int offset, int length) {
    if (lineSeparator != null) {
      preferences.line_separator = lineSeparator;
    } else {
      preferences.line_separator = Util.LINE_SEPARATOR;
    }
    preferences.initial_indentation_level = indentationLevel;
    newCodeFormatter = new CodeFormatterVisitor(preferences, options, offset, length);
    // This differs from formatCompilationUnit only by the extra true argument to the visitor's
    // format.
    return newCodeFormatter.format(source, true);
  }


}
