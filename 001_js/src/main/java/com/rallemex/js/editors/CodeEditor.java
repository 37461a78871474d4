/*
 * Adds sub-word caret movement and selection, using a JSWordIterator over the document to find
 * break positions. createNavigationActions installs four actions for the word next and previous
 * commands. Each run converts the widget caret to a model offset, asks the iterator for the
 * neighbouring break, and adjusts the result around linked-mode positions. It then hands the
 * result to a subclass that either moves the caret or extends the selection. When block selection
 * is on and the jump would change line, the inherited TextNavigationAction behaviour runs instead.
 */
package com.rallemex.js.editors;

import com.rallemex.js.internal.text.DocumentCharacterIterator;
import com.rallemex.js.internal.text.JSWordIterator;
import com.rallemex.ui.editors.PlainTextEditor;
import com.rallemex.ui.util.Compatibility;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.BreakIterator;
import java.text.CharacterIterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.link.LinkedModeModel;
import org.eclipse.jface.text.link.LinkedPosition;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;
import org.eclipse.ui.texteditor.TextNavigationAction;
import org.osgi.framework.Version;

public abstract class CodeEditor extends PlainTextEditor {

	/**
	 * Cached state: 0 means not yet checked, -1 a platform older than 3.5 (block mode never
	 * reported), and 1 a newer one, where the editor is asked on every call.
	 */
	private int blockMode;

