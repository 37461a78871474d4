package com.rallemex.js.internal.actions;

import com.rallemex.js.internal.JSPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.TextEditorAction;

/**
 * Text operation action to toggle comments of the selected lines of code. Works
 * for multiple languages. This action is applicable to instances of
 * {@link ITextEditor}. The languages-specific comment prefixes have to be
 * configured using {@link #configure(ISourceViewer, SourceViewerConfiguration)}
 * . Lines of the selections are toggled according to the document's content
 * type. If the lines of the selection are all commented, they are
 * uncommented, otherwise the selection is commented out.
 */
public class ToggleCommentAction extends TextEditorAction {

	/**
	 * The prefixes, as <code>Map</code> with <code>String</code> keys
	 * (partition content types) and <code>String[]</code> values (prefix
	 * arrays).
	 */
	private Map fPrefixesMap;

	/** The document partitioning */
	private String fDocumentPartitioning;

	/** The text operation target. */
	private ITextOperationTarget fOperationTarget;

	/**
	 * Creates a new toggle comment action.
	 * 
	 * @param bundle
	 *            the resource bundle
	 * @param prefix
	 *            the prefix to prepend to the various resource keys
	 *            (described in <code>ResourceAction</code> constructor), or
	 *            <code>null</code> if none
	 * @param editor
	 *            the text editor
	 * @see org.eclipse.ui.texteditor.ResourceAction#ResourceAction(ResourceBundle,
	 *      String)
	 */
	public ToggleCommentAction(ResourceBundle bundle, String prefix, ITextEditor editor) {
		super(bundle, prefix, editor);
	}

	/*
	 * @see
	 * org.eclipse.ui.texteditor.ITextEditorAction#setEditor(org.eclipse.ui
	 * .texteditor.ITextEditor)
	 */
	@Override
	public void setEditor(ITextEditor editor) {
		super.setEditor(editor);
		// Drops the cached target so the next update() fetches it from the new editor.
		this.fOperationTarget = null;
	}

	/*
	 * @see org.eclipse.jface.action.IAction#update()
	 */
	@Override
	public void update() {
		super.update();

		// Read-only editors disable the action before any adapter lookup.
		if (!canModifyEditor()) {
			setEnabled(false);
			return;
		}

		ITextEditor editor = getTextEditor();
		if ((fOperationTarget == null) && (editor != null)) {
			// The class object is loaded once and kept in a static field for later adapter
			// lookups.
			fOperationTarget = (ITextOperationTarget) editor.getAdapter(iTextOperationTargetClass == null
					? (iTextOperationTargetClass = loadClass("org.eclipse.jface.text.ITextOperationTarget"))
					: iTextOperationTargetClass);
		}

		// Both operations must be supported, because run() may pick either one.
		boolean isEnabled = ((fOperationTarget != null) && fOperationTarget.canDoOperation(ITextOperationTarget.PREFIX)
				&& fOperationTarget.canDoOperation(ITextOperationTarget.STRIP_PREFIX));
		setEnabled(isEnabled);
	}

	/*
	 * @see org.eclipse.jface.action.IAction#run()
	 */
	public void run() {
		// Does nothing until configure() has set the partitioning and prefixes.
		if (fOperationTarget == null || fDocumentPartitioning == null || fPrefixesMap == null) {
			return;
		}

		ITextEditor editor = getTextEditor();
		if (editor == null) {
			return;
		}

		// Stops if the editor input cannot be made editable.
		if (!validateEditorInputState()) {
			return;
		}

		int operationCode;
		// Uncomments only when every line is already commented; any mixed selection is commented.
		if (isSelectionCommented(editor.getSelectionProvider().getSelection())) {
			operationCode = ITextOperationTarget.STRIP_PREFIX;
		} else {
			operationCode = ITextOperationTarget.PREFIX;
		}

		if (fOperationTarget.canDoOperation(operationCode)) {
			fOperationTarget.doOperation(operationCode);
		}
	}

