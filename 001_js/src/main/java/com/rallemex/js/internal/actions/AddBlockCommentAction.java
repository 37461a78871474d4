package com.rallemex.js.internal.actions;

import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPartitioningException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Encloses the selection in one block comment. A selection that starts or ends inside a string
 * or comment is widened to the whole partition, and the markers of block comments inside it are
 * removed, since block comments do not nest.
 */
public class AddBlockCommentAction extends BlockCommentAction {

	public AddBlockCommentAction(ResourceBundle bundle, String prefix, ITextEditor editor) {
		super(bundle, prefix, editor);
	}

	protected boolean isValidSelection(ITextSelection selection) {
		return selection != null && !selection.isEmpty() && selection.getLength() > 0;
	}

	protected void runInternal(ITextSelection selection, IDocumentExtension3 doc,
			Edit.EditFactory factory) throws BadPartitioningException, BadLocationException {
		final String partitioning = "___js_partitioning";
		final List<Edit> edits = new LinkedList();
		int start = selection.getOffset();
		int end = start + selection.getLength();

		ITypedRegion first = doc.getPartition(partitioning, start, false);
		if (!IDocument.DEFAULT_CONTENT_TYPE.equals(first.getType()))
			start = first.getOffset();
		ITypedRegion last = doc.getPartition(partitioning, end - 1, false);
		if ("__js_singleline_comment".equals(last.getType())) {
			// a line comment is taken to its line's end, without the line break
			IRegion line = ((IDocument) doc).getLineInformationOfOffset(end - 1);
			end = Math.max(end, line.getOffset() + line.getLength());
		} else if (!IDocument.DEFAULT_CONTENT_TYPE.equals(last.getType()))
			end = Math.max(end, last.getOffset() + last.getLength());

		boolean keepStart = false;
		boolean keepEnd = false;
		ITypedRegion partition = first;
		while (true) {
			if (isBlockComment(partition.getType())) {
				int pStart = partition.getOffset();
				int pEnd = pStart + partition.getLength();
				boolean closed = isClosed((IDocument) doc, pStart, pEnd);
				// the comment at the start keeps its opening marker, the one at the end its closing one
				if (pStart == start)
					keepStart = true;
				else
					edits.add(factory.createEdit(pStart, getCommentStart().length(), ""));
				if (closed) {
					if (pEnd == end)
						keepEnd = true;
					else
						edits.add(factory.createEdit(pEnd - getCommentEnd().length(), getCommentEnd().length(), ""));
				}
			}
			int next = partition.getOffset() + partition.getLength();
			if (next >= end)
				break;
			partition = doc.getPartition(partitioning, next, false);
		}

		if (!keepStart)
			edits.add(0, factory.createEdit(start, 0, getCommentStart()));
		if (!keepEnd)
			edits.add(factory.createEdit(end, 0, getCommentEnd()));
		executeEdits(edits);
	}

	private static boolean isBlockComment(String type) {
		return "__js_multiline_comment".equals(type) || "__js_jsdoc".equals(type);
	}

	private boolean isClosed(IDocument doc, int start, int end) throws BadLocationException {
		String endMarker = getCommentEnd();
		return end - start >= 4 && endMarker.equals(doc.get(end - endMarker.length(), endMarker.length()));
	}
}
