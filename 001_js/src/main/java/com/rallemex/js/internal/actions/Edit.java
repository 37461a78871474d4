/*
 * Defers document replacements so that a batch can be computed against the unchanged text and
 * applied later. The first createEdit registers a position category and a DefaultPositionUpdater
 * on the document, and each edit gets its own Position, which the updater shifts as earlier
 * replacements change the text. perform replaces at the position's current offset. release must
 * follow to unregister the updater and the category.
 */
package com.rallemex.js.internal.actions;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.DefaultPositionUpdater;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IPositionUpdater;
import org.eclipse.jface.text.Position;

/**
 * A replacement whose offset is a document position, so that it stays right while the edits
 * made before it are applied.
 */
public class Edit {

	/**
	 * Creates edits on one document and tracks their positions until released.
	 */
	public static class EditFactory {

		/**
		 * Every factory uses this one category, so two factories working on the same document
		 * share it.
		 */
		private static final String CATEGORY = "__block_comment_edits";

		private final IDocument fDocument;
		private IPositionUpdater fUpdater;

		public EditFactory(IDocument document) {
			fDocument = document;
		}

		/**
		 * Only the offset is tracked; the length and the replacement text stay as given.
		 */
		public Edit createEdit(int offset, int length, String text) throws BadLocationException {
			if (!fDocument.containsPositionCategory(CATEGORY)) {
				fDocument.addPositionCategory(CATEGORY);
				fUpdater = new DefaultPositionUpdater(CATEGORY);
				fDocument.addPositionUpdater(fUpdater);
			}
			// A zero-length position moves with insertions and deletions that happen before it.
			Position position = new Position(offset);
			try {
				fDocument.addPosition(CATEGORY, position);
			} catch (BadPositionCategoryException e) {
				Assert.isTrue(false);
			}
			return new Edit(fDocument, length, text, position);
		}

		/**
		 * Does nothing when createEdit was never called, because the category is then absent.
		 */
		public void release() {
			if (fDocument != null && fDocument.containsPositionCategory(CATEGORY)) {
				fDocument.removePositionUpdater(fUpdater);
				try {
					fDocument.removePositionCategory(CATEGORY);
				} catch (BadPositionCategoryException e) {
					Assert.isTrue(false);
				}
			}
		}
	}

	private final IDocument fDocument;
	private final Position fPosition;
	private final int fLength;
	private final String fReplacement;

	Edit(IDocument document, int length, String replacement, Position position) {
		fDocument = document;
		fLength = length;
		fReplacement = replacement;
		fPosition = position;
	}

	public void perform() throws BadLocationException {
		fDocument.replace(fPosition.getOffset(), fLength, fReplacement);
	}
}