	/**
	 * Prepares the action to be used with given source viewer and configuration.
	 * Must be called before the actions execution methods are called.
	 * 
	 * @param sourceViewer
	 *            the source viewer
	 * @param configuration
	 *            the source viewer configuration
	 */
	public void configure(ISourceViewer sourceViewer, SourceViewerConfiguration configuration) {
		// Cleared first, so if configuration fails part way, run() sees a null map and does
		// nothing.
		fPrefixesMap = null;

		String[] types = configuration.getConfiguredContentTypes(sourceViewer);
		Map prefixesMap = new HashMap(types.length);
		for (int i = 0; i < types.length; i++) {
			String contentType = types[i];
			String[] prefixes = configuration.getDefaultPrefixes(sourceViewer, contentType);
			// Content types without prefixes get no map entry; isSelectionCommented then skips
			// their partitions.
			if (prefixes != null && prefixes.length > 0) {

				// check for empty prefixes
				int illegalPrefixCount = 0;
				for (int j = 0; j < prefixes.length; j++) {
					// An empty prefix would match at the start of every line and make any line
					// look commented.
					if (prefixes[j].length() == 0) {
						++illegalPrefixCount;
					}
				}

				if (illegalPrefixCount > 0) {
					// For example, three prefixes with one empty give a new array of two, in the
					// original order.
					String[] newPrefixes = new String[prefixes.length - illegalPrefixCount];
					for (int j = 0, z = 0; j < prefixes.length; j++) {
						String prefix = prefixes[j];
						if (prefix.length() != 0) {
							newPrefixes[z] = prefix;
							++z;
						}
					}

					prefixes = newPrefixes;
				}

				prefixesMap.put(contentType, prefixes);
			}
		}

		fPrefixesMap = prefixesMap;
		fDocumentPartitioning = configuration.getConfiguredDocumentPartitioning(sourceViewer);
	}

	/**
	 * Returns <code>true</code> if the selection is commented out.
	 * <ul>
	 * <li>All partitions of the selection need to have prefixes</li>
	 * <li>All complete lines of each partition have to be commented out</li>
	 * </ul>
	 * 
	 * @param selection
	 *            the selection to check
	 * @return <code>true</code> if the selection is commented
	 */
	private boolean isSelectionCommented(ISelection selection) {

		if (!(selection instanceof ITextSelection)) {
			return false;
		}

		ITextSelection textSelection = (ITextSelection) selection;
		// A negative line number means the selection carries no usable line information.
		if (textSelection.getStartLine() < 0 || textSelection.getEndLine() < 0) {
			return false;
		}

		IDocument document = getTextEditor().getDocumentProvider().getDocument(getTextEditor().getEditorInput());
		try {
			// expand selection to line borders
			IRegion block = getTextBlockFromSelection(textSelection, document);

			// get the partitions of the region
			ITypedRegion[] regions = TextUtilities.computePartitioning(document, fDocumentPartitioning, block
					.getOffset(), block.getLength(), false);

			// Holds a start and end line per region: region i uses entries 2i and 2i+1.
			int[] lines = new int[2 * regions.length]; // start and end line of
			// each region
			int lineCount = 0;
			for (int i = 0, j = 0; i < regions.length; i++, j += 2) {
				lines[j] = getFirstCompleteLineOfRegion(regions[i], document);

				int length = regions[i].getLength();
				// Points at the region's last character; an empty region keeps its own offset.
				int offset = regions[i].getOffset() + length;
				if (length > 0) {
					--offset;
				}

				// A region with no complete line is marked -1 at both ends.
				lines[j + 1] = lines[j] == -1 ? -1 : document.getLineOfOffset(offset);
				lineCount += lines[j + 1] - lines[j] + 1;
			}

			// for each partition: check if its lines are commented out
			for (int i = 0, j = 0; i < regions.length; i++, j += 2) {
				String[] prefixes = (String[]) fPrefixesMap.get(regions[i].getType());
				// Partitions without prefixes or without a complete line do not count against the
				// result; any other partition with an uncommented line ends the check with false.
				if (prefixes == null || prefixes.length <= 0 || lines[j] < 0 || lines[j + 1] < 0
						|| isBlockCommented(lines[j], lines[j + 1], prefixes, document)) {
					continue;
				}
				return false;
			}

		} catch (BadLocationException x) {
			JSPlugin.log(x);
			return false;
		}
		// Also true when no partition had lines to check.
		return true;
	}

