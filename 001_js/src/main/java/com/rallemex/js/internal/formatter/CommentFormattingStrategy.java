/*
 * Formats the comment partitions handed to it by the content formatter by queuing what each
 * formatterStarts call supplies and consuming it in format. formatterStarts appends the context's
 * partition and document to two queues, and each format call removes the oldest pair from both. It
 * maps the partition type to a comment kind code and has CodeFormatterUtil.reformat build an edit
 * over that partition's range. Any resulting edit is applied straight to the document, and edit
 * failures are logged rather than thrown. formatterStops empties both queues.
 */
package com.rallemex.js.internal.formatter;

import com.rallemex.js.formatter.CodeFormatterUtil;
import com.rallemex.js.internal.JSPlugin;

import java.util.LinkedList;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.TypedPosition;
import org.eclipse.jface.text.formatter.ContextBasedFormattingStrategy;
import org.eclipse.jface.text.formatter.FormattingContextProperties;
import org.eclipse.jface.text.formatter.IFormattingContext;
import org.eclipse.text.edits.MalformedTreeException;
import org.eclipse.text.edits.TextEdit;

/**
 * Formats the comment partitions (line, block and JSDoc comments) as the slave strategy of the
 * content formatter. Like JSFormattingStrategy, each format call takes the oldest queued start.
 */
public class CommentFormattingStrategy extends ContextBasedFormattingStrategy {
  /**
   * Parallel first-in-first-out queues: the entry at each position in fDocuments and fPartitions
   * comes from the same formatterStarts call.
   */
  private final LinkedList fDocuments = new LinkedList();
  private final LinkedList fPartitions = new LinkedList();

  public CommentFormattingStrategy() {
  }

  public void format() {
    super.format();
    // Both entries are removed before the null check, so the two queues stay aligned even when one
    // of the values is null.
    IDocument document = (IDocument)fDocuments.removeFirst();
    TypedPosition position = (TypedPosition)fPartitions.removeFirst();
    if (document != null && position != null) {
      int kind = getKind(position.getType());
      // Kind 0 marks a partition type that is not one of the three comment types; such partitions
      // are left unchanged.
      if (kind == 0) return;
      try {
        // The whole document text is passed, with the partition's offset and length, indentation
        // level 0, the document's own line delimiter and the context preferences.
        TextEdit text = CodeFormatterUtil.reformat(kind, document.get(), position.getOffset(), position.getLength(), 0, TextUtilities.getDefaultLineDelimiter(document), getPreferences());
        if (text != null) {
          text.apply(document);
        }
      } catch (MalformedTreeException exception) {
        JSPlugin.log(exception);
      } catch (BadLocationException exception) {
        JSPlugin.log(exception);
      }
    }
  }

  // 64 JSDoc, 32 block comment, 16 line comment
  private static int getKind(String type) {
    if ("__js_jsdoc".equals(type)) return 64;
    if ("__js_multiline_comment".equals(type)) return 32;
    if ("__js_singleline_comment".equals(type)) return 16;
    return 0;
  }

  public void formatterStarts(IFormattingContext context) {
    super.formatterStarts(context);

    fPartitions.addLast(context.getProperty(FormattingContextProperties.CONTEXT_PARTITION));
    fDocuments.addLast(context.getProperty(FormattingContextProperties.CONTEXT_MEDIUM));
  }

  public void formatterStops() {
    super.formatterStops();
    // Clearing here drops any queued starts that no format call consumed.
    fPartitions.clear();
    fDocuments.clear();
  }
}
