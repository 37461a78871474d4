/*
 * On a double-click at or just after a quote, selects the partition at the click without its first
 * and last characters; otherwise it selects the run of Java identifier characters around the
 * click.
 */
package com.rallemex.js.internal.text;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextUtilities;

public class JSStringDoubleClickSelector implements ITextDoubleClickStrategy {

    private String fPartitioning;

    public JSStringDoubleClickSelector(String partitioning) {
        fPartitioning= partitioning;
    }

    /*
     * @see org.eclipse.jface.text.ITextDoubleClickStrategy#doubleClicked(ITextViewer)
     */
    public void doubleClicked(ITextViewer viewer) {

        int position = viewer.getSelectedRange().x;

        if (position < 0) return;

        IDocument document = viewer.getDocument();

        IRegion region = match(document, position);
        // The length check keeps the inner range from going negative; a null or shorter region
        // falls back to word selection.
        if (region != null && region.getLength() >= 2) {
            viewer.setSelectedRange(region.getOffset() + 1, region.getLength() - 2);
        } else {
            selectWord(viewer, document, position);
        }
    }

    private void selectWord(ITextViewer viewer, IDocument document, int position) {
        int start = position;
        int end = position;

        try {
            // start walks left past identifier characters and stops on the first other character
            // or at -1, so the word begins at start + 1; end stops on the first non-identifier
            // character or at the document length.
            while (start >= 0) {
                char c = document.getChar(start);
                if (Character.isJavaIdentifierPart(c)) {
                    start--;
                } else {
                    break;
                }
            }
            int startWord = start;
            int end2 = document.getLength();
            while (end < end2) {
                char c = document.getChar(end);
                if (Character.isJavaIdentifierPart(c)) {
                    end++;
                } else {
                    break;
                }
            }
            int endWord = end;

            // Equal bounds occur only when the clicked character is not an identifier character,
            // giving an empty selection there. Example: in "foo bar" a click at 5 ends with start
            // 3 and end 7, selecting offsets 4 to 6.
            if (startWord == endWord) {
                viewer.setSelectedRange(startWord, 0);
            } else {
                viewer.setSelectedRange(startWord + 1, endWord - startWord - 1);
            }

        } catch (BadLocationException x) {
        }

    }
    private IRegion match(IDocument document, int position) {
        try {
            char c = document.getChar(position);
            // The quote may be under the click or just before it; at the document end, or at
            // offset 0 with no quote there, the read throws and null is returned.
            if (c != '"' && c != '\'') {
                c = document.getChar(position -1);
                if (c != '"' && c != '\'') {
                    return null;
                }
            }
            return TextUtilities.getPartition(document, fPartitioning, position, true);
        } catch (BadLocationException e) {}
        return null;
    }

}
