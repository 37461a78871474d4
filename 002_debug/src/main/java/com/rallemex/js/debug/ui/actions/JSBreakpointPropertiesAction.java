/*
 * Opens the standard workbench properties dialog for one JavaScript breakpoint chosen in a view.
 * The workbench calls setActivePart and selectionChanged to record the target part and the
 * breakpoint. run then wraps that breakpoint in a fixed one-element selection and hands it to a
 * PropertyDialogAction. setBreakpoint lets other callers supply the breakpoint directly.
 */
package com.rallemex.js.debug.ui.actions;

import com.rallemex.js.debug.model.IJSBreakpoint;
import com.rallemex.ui.internal.UIPlugin;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.dialogs.PropertyDialogAction;

public class JSBreakpointPropertiesAction implements IObjectActionDelegate {
    /**
     * Part the action was contributed to; while it is null, run falls back to the active workbench
     * shell.
     */
    private IWorkbenchPart fPart;

    private IJSBreakpoint fBreakpoint;

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    public void run(IAction action) {
        // With no breakpoint stored, running the action does nothing.
        if (fBreakpoint != null) {
            Object shell = null;
            if (fPart != null) {
                // The part's site serves as the shell provider, because a workbench site is an
                // IShellProvider; the cast below depends on that.
                shell = fPart.getSite();
            }
            else {
                shell = new IShellProvider() {
                    public Shell getShell() {
                        return UIPlugin.getActiveWorkbenchShell();
                    }
                };
            }
            // The dialog reads its element from this provider, which always answers with the
            // stored breakpoint and ignores listeners and attempts to change the selection.
            PropertyDialogAction pda = new PropertyDialogAction(
                    (IShellProvider) shell, new ISelectionProvider() {
                        public void addSelectionChangedListener(
                                ISelectionChangedListener listener) {
                        }

                        public ISelection getSelection() {
                            return new StructuredSelection(fBreakpoint);
                        }

                        public void removeSelectionChangedListener(
                                ISelectionChangedListener listener) {
                        }

                        public void setSelection(ISelection selection) {
                        }
                    });
            pda.run();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction,
     *      org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection) {
        if (selection instanceof IStructuredSelection) {
            IStructuredSelection ss = (IStructuredSelection) selection;
            // Empty or multi-element selections return early and keep whatever breakpoint was
            // stored before; only a single element replaces it, and a non-structured selection
            // changes nothing.
            if (ss.isEmpty() || ss.size() > 1) {
                return;
            }
            Object selectedObject = ss.getFirstElement();
            if (selectedObject instanceof IJSBreakpoint) {
                setBreakpoint((IJSBreakpoint) selectedObject);
            }
            else {
                // A single element that is not a breakpoint clears the target, so run becomes a
                // no-op.
                setBreakpoint(null);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction,
     *      org.eclipse.ui.IWorkbenchPart)
     */
    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
        fPart = targetPart;
    }

    /**
     * Sets the breakpoint this action applies to
     * 
     * @param breakpoint
     */
    public void setBreakpoint(IJSBreakpoint breakpoint) {
        fBreakpoint = breakpoint;
    }
}
