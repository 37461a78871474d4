/*
 * Handles a double-click by selecting the whole partition, in the partitioning named at
 * construction, that contains the click offset.
 */
package com.rallemex.js.internal.text;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TextUtilities;

public class JSRegExpDoubleClickStrategy implements ITextDoubleClickStrategy {

    private String fPartitioning;

    public JSRegExpDoubleClickStrategy(String partitioning) {
        fPartitioning = partitioning;
    }

    /*
     * @see org.eclipse.jface.text.ITextDoubleClickStrategy#doubleClicked(ITextViewer)
     */
    public void doubleClicked(ITextViewer viewer) {
        int position = viewer.getSelectedRange().x;

        // A negative offset leaves the selection as it is.
        if (position < 0) return;

        ITypedRegion region = null;
        IDocument document = viewer.getDocument();

        try {
            // With true, an offset on a boundary belongs to the partition opening there; a
            // BadLocationException leaves region null, so nothing is selected.
            region = TextUtilities.getPartition(document, fPartitioning, position, true);
        } catch (BadLocationException e) {

        }

        if (region != null) {
            viewer.setSelectedRange(region.getOffset(), region.getLength());
        }
    }
}
