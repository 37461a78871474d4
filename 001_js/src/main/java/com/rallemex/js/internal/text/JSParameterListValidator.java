package com.rallemex.js.internal.text;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationExtension;
import org.eclipse.jface.text.contentassist.IContextInformationPresenter;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;

/**
 * Keeps a parameter hint open while the caret stays inside the argument list, and shows the
 * parameter at the caret in bold. Brackets and commas inside strings, comments and regexps are
 * not counted.
 */
public class JSParameterListValidator implements IContextInformationValidator,
		IContextInformationPresenter {

	private Partitioner fPartitioner;
	private int fPosition;
	private ITextViewer fViewer;
	private IContextInformation fInformation;
	private int fCurrentParameter;

	public JSParameterListValidator(Partitioner partitioner) {
		fPartitioner = partitioner;
	}

	public void install(IContextInformation info, ITextViewer viewer, int offset) {
		fPosition = offset;
		if (info instanceof IContextInformationExtension) {
			int pos = ((IContextInformationExtension) info).getContextInformationPosition();
			if (pos >= 0)
				fPosition = pos;
		}
		fViewer = viewer;
		fInformation = info;
		fCurrentParameter = -1;
	}

	public boolean isContextInformationValid(int offset) {
		try {
			if (offset < fPosition)
				return false;
			IDocument document = fViewer.getDocument();
			return count(document, fPosition, offset, true) >= 0;
		} catch (BadLocationException x) {
			return false;
		}
	}

	public boolean updatePresentation(int offset, TextPresentation presentation) {
		int current;
		try {
			current = count(fViewer.getDocument(), fPosition, offset, false);
		} catch (BadLocationException x) {
			return false;
		}
		if (current < 0 || current == fCurrentParameter)
			return false;
		fCurrentParameter = current;

		String s = fInformation.getInformationDisplayString();
		int start = 0;
		for (int i = 0; i < current && start != -1; i++) {
			start = s.indexOf(", ", start);
			if (start != -1)
				start += 2;
		}
		presentation.clear();
		if (start == -1)
			return true;
		int end = s.indexOf(", ", start);
		if (end == -1)
			end = s.length();
		presentation.addStyleRange(new StyleRange(start, end - start, null, null, SWT.BOLD));
		return true;
	}

	/**
	 * Counts from start to end in code partitions. With brackets, returns -1 once the list is
	 * closed and otherwise 0; without, returns the number of top-level commas, the index of the
	 * current parameter, or -1 once the list is closed.
	 */
	private int count(IDocument document, int start, int end, boolean brackets)
			throws BadLocationException {
		fPartitioner.setDocument(document);
		int depth = 0;
		int commas = 0;
		for (int i = start; i < end; i++) {
			if (!fPartitioner.valid(i))
				continue;
			char c = document.getChar(i);
			switch (c) {
			case '(':
			case '[':
			case '{':
				depth++;
				break;
			case ')':
			case ']':
			case '}':
				if (--depth < 0)
					return -1;
				break;
			case ',':
				if (depth == 0)
					commas++;
				break;
			}
		}
		return brackets ? 0 : commas;
	}
}
