/*
 * Eclipse formatting strategy that runs the JavaScript code formatter on one document partition
 * and applies the result in place. formatterStarts queues the context's partition and document,
 * format removes the oldest pair and reformats that range, and formatterStops drops whatever is
 * left. Each format call must follow a matching formatterStarts; otherwise removeFirst on an empty
 * LinkedList throws NoSuchElementException.
 */
package com.rallemex.js.internal.formatter;

import com.rallemex.js.formatter.CodeFormatterUtil;
import com.rallemex.js.internal.JSPlugin;

import java.util.LinkedList;
import java.util.Map;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.TypedPosition;
import org.eclipse.jface.text.formatter.ContextBasedFormattingStrategy;
import org.eclipse.jface.text.formatter.FormattingContextProperties;
import org.eclipse.jface.text.formatter.IFormattingContext;
import org.eclipse.text.edits.MalformedTreeException;
import org.eclipse.text.edits.TextEdit;

public class JSFormattingStrategy extends ContextBasedFormattingStrategy {
  private final LinkedList fDocuments = new LinkedList();
  private final LinkedList fPartitions = new LinkedList();
  /**
   * Passed unchanged to CodeFormatterUtil.reformat as the formatting kind.
   */
  private int kind;
  
  public JSFormattingStrategy() {
    // 8: compilation unit kind
    this(8);
  }
  
  public JSFormattingStrategy(int kind) {
    this.kind = kind;
  }

  public void format() {
    super.format();
    IDocument document = (IDocument)fDocuments.removeFirst();
    TypedPosition position = (TypedPosition)fPartitions.removeFirst();
    if (document != null && position != null) {
      Map partitioners= null;
      try {
        // Reformats only the partition's range, at indentation level 0, using the document's own
        // default line delimiter.
        TextEdit text= CodeFormatterUtil.reformat(kind, document.get(), position.getOffset(), position.getLength(), 0, TextUtilities.getDefaultLineDelimiter(document), getPreferences());
        if (text != null) {
          // large edits are applied without partitioners for speed
          if (text.getChildrenSize() > 20) {
            partitioners= TextUtilities.removeDocumentPartitioners(document);
          }
          text.apply(document);
        }
      } catch (MalformedTreeException exception) {
        JSPlugin.log(exception);
      } catch (BadLocationException exception) {
        JSPlugin.log(exception);
      } finally {
        // Partitioners removed for a large edit are restored here, even when apply throws.
        if (partitioners != null) {
          TextUtilities.addDocumentPartitioners(document, partitioners);
        }
      }
    }
  }

  public void formatterStarts(IFormattingContext context) {
    super.formatterStarts(context);

    // Both queues are appended together, so entries at the same position belong to the same
    // formatting request.
    fPartitions.addLast(context.getProperty(FormattingContextProperties.CONTEXT_PARTITION));
    fDocuments.addLast(context.getProperty(FormattingContextProperties.CONTEXT_MEDIUM));
  }

  public void formatterStops() {
    super.formatterStops();
    fPartitions.clear();
    fDocuments.clear();
  }
}
