/*
 * Selects text on a double-click. If the pair matcher finds a bracket pair at the caret, the text
 * between the brackets is selected; otherwise the identifier around the caret is selected.
 */
package com.rallemex.js.internal.text;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextViewer;

public class JSDoubleClickStrategy implements ITextDoubleClickStrategy 
{
	protected final static char[] BRACKETS = { '{', '}', '(', ')',  '[', ']'  }; 
	
	/** The pair matcher for script sources */
	protected JSPairMatcher fPairMatcher;
	
	/**
	 * Creates a new JavaScript double click strategy.
	 */
	public JSDoubleClickStrategy(Partitioner parition)
	{
		fPairMatcher= new JSPairMatcher(parition, BRACKETS);
	}
	
	/*
	 * @see ITextDoubleClickStrategy#doubleClicked
	 */
	public void doubleClicked(ITextViewer part) 
	{
		int offset= part.getSelectedRange().x;
		if (offset < 0)
			return;
		IDocument text = part.getDocument();
		IRegion region = fPairMatcher.match(text, offset);
		// A region under length 2 has no pair of brackets to strip. Otherwise both brackets are
		// left out, so a match at 10 of length 6 selects 4 characters starting at 11.
		if (region == null || region.getLength() < 2)
			selectWord(part, text, offset);
		else
			part.setSelectedRange(region.getOffset() + 1, region.getLength() - 2);
	}
	
	protected void selectWord(ITextViewer part, IDocument doc, int caret) 
	{
		int start = caret;
		int end = caret;
		
		try 
		{			
			// For "foo bar" with the caret at 5, start stops at 3 and end at 7, so "bar" is
			// selected from 4. The length test lets a caret at the very end of the document step
			// back without reading past the end.
			while (start >= 0 && (start == doc.getLength() || Character.isJavaIdentifierPart(doc.getChar(start))))
				--start;
			
			int docLength = doc.getLength();
			while (end < docLength && Character.isJavaIdentifierPart(doc.getChar(end)))				
				++end;
			
			// start points one before the first identifier character
			if (start == end)
				part.setSelectedRange(start, 0);
			else
				part.setSelectedRange(start + 1, end - start - 1);
		} catch (BadLocationException x) {
		}
	}
	
	
}
