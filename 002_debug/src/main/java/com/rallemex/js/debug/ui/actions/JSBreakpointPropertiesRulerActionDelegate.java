/*
 * Puts the breakpoint properties action on an editor's vertical ruler: the ruler delegate base
 * class calls createAction with the editor and its ruler information when it needs the action.
 */
package com.rallemex.js.debug.ui.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.texteditor.AbstractRulerActionDelegate;
import org.eclipse.ui.texteditor.ITextEditor;

public class JSBreakpointPropertiesRulerActionDelegate extends
        AbstractRulerActionDelegate {
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.texteditor.AbstractRulerActionDelegate#createAction(org.eclipse.ui.texteditor.ITextEditor,
     *      org.eclipse.jface.text.source.IVerticalRulerInfo)
     */
    protected IAction createAction(ITextEditor editor,
            IVerticalRulerInfo rulerInfo) {
        // Each call builds a new action bound to the given editor and ruler.
        return new JSBreakpointPropertiesRulerAction(editor, rulerInfo);
    }
}
