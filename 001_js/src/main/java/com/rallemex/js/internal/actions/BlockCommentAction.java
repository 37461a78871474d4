/*
 * Base for actions that add or remove block comment delimiters in a script editor. run refuses to
 * act unless the action is enabled, the input can be edited, the selection is textual and valid,
 * and the document supports partitions. It then opens a compound change on the editor's rewrite
 * target and lets the subclass compute Edit objects through one shared EditFactory. The factory is
 * released and the compound change is closed in a finally block. update limits enablement to
 * editors whose input can be modified.
 */
package com.rallemex.js.internal.actions;

import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPartitioningException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IRewriteTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorExtension2;
import org.eclipse.ui.texteditor.TextEditorAction;

/**
 * Common block comment code: checks the editor and selection, then lets the subclass compute its
 * edits against the unchanged document, and applies them as one undoable change.
 */
public abstract class BlockCommentAction extends TextEditorAction {

	protected BlockCommentAction(ResourceBundle bundle, String prefix, ITextEditor editor) {
		super(bundle, prefix, editor);
	}

	public void run() {
		if (!isEnabled())
			return;
		ITextEditor editor = getTextEditor();
		if (editor == null || !validateEditorInputState())
			return;
		ITextSelection selection = getCurrentSelection();
		if (!isValidSelection(selection))
			return;

		IDocumentProvider docProvider = editor.getDocumentProvider();
		IEditorInput input = editor.getEditorInput();
		if (docProvider == null || input == null)
			return;
		IDocument document = docProvider.getDocument(input);
		// runInternal queries partitions, so a document without IDocumentExtension3 is left
		// untouched.
		if (!(document instanceof IDocumentExtension3))
			return;

		// The compound change is opened only when a target exists, and it is closed under the same
		// condition, so begin and end calls stay paired.
		IRewriteTarget target = editor.getAdapter(IRewriteTarget.class);
		if (target != null)
			target.beginCompoundChange();
		Edit.EditFactory factory = new Edit.EditFactory(document);
		try {
			runInternal(selection, (IDocumentExtension3) document, factory);
		} catch (BadLocationException e) {
			// the selection or the partitions changed meanwhile: do nothing
		} catch (BadPartitioningException e) {
			// the document is not partitioned for scripts: do nothing
		} finally {
			// Release removes the tracking positions and their updater even when runInternal
			// threw, so nothing stays registered on the document.
			factory.release();
			if (target != null)
				target.endCompoundChange();
		}
	}

	public void update() {
		super.update();
		// This only narrows the enablement that super.update granted; it never enables an action
		// that was disabled there.
		if (isEnabled()) {
			ITextEditor editor = getTextEditor();
			if (editor instanceof ITextEditorExtension2)
				setEnabled(((ITextEditorExtension2) editor).isEditorInputModifiable());
			else
				setEnabled(editor != null && editor.isEditable());
		}
	}

	/**
	 * Answers null when there is no editor or the selection is not textual; run passes that null
	 * on to isValidSelection.
	 */
	private ITextSelection getCurrentSelection() {
		ITextEditor editor = getTextEditor();
		if (editor != null) {
			ISelection selection = editor.getSelectionProvider().getSelection();
			if (selection instanceof ITextSelection)
				return (ITextSelection) selection;
		}
		return null;
	}

	/**
	 * Edits are applied in list order; each one reads its offset at perform time, so offsets
	 * computed before the earlier edits still land on the intended text.
	 */
	protected void executeEdits(List<Edit> edits) throws BadLocationException {
		for (Iterator it = edits.iterator(); it.hasNext();) {
			((Edit) it.next()).perform();
		}
	}

	protected String getCommentStart() {
		return "/*";
	}

	protected String getCommentEnd() {
		return "*/";
	}

	protected abstract boolean isValidSelection(ITextSelection selection);

	protected abstract void runInternal(ITextSelection selection, IDocumentExtension3 doc,
			Edit.EditFactory factory) throws BadPartitioningException, BadLocationException;
}
