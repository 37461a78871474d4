package com.rallemex.ui.text;

import com.rallemex.ui.internal.UIPlugin;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultIndentLineAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.texteditor.ITextEditorExtension3;

/**
 * Base of the auto edit strategies of one partitioning.
 */
public abstract class AutoEditStrategy extends DefaultIndentLineAutoEditStrategy {

	protected String fPartitioning;

	public AutoEditStrategy(String partitioning) {
		fPartitioning = partitioning;
	}

	/**
	 * Returns whether the active editor is in smart insert mode.
	 */
	protected boolean isSmartMode() {
		IWorkbenchPage page = UIPlugin.getActivePage();
		if (page != null) {
			IEditorPart part = page.getActiveEditor();
			if (part instanceof ITextEditorExtension3) {
				ITextEditorExtension3 extension = (ITextEditorExtension3) part;
				return extension.getInsertMode() == ITextEditorExtension3.SMART_INSERT;
			}
		}
		return false;
	}

	protected boolean isLineDelimiter(IDocument document, String text) {
		String[] delimiters = document.getLegalLineDelimiters();
		if (delimiters != null)
			return TextUtilities.equals(delimiters, text) > -1;
		return false;
	}

	/**
	 * Returns the leading white space of the line holding the offset.
	 */
	protected String getLineIndentation(IDocument document, int offset) throws BadLocationException {
		// find start of line
		int adjustedOffset = (offset == document.getLength() ? offset - 1 : offset);
		if (adjustedOffset < 0)
			return "";
		IRegion line = document.getLineInformationOfOffset(adjustedOffset);
		int start = line.getOffset();
		// find white spaces
		int end = findEndOfWhiteSpace(document, start, line.getOffset() + line.getLength());
		return document.get(start, end - start);
	}
}