	/**
	 * Returns the lines including the complete selection.
	 * 
	 * @param selection
	 *            the original text selection
	 * @param document
	 *            the document
	 * @return the adapted region
	 */
	private IRegion getTextBlockFromSelection(ITextSelection selection, IDocument document) {
		try {
			// Starts the block at the beginning of the selection's first line.
			IRegion line = document.getLineInformationOfOffset(selection.getOffset());
			int length;
			if (selection.getLength() == 0) {
				// An empty selection covers the whole line the caret is on.
				length = line.getLength();
			} else {
				// Extends to the selection end: a line at 10 and a selection at 14 of length 6
				// give a block from 10 of length 10.
				length = selection.getLength() + (selection.getOffset() - line.getOffset());
			}
			return new Region(line.getOffset(), length);
		} catch (BadLocationException x) {
			JSPlugin.log(x);
			// Callers receive null when the offset is outside the document.
			return null;
		}
	}

	/**
	 * Returns the first line that is fully included in <code>region</code>.
	 * 
	 * @param region
	 *            the region
	 * @param document
	 *            the document
	 * @return the first line that is completely covered by <code>region</code>
	 *         , or -1 if there is no line completely covered by
	 *         <code>region</code>
	 */
	private int getFirstCompleteLineOfRegion(IRegion region, IDocument document) {

		int startLine;

		try {
			startLine = document.getLineOfOffset(region.getOffset());

			int offset = document.getLineOffset(startLine);
			// The region starts exactly at a line start, so that line is complete.
			if (offset >= region.getOffset()) {
				return startLine;
			}

			startLine++;

			offset = document.getLineOffset(startLine);
			// The next line starts after the region ends, so no line lies fully inside it.
			if (offset > region.getOffset() + region.getLength()) {
				return -1;
			}

			return startLine;

		}

		catch (BadLocationException x) {
			JSPlugin.log(x);
			return -1;
		}
	}

	/**
	 * Returns <code>true</code> if all lines in
	 * <code>[startLine, endLine]</code> are prefixed by one element of
	 * <code>prefixes</code>. Whitespace before the prefix is ignored.
	 * 
	 * @param document
	 *            the document
	 * @param startLine
	 *            start line
	 * @param endLine
	 *            end line
	 * @param prefixes
	 *            the prefixes
	 * 
	 * @return <code>true</code> if all lines are prefixed by one element of
	 *         <code>prefixes</code>, ignoring whitespace before the prefix
	 */
	private boolean isBlockCommented(int startLine, int endLine, String[] prefixes, IDocument document) {
		try {
			// check for occurrences of prefixes at the beginning of each line
			for (int i = startLine; i <= endLine; i++) {
				IRegion line = document.getLineInformation(i);
				String text = document.get(line.getOffset(), line.getLength());
				// found[0] is the offset in the line of the earliest matching prefix, or -1 if
				// none matches.
				int[] found = TextUtilities.indexOf(prefixes, text, 0);
				if (found[0] == -1) {
					return false;
				}

				// Only whitespace may precede the prefix for the line to count as commented.
				text = document.get(line.getOffset(), found[0]);
				text = text.trim();
				if (text.length() != 0) {
					return false;
				}

			}
			return true;
		}

		catch (BadLocationException x) {
			JSPlugin.log(x);
		}
		// A bad line index makes the block count as not commented.
		return false;
	}

	// cached class object used for the adapter lookup
	static Class iTextOperationTargetClass;

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			// Rethrows as an error, keeping the original exception as its cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
		}
	}

}
