package com.rallemex.js.internal.actions;

import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPartitioningException;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.ui.texteditor.ITextEditor;

public class RemoveBlockCommentAction extends BlockCommentAction {

	/**
	 * Creates a new uncomment action.
	 * 
	 * @param bundle
	 * @param prefix
	 * @param editor
	 */
	public RemoveBlockCommentAction(ResourceBundle bundle, String prefix, ITextEditor editor) {
		super(bundle, prefix, editor);
	}

	/**
	 * Returns <code>true</code> if <code>selection</code> is not
	 * <code>null</code> and not empty, and <code>false</code> otherwise.
	 */
	@Override
	protected boolean isValidSelection(ITextSelection selection) {
		return selection != null && !selection.isEmpty();
	}

	/**
	 * Removes the block comment characters from each comment partition
	 * touched by the selection.
	 */
	@Override
	protected void runInternal(final ITextSelection selection, IDocumentExtension3 doc, Edit.EditFactory factory)
			throws BadPartitioningException, BadLocationException {

		final List<Edit> edits = new LinkedList();
		// The same length is cut from both ends of a comment partition, so the closing marker is
		// taken to be as long as the opening one.
		final int removeLength = getCommentStart().length();
		final int start = selection.getOffset();
		final int end = start + selection.getLength();
		final String partitioning = "___js_partitioning";
		ITypedRegion partition = doc.getPartition(partitioning, start, false);
		int partitionStart = partition.getOffset();
		int partitionEnd = partitionStart + partition.getLength();

		// Walks every partition that ends before the selection ends; each next partition is looked
		// up at the previous partition's end offset.
		while (partitionEnd < end) {
			if (partition.getType() == "__js_multiline_comment") {
				edits.add(factory.createEdit(partitionStart, removeLength, ""));
				// Offset of the closing marker: with a partition at 10 of length 20 and a marker
				// length of 2, the edit covers 28..29.
				edits.add(factory.createEdit(partitionEnd - removeLength, removeLength, ""));
			}
			partition = doc.getPartition(partitioning, partitionEnd, false);
			partitionStart = partition.getOffset();
			partitionEnd = partitionStart + partition.getLength();
		}
		// the last partition reaches past the end of the selection
		if (partition.getType() == "__js_multiline_comment") {
			edits.add(factory.createEdit(partitionStart, removeLength, ""));
			edits.add(factory.createEdit(partitionEnd - removeLength, removeLength, ""));
		}

		// All offsets were computed against the unchanged document, and the edits are applied
		// together in one call.
		executeEdits(edits);
	}

}
