/*
 * Presents a range of an IDocument both as a CharacterIterator, whose indexes are document
 * offsets, and as a CharSequence, whose indexes count from the start of the range. The range is
 * fixed when the object is made, and subSequence and clone make new objects over the same
 * document.
 */
package com.rallemex.js.internal.text;

import java.text.CharacterIterator;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

/**
 * A character iterator over a whole document. Indexes are document offsets.
 */
public class DocumentCharacterIterator implements CharacterIterator, CharSequence {

	private final IDocument fDocument;
	private final int fFirst;
	private final int fLast;
	private int fIndex;

	public DocumentCharacterIterator(IDocument document) {
		// The end is the document length at this moment, and later edits do not move it.
		this(document, 0, document.getLength());
	}

	private DocumentCharacterIterator(IDocument document, int first, int last) {
		fDocument = document;
		fFirst = first;
		fLast = last;
		fIndex = first;
	}

	public char first() {
		return setIndex(fFirst);
	}

	public char last() {
		// On an empty range the index goes to the end and DONE is returned.
		return setIndex(fFirst == fLast ? fLast : fLast - 1);
	}

	public char current() {
		if (fIndex >= fFirst && fIndex < fLast) {
			// An offset in the range that the document no longer holds reads as DONE instead of
			// throwing.
			try {
				return fDocument.getChar(fIndex);
			} catch (BadLocationException e) {
			}
		}
		return DONE;
	}

	public char next() {
		// The index is clamped at the end, so repeated calls stay at fLast and keep returning
		// DONE.
		return setIndex(Math.min(fIndex + 1, fLast));
	}

	public char previous() {
		if (fIndex > fFirst)
			return setIndex(fIndex - 1);
		return DONE;
	}

	public char setIndex(int position) {
		if (position < fFirst || position > fLast)
			throw new IllegalArgumentException();
		fIndex = position;
		return current();
	}

	public int getBeginIndex() {
		return fFirst;
	}

	public int getEndIndex() {
		return fLast;
	}

	public int getIndex() {
		return fIndex;
	}

	public Object clone() {
		DocumentCharacterIterator copy = new DocumentCharacterIterator(fDocument, fFirst, fLast);
		copy.fIndex = fIndex;
		return copy;
	}

	public int length() {
		return fLast - fFirst;
	}

	public char charAt(int index) {
		if (index < 0 || index >= length())
			throw new IndexOutOfBoundsException();
		try {
			return fDocument.getChar(fFirst + index);
		} catch (BadLocationException e) {
			throw new IndexOutOfBoundsException();
		}
	}

	public CharSequence subSequence(int start, int end) {
		if (start < 0 || end > length() || start > end)
			throw new IndexOutOfBoundsException();
		return new DocumentCharacterIterator(fDocument, fFirst + start, fFirst + end);
	}

	public String toString() {
		try {
			return fDocument.get(fFirst, length());
		} catch (BadLocationException e) {
			return "";
		}
	}
}
