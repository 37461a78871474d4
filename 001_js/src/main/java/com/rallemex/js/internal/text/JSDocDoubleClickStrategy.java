/*
 * Selects the word under a double click, limited to the clicked line. A word BreakIterator runs
 * over a CharacterIterator view of that line. The found word is widened to include a leading '@'
 * that starts a tag name, and a click on a one-character piece just before an '@' retries one
 * position to the right.
 */
package com.rallemex.js.internal.text;

import java.text.BreakIterator;
import java.text.CharacterIterator;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;

/**
 * This strategy overrides the default behavior of text viewers twofold:
 * 1. include '@' characters that are at the beginning of a JSdoc tag
 * 2. double clicking on the '@' only should not select anything
 * 
 * Makes use of its own implementation of the <code>CharacterIterator</code> interface.
 */
public class JSDocDoubleClickStrategy implements ITextDoubleClickStrategy {
    /**
     * Presents one document region as a CharacterIterator using absolute document offsets: begin
     * is the region offset and end is exclusive. current() returns DONE outside that range or on a
     * bad location.
     */
    static class DocumentCharacterIterator implements CharacterIterator {

        private IDocument fDocument;

        /**
         * All three positions stay -1 until setDocument is called.
         */
        private int fOffset = -1;

        private int fEndOffset = -1;

        private int fIndex = -1;


        public DocumentCharacterIterator(){
        }

        public void setDocument(IDocument document, IRegion region){
            fDocument = document;
            fOffset = region.getOffset();
            fEndOffset = fOffset + region.getLength();            
        }

        /*
         * @see java.text.CharacterIterator#first()
         */
        public char first() {
            fIndex = fOffset;
            return current();
        }

        /*
         * @see java.text.CharacterIterator#last()
         */
        public char last() {
            // For an empty region the index is set to the end, so current() yields DONE.
            fIndex = (fOffset < fEndOffset ? fEndOffset - 1 : fEndOffset);
            return current();
        }

        /*
         * @see java.text.CharacterIterator#current()
         */
        public char current() {
            if (fOffset <= fIndex && fIndex < fEndOffset)
                try {
                    return fDocument.getChar(fIndex);
                } catch (BadLocationException x) {
                }
            return DONE;
        }

        /*
         * @see java.text.CharacterIterator#next()
         */
        public char next() {
            // Moving past the end pins the index at the end offset and returns DONE.
            fIndex++;
            int e = getEndIndex();
            if (fIndex >= e) {
                fIndex = e;
                return DONE;
            }
            return current();
        }

        /*
         * @see java.text.CharacterIterator#previous()
         */
        public char previous() {
            // At the begin offset, DONE is returned without moving the index.
            if (fIndex == fOffset)
                return DONE;
            if (fIndex > fOffset)
                fIndex--;
            return current();
        }

        /*
         * @see java.text.CharacterIterator#setIndex(int)
         */
        public char setIndex(int position) {
            // No bounds check is made here; an out-of-range index only makes current() return
            // DONE.
            fIndex = position;
            return current();
        }

        /*
         * @see java.text.CharacterIterator#getBeginIndex()
         */
        public int getBeginIndex() {
            return fOffset;
        }

        /*
         * @see java.text.CharacterIterator#getEndIndex()
         */
        public int getEndIndex() {
            return fEndOffset;
        }

        /*
         * @see java.text.CharacterIterator#getIndex()
         */
        public int getIndex() {
            return fIndex;
        }

        /*
         * @see java.lang.Object#clone()
         */
        public Object clone() {
            // The copy refers to the same document and keeps the same range and position.
            DocumentCharacterIterator dci = new DocumentCharacterIterator();
            dci.fDocument = fDocument;
            dci.fIndex = fIndex;
            dci.fOffset = fOffset;
            dci.fEndOffset = fEndOffset;
            return dci;
        }
    }

    /**
     * Reused by every lookup, and re-pointed at the clicked line by setDocument each time.
     */
    private DocumentCharacterIterator fDocIter = new DocumentCharacterIterator();

    public JSDocDoubleClickStrategy(){
        super();
    }

    /*
     * @see ITextDoubleClickStrategy#doubleClicked(ITextViewer)
     */
    public void doubleClicked(ITextViewer textViewer) {

        // get selection
        int offset = textViewer.getSelectedRange().x;
        if (offset < 0)
            return;

        IDocument document = textViewer.getDocument();
        // A null region leaves the current selection unchanged.
        IRegion region = getWordRegion(document,offset);

        // update selection
        if (region != null)
            textViewer.setSelectedRange(region.getOffset(), region.getLength());
    }

    /**
     * Returns the word region for the given offset.
     */
    private IRegion getWordRegion(IDocument document,int offset){
        try {
            IRegion lineInfo = document.getLineInformationOfOffset(offset);
            
            // A click at the very end of a line selects nothing.
            if (offset == lineInfo.getOffset() + lineInfo.getLength()){
                return null;
            }
            
            fDocIter.setDocument(document,lineInfo);
            BreakIterator iter = BreakIterator.getWordInstance();
            iter.setText(fDocIter);

            // Boundaries before and after the click; where none exists, the line start or end is
            // used.
            int startOff = iter.preceding(offset);
            if (startOff == BreakIterator.DONE)
                startOff = lineInfo.getOffset();

            int endOff = iter.following(offset);
            if (endOff == BreakIterator.DONE)
                endOff = lineInfo.getOffset() + lineInfo.getLength();

            // When the click falls on a boundary, the longer neighbouring piece wins. In "ab cd",
            // clicking at 2 compares "ab" (2) with " " (1), so "ab" is selected.
            if (iter.isBoundary(offset)) {
                if (endOff - offset > offset - startOff)
                    startOff = offset;
                else
                    endOff = offset;
            }

            // always include JSDoc tags
            if(startOff > 0
            && document.getChar(startOff - 1) == '@'
            && Character.isJavaIdentifierPart(document.getChar(startOff))
            && (startOff == 1 || Character.isWhitespace(document.getChar(startOff - 2)) || document.getChar(startOff - 2) == '{')) {
           		// The '@' is included when it follows the document start, whitespace or '{', so
           		// "param" in " @param" becomes "@param". Otherwise, a one-character piece ending
           		// at the click right before an '@' triggers a retry at the next offset, selecting
           		// the tag after it.
           		startOff -= 1;
            } else if(endOff == offset 
            && endOff == startOff + 1
            && endOff < lineInfo.getOffset() + lineInfo.getLength() 
            && document.getChar(endOff) == '@') {
            	
            	//with break instance it does not seem possible to get *only* the '@' 
            	//character so just return the next word.
            	return getWordRegion(document, offset + 1);
            }  
            
            // An empty span, such as both boundaries collapsing onto the click, selects nothing.
            if (startOff == endOff)
                return null;

            return new Region(startOff, endOff - startOff);

        } catch (BadLocationException x) {
        }

        return null;
    }
}