	protected boolean inBlockMode() {
		// The version check runs only on the first call; blockMode is non-zero afterwards.
		if (blockMode == 0) {
			blockMode = -1;
			Version ver = Compatibility.getVersion();
			// block selection mode is available since 3.5
			if (ver.getMajor() > 3
					|| ver.getMajor() == 3 && ver.getMinor() >= 5) {
				blockMode = 1;
			}
		}
		if (blockMode == 1) {
			try {
				// The no-argument method is looked up and invoked by reflection on every call. Any
				// lookup or invocation exception is swallowed and counts as false, as does any
				// result other than Boolean.TRUE.
				Method m = this.getClass().getMethod(
						"isBlockSelectionModeEnabled", null);
				if (m != null) {
					Object result = m.invoke(this, null);
					if ((result != null) && (Boolean.TRUE.equals(result))) {
						return true;
					}
				}
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
		return false;
	}

	protected void createNavigationActions() {
		super.createNavigationActions();

		StyledText textWidget = getSourceViewer().getTextWidget();

		IAction action = new SelectPreviousSubWordAction();
		action
				.setActionDefinitionId(ITextEditorActionDefinitionIds.SELECT_WORD_PREVIOUS);
		setAction(ITextEditorActionDefinitionIds.SELECT_WORD_PREVIOUS, action);
		// Clearing the StyledText binding here and for the three keys below stops the widget doing
		// its built-in word move for that key combination, so the command's action handles it.
		textWidget.setKeyBinding(SWT.CTRL | SWT.SHIFT | SWT.ARROW_LEFT,
				SWT.NULL);

		action = new NavigateNextSubWordAction();
		action
				.setActionDefinitionId(ITextEditorActionDefinitionIds.WORD_NEXT);
		setAction(ITextEditorActionDefinitionIds.WORD_NEXT, action);
		textWidget.setKeyBinding(SWT.CTRL | SWT.ARROW_RIGHT, SWT.NULL);

		action = new NavigatePreviousSubWordAction();
		action
				.setActionDefinitionId(ITextEditorActionDefinitionIds.WORD_PREVIOUS);
		setAction(ITextEditorActionDefinitionIds.WORD_PREVIOUS, action);
		textWidget.setKeyBinding(SWT.CTRL | SWT.ARROW_LEFT, SWT.NULL);

		action = new SelectNextSubWordAction();
		action
				.setActionDefinitionId(ITextEditorActionDefinitionIds.SELECT_WORD_NEXT);
		setAction(ITextEditorActionDefinitionIds.SELECT_WORD_NEXT, action);
		textWidget
				.setKeyBinding(SWT.CTRL | SWT.SHIFT | SWT.ARROW_RIGHT, SWT.NULL);
	}

	protected class SelectPreviousSubWordAction extends
			PreviousSubWordAction {

		/**
		 * Creates a new select previous word action.
		 */
		public SelectPreviousSubWordAction() {
			super(ST.SELECT_WORD_PREVIOUS);
		}

		/**
		 * Extends the selection from its anchor, the end opposite the caret, to the new position.
		 * Example: selection x=5, y=12, caret at 12, new caret 8 gives setSelectionRange(5, 3).
		 * With the caret at 5 and new caret 2, the anchor is 12 and the length is -10.
		 */
		protected void setCaretPosition(int position) {

			ISourceViewer viewer = getSourceViewer();
			StyledText textWidget = viewer.getTextWidget();
			if (textWidget == null || textWidget.isDisposed())
				return;
			Point selection = textWidget.getSelection();
			int caret = textWidget.getCaretOffset();
			int newCaret = modelOffset2WidgetOffset(viewer, position);

			if (caret == selection.x) {
				textWidget
						.setSelectionRange(selection.y, newCaret - selection.y);
			} else {
				textWidget
						.setSelectionRange(selection.x, newCaret - selection.x);
			}
		}
	}

	protected class NavigatePreviousSubWordAction extends PreviousSubWordAction {

		/**
		 * Creates a new navigate previous word action.
		 */
		public NavigatePreviousSubWordAction() {
			super(ST.WORD_PREVIOUS);
		}

		/**
		 * Moves the caret without selecting, after converting the model offset to a widget offset.
		 */
		protected void setCaretPosition(final int position) {
			getTextWidget()
					.setCaretOffset(
							modelOffset2WidgetOffset(getSourceViewer(),
									position));
		}
	}

	/*
	 * @see TextNavigationAction
	 */
	protected abstract class PreviousSubWordAction extends
			TextNavigationAction {
		/**
		 * Each action owns its iterator and gives it the current document text at the start of
		 * every run.
		 */
		protected JSWordIterator fIterator = new JSWordIterator();

		protected PreviousSubWordAction(int code) {
			super(getSourceViewer().getTextWidget(), code);
		}

		public void run() {
			final ISourceViewer viewer = getSourceViewer();
			final IDocument document = viewer.getDocument();
			try {

				// Reset on every run because the document may have changed since the last one.
				fIterator
						.setText((CharacterIterator) new DocumentCharacterIterator(
								document));
				// -1 means the caret has no model offset; the action then does nothing.
				int position = widgetOffset2ModelOffset(viewer, viewer
						.getTextWidget().getCaretOffset());
				if (position == -1)
					return;

				int previous = findPreviousPosition(position);

				// In block selection mode, a target on another line hands the move to
				// TextNavigationAction.run, the widget action for the code passed to the
				// constructor.
				if (inBlockMode()
						&& document.getLineOfOffset(previous) != document
								.getLineOfOffset(position)) {
					super.run();
				} else if (previous != BreakIterator.DONE) {
					setCaretPosition(previous);
					getTextWidget().showSelection();
					fireSelectionChanged();
				}

			} catch (BadLocationException x) {}
		}

		/**
		 * Receives a model offset; subclasses move the caret or extend the selection to it.
		 */
		protected abstract void setCaretPosition(int position);

		/**
		 * Finds the previous position before the given position.
		 * 
		 * @param position the current position
		 * @return the previous position
		 */
		protected int findPreviousPosition(int position) {
			ISourceViewer viewer = getSourceViewer();

			// Steps back through breaks until one maps to a widget offset other than -1, or the
			// iterator returns DONE, which is then returned. Example: caret 30, with a hidden
			// break at 25 and a visible one at 20, ends at 20.
			int pos = position;
			int end = -1;
			// skip positions that are not visible in the widget
			while (pos != BreakIterator.DONE && end == -1) {
				pos = fIterator.preceding(pos);
				if (pos != BreakIterator.DONE) {
					end = modelOffset2WidgetOffset(viewer, pos);
				}
			}

			IDocument document = viewer.getDocument();
			// If the caret is inside a linked position and not at its start, the result may not go
			// before that start. Example: position offset 10, length 6, caret 14, break 7 gives
			// 10. Otherwise, a break inside a linked position moves to that position's end:
			// position 10..16, caret 20, break 12 gives 16.
			LinkedModeModel model = LinkedModeModel.getModel(document, position);
			if (model != null) {
				LinkedPosition linkedPosition = model
						.findPosition(new LinkedPosition(document, position,
								0));
				if (linkedPosition != null) {
					int linkedPositionOffset = linkedPosition.getOffset();
					if (position != linkedPositionOffset
							&& pos < linkedPositionOffset)
						pos = linkedPositionOffset;
				} else {
					linkedPosition = model.findPosition(new LinkedPosition(
							document, pos, 0));
					if (linkedPosition != null) {
						int linkedPositionEndOffset = linkedPosition
								.getOffset()
								+ linkedPosition.getLength();
						if (position != linkedPositionEndOffset
								&& pos < linkedPositionEndOffset)
							pos = linkedPositionEndOffset;
					}
				}
			}

			return pos;
		}
	}

	protected class SelectNextSubWordAction extends NextSubWordAction {

		/**
		 * Creates a new select next word action.
		 */
		public SelectNextSubWordAction() {
			super(ST.SELECT_WORD_NEXT);
		}

		/**
		 * Same anchor rule as SelectPreviousSubWordAction. Example: selection 5..12, caret at 12,
		 * new position 20 gives setSelectionRange(5, 15).
		 */
		protected void setCaretPosition(int position) {

			ISourceViewer viewer = getSourceViewer();
			StyledText textWidget = viewer.getTextWidget();
			if (textWidget == null || textWidget.isDisposed())
				return;
			Point selection = textWidget.getSelection();
			int caret = textWidget.getCaretOffset();
			int newCaret = modelOffset2WidgetOffset(viewer, position);

			if (caret == selection.x) {
				textWidget
						.setSelectionRange(selection.y, newCaret - selection.y);
			} else {
				textWidget
						.setSelectionRange(selection.x, newCaret - selection.x);
			}
		}
	}

	protected class NavigateNextSubWordAction extends NextSubWordAction {

		/**
		 * Creates a new navigate next word action.
		 */
		public NavigateNextSubWordAction() {
			super(ST.WORD_NEXT);
		}

		protected void setCaretPosition(int position) {
			getTextWidget()
					.setCaretOffset(
							modelOffset2WidgetOffset(getSourceViewer(),
									position));
		}
	}

	/*
	 * @see TextNavigationAction
	 */
	protected abstract class NextSubWordAction extends TextNavigationAction {
		protected JSWordIterator fIterator = new JSWordIterator();

		/**
		 * Creates a new next sub-word action.
		 * 
		 * @param code Action code for the default operation. Must be an action code from @see
		 *        org.eclipse.swt.custom.ST.
		 */
		public NextSubWordAction(int code) {
			super(getSourceViewer().getTextWidget(), code);
		}

		/*
		 * @see org.eclipse.jface.action.Action#run()
		 */
		public void run() {
			final ISourceViewer viewer = getSourceViewer();
			final IDocument document = viewer.getDocument();
			try {

				fIterator
						.setText((CharacterIterator) new DocumentCharacterIterator(
								document));

				int position = widgetOffset2ModelOffset(viewer, viewer
						.getTextWidget().getCaretOffset());
				if (position == -1)
					return;

				int next = findNextPosition(position);

				// As in PreviousSubWordAction, a target on another line in block mode runs the
				// widget's own action.
				if (inBlockMode()
						&& document.getLineOfOffset(next) != document
								.getLineOfOffset(position)) {
					super.run();
				} else if (next != BreakIterator.DONE) {
					setCaretPosition(next);
					getTextWidget().showSelection();
					fireSelectionChanged();
				}

			} catch (BadLocationException x) {}
		}

		protected abstract void setCaretPosition(int position);

		/**
		 * Finds the next position after the given position.
		 * 
		 * @param position the current position
		 * @return the next position
		 */
		protected int findNextPosition(int position) {
			ISourceViewer viewer = getSourceViewer();

			int pos = position;
			// Steps forward until a break is visible in the widget or the iterator returns DONE.
			int start = -1;
			// skip positions that are not visible in the widget
			while (pos != BreakIterator.DONE && start == -1) {
				pos = fIterator.following(pos);
				if (pos != BreakIterator.DONE) {
					start = modelOffset2WidgetOffset(viewer, pos);
				}
			}

			IDocument document = viewer.getDocument();
			// Mirror of the backward adjustment. Caret 12 inside a position at 10 with length 6
			// and break 19 gives the end, 16. With the caret outside, a break at 13 inside that
			// position gives its start, 10.
			LinkedModeModel model = LinkedModeModel.getModel(document, position);
			if (model != null) {
				LinkedPosition linkedPosition = model
						.findPosition(new LinkedPosition(document, position,
								0));
				if (linkedPosition != null) {
					int linkedPositionEndOffset = linkedPosition.getOffset()
							+ linkedPosition.getLength();
					if (position != linkedPositionEndOffset
							&& linkedPositionEndOffset < pos)
						pos = linkedPositionEndOffset;
				} else {
					linkedPosition = model.findPosition(new LinkedPosition(
							document, pos, 0));
					if (linkedPosition != null) {
						int linkedPositionOffset = linkedPosition.getOffset();
						if (position != linkedPositionOffset
								&& linkedPositionOffset < pos)
							pos = linkedPositionOffset;
					}
				}
			}

			return pos;
		}
	}
}
