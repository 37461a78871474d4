/*
 * Holds one completion proposal: a replacement range in the document, the text to insert, a cursor
 * position inside that text, an icon, a label, a relevance, trigger characters and an optional
 * DocInfo. As the user keeps typing, validate and isValidFor filter the proposal against its label
 * and stretch the range over the typed characters. apply then writes the text plus any trigger
 * character into the document, and getSelection places the caret at the stored cursor position.
 * Hover text and context information are both derived from the DocInfo, and the context
 * information is cached after its first computation.
 */
package com.rallemex.js.internal.text;

import com.rallemex.js.internal.text.hover.JSTextHover;
import com.rallemex.js.parser.DocInfo;
import com.rallemex.ui.text.IRelevanceSupport;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension2;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class JSCompletionProposal implements ICompletionProposal, ICompletionProposalExtension, ICompletionProposalExtension2, IRelevanceSupport
{

	protected int fOffset;

	protected int fLength;

	protected Image fImage;

	protected int fRelevance;
	
	/**
	 * Caret position within the replacement text, counted from its start; it begins at the end and
	 * may be moved by the collector or by apply.
	 */
	protected int fCursorPosition;
	
	protected String fDisplayString;

	protected String fReplacementString;

	protected char[] fTriggerCharacters;
	
	protected DocInfo docInfo;
	
	/**
	 * Set once context information has been computed or assigned, so a null result is cached too.
	 */
	private boolean fContextInformationComputed;

	private IContextInformation fContextInformation;
	
	/**
	 * The cursor starts after the last character; a null label falls back to the replacement text.
	 */
	public JSCompletionProposal(String replacementString, int replacementOffset, int replacementLength, Image image, String displayString, int relevance)
	{
		fOffset = replacementOffset;
		fLength = replacementLength;
		fImage = image;
		fRelevance = relevance;
		fReplacementString = replacementString;
		fCursorPosition = fReplacementString.length();
		fDisplayString = (displayString != null) ? displayString : fReplacementString;
	}

	public void apply(IDocument document)
	{
		// Applies with no trigger at the current end of the range, so the range is not extended.
		apply(document, (char)0, fOffset + fLength);
	}

	public void apply(ITextViewer viewer, char trigger, int stateMask, int offset)
	{
		apply(viewer.getDocument(), trigger, offset);
	}

	public void apply(IDocument document, char trigger, int offset)
	{
		int currEnd = fOffset + fLength;

		String strToReplace;
		
		// If the caret has moved past the range end, the range grows to cover the extra
		// characters, e.g. offset 18, length 2 and caret 23 give length 5.
		int delta = offset - currEnd;
		if (delta > 0)
		{
			fLength += delta;
		}
		if (trigger == (char)0)
		{
			strToReplace = fReplacementString;
		}
		else if (trigger == '(' && fTriggerCharacters == JSCompletionCollector.METHOD_TRIGGERS)
		{
			// For a method without parameters the replacement already ends in "()". Typing '('
			// then inserts nothing extra, and the caret steps back between the parentheses.
			strToReplace = fReplacementString;
			fCursorPosition--;
		}
		else
		{
			// Other triggers are inserted at the cursor unless the character before it is the
			// same. For example, "bar" with '.' becomes "bar." with the cursor at 4, while "run()"
			// with the cursor at 4 and trigger '(' stays unchanged.
			StringBuffer buf = new StringBuffer(fReplacementString);
			if (fCursorPosition > 0 && fCursorPosition <= buf.length() && buf.charAt(fCursorPosition - 1) != trigger)
			{
				buf.insert(fCursorPosition, trigger);
				fCursorPosition++;
			}
			strToReplace = buf.toString();
		}
		try
		{
			// The document is changed only when its text differs. A range outside the document
			// leaves it untouched, because the exception is swallowed.
			String string = document.get(fOffset, fLength);
			if (!string.equals(strToReplace))
			{
				document.replace(fOffset, fLength, strToReplace);
			}
		}
		catch (BadLocationException x)
		{
			// ignore
		}
	}
	
	public String getAdditionalProposalInfo()
	{
		return docInfo != null ? JSTextHover.getHoverInfo(docInfo) : null;
	}

	public void setAdditionalProposalInfo(DocInfo docInfo)
	{
		this.docInfo = docInfo;
	}
	
	public int getOffset()
	{
		return fOffset;
	}

	public void setOffset(int offset)
	{
		fOffset = offset;
	}

	public int getLength()
	{
		return fLength;
	}

	public void setLength(int length)
	{
		fLength = length;
	}

	public String getReplacementString()
	{
		return fReplacementString;
	}

	public void setReplacementString(String string)
	{
		fReplacementString = string;
	}

	public String getDisplayString()
	{
		return fDisplayString;
	}

	public Image getImage()
	{
		return fImage;
	}

	public Point getSelection(IDocument document)
	{
		// Zero-length selection that puts the caret at the cursor position inside the inserted
		// text.
		return new Point(fOffset + fCursorPosition, 0);
	}

	public IContextInformation getContextInformation()
	{
		if (!fContextInformationComputed)
		{
			fContextInformationComputed = true;
			if (docInfo != null)
			{
				fContextInformation = JSContentAssistProcessor.createContextInformation(docInfo);
			}
		}
		return fContextInformation;
	}

	public void setContextInformation(IContextInformation contextInformation)
	{
		fContextInformationComputed = true;
		fContextInformation = contextInformation;
	}

	/**
	 * Without context information the position is one before the range start; otherwise it is the
	 * cursor position in the document.
	 */
	public int getContextInformationPosition()
	{
		if (getContextInformation() == null)
		{
			return fOffset - 1;
		}
		return fOffset + getCursorPosition();
	}

	public int getRelevance()
	{
		return fRelevance;
	}

	public void setRelevance(int relevance)
	{
		fRelevance = relevance;
	}

	public void setImage(Image image)
	{
		fImage = image;
	}

	public char[] getTriggerCharacters()
	{
		return fTriggerCharacters;
	}

	public void setTriggerCharacters(char[] triggerCharacters)
	{
		fTriggerCharacters = triggerCharacters;
	}

	public int getCursorPosition()
	{
		return fCursorPosition;
	}

	public void setCursorPosition(int cursorPosition)
	{
		Assert.isTrue(cursorPosition >= 0);
		fCursorPosition = cursorPosition;
	}

	public boolean isValidFor(IDocument document, int offset)
	{
		return validate(document, offset, null);
	}

	/**
	 * Valid while the caret is at or after the range start and the typed text matches the start of
	 * the label, ignoring case. For an accepted event the range length follows the net change,
	 * e.g. typing one character adds 1 and a backspace (empty text, length 1) subtracts 1.
	 */
	public boolean validate(IDocument document, int offset, DocumentEvent event)
	{
		if (offset < fOffset)
		{
			return false;
		}

		boolean validated = startsWith(document, offset, fDisplayString);

		if (validated && event != null)
		{
			int newLength = (event.fText == null ? 0 : event.fText.length()) - event.fLength;
			fLength += newLength;
		}

		return validated;
	}

	public void selected(ITextViewer viewer, boolean smartToggle)
	{
	}

	public void unselected(ITextViewer viewer)
	{
	}

	/**
	 * Compares the document text from the range start up to offset with the same number of leading
	 * characters of string. An offset beyond the string's end fails. For example, label "foo -
	 * Bar" matches typed "FO".
	 */
	protected boolean startsWith(IDocument document, int offset, String string)
	{
		int length = (string == null ? 0 : string.length());
		if (offset > fOffset + length)
		{
			return false;
		}
		try
		{
			int start = fOffset;
			int off = offset - start;
			String docContent = document.get(start, off);
			return string.substring(0, off).equalsIgnoreCase(docContent);
		}
		catch (BadLocationException x)
		{
			return false;
		}
	}
}
