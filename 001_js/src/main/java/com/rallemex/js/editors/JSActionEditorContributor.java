/*
 * Binds editor actions of the active text editor to retarget actions and global action handlers.
 * The constructor creates open and show-info retarget actions and a mark-occurrences toggle.
 * setActiveEditor points them and several global handlers at actions the editor registered under
 * fixed ids. For a PlainTextEditor it also adds its folding actions to the action bars.
 */
package com.rallemex.js.editors;

import com.rallemex.js.internal.actions.ToggleMarkOccurrencesAction;
import com.rallemex.ui.actions.FoldingActionGroup;
import com.rallemex.ui.actions.RetargetEditorAction;
import com.rallemex.ui.editors.PlainTextEditor;
import com.rallemex.ui.internal.UIMessages;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.texteditor.BasicTextEditorActionContributor;
import org.eclipse.ui.texteditor.ITextEditor;

public class JSActionEditorContributor extends BasicTextEditorActionContributor {

	private RetargetEditorAction fOpenAction;
	private RetargetEditorAction fShowInfoAction;
	private ToggleMarkOccurrencesAction fToggleMarkOccurrencesAction;

	public JSActionEditorContributor() {
		super();
		this.fOpenAction = new RetargetEditorAction( //
				"com.rallemex.ui.edit.open_editor", UIMessages.OpenAction_text);
		fOpenAction.setActionDefinitionId("com.rallemex.ui.edit.open_editor");
		this.fShowInfoAction = new RetargetEditorAction( //
				"com.rallemex.ui.edit.show_info", UIMessages.ShowInfo_text);
		fShowInfoAction.setActionDefinitionId("com.rallemex.ui.edit.show_info");

		fToggleMarkOccurrencesAction = new ToggleMarkOccurrencesAction();
	}

	public void setActiveEditor(IEditorPart part) {
		super.setActiveEditor(part);

		// For a part that is not a text editor, editor stays null and each getAction below returns
		// null, clearing handlers left from the previous editor.
		ITextEditor editor = null;
		if (part instanceof ITextEditor) {
			editor = (ITextEditor) part;
		}
		this.fOpenAction.setAction(getAction(editor,
				"com.rallemex.ui.edit.open_editor"));
		fShowInfoAction.setAction(getAction(editor, "com.rallemex.ui.edit.show_info"));
		fToggleMarkOccurrencesAction.setEditor(editor);

		IActionBars bars = getActionBars();
		if (part instanceof PlainTextEditor) {
			PlainTextEditor et = (PlainTextEditor) part;
			FoldingActionGroup folding = et.getFoldingActionGroup();
			// Editors without a folding group contribute no folding actions.
			if (folding != null) {
				folding.fillActionBars(bars);
				folding.updateActionBars();
			}
		}
		bars.setGlobalActionHandler("com.rallemex.ui.actions.Format", getAction(
				editor, "com.rallemex.ui.edit.text.format"));

		bars.setGlobalActionHandler("com.rallemex.ui.actions.ShiftRight",
				getAction(editor, "ShiftRight"));
		bars.setGlobalActionHandler("com.rallemex.ui.actions.ShiftLeft",
				getAction(editor, "ShiftLeft"));

		// These ids, with their trailing underscore, must match the ids the editor registers its
		// actions under; otherwise the handler is set to null.
		bars.setGlobalActionHandler("com.rallemex.ui.actions.ToggleComment",
				getAction(editor, "ToggleComment_"));
		bars.setGlobalActionHandler("com.rallemex.ui.actions.AddBlockComment",
				getAction(editor, "AddBlockComment_"));
		bars.setGlobalActionHandler("com.rallemex.ui.actions.RemoveBlockComment",
				getAction(editor, "RemoveBlockComment_"));
	}

	public void contributeToMenu(IMenuManager menu) {
		super.contributeToMenu(menu);
		// Each menu is optional; missing ones are skipped.
		IMenuManager editMenu = menu.findMenuUsingPath("edit");
		if (editMenu != null) {
			editMenu.appendToGroup("group.information", fShowInfoAction);
		}
		IMenuManager navigateMenu = menu.findMenuUsingPath("navigate");
		if (navigateMenu != null) {
			navigateMenu.appendToGroup("open.ext", fOpenAction);
		}
	}

	public void dispose() {
		// Passing null detaches every retarget action and global handler from the last editor
		// before the base class disposes.
		setActiveEditor(null);
		super.dispose();
	}

	public void init(IActionBars bars, IWorkbenchPage page) {
		super.init(bars, page);
		// Registered once per action bars; the toggle follows editor switches through setEditor in
		// setActiveEditor.
		bars.setGlobalActionHandler("com.rallemex.ui.edit.toggleMarkOccurrences",
				fToggleMarkOccurrencesAction);
	}
}
