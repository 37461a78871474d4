/*
 * Assembles the launch dialog's tabs: browser tab, server tab and the common debug tab, in that
 * order. A new configuration is named after, and tied to, the project of the current selection or,
 * failing that, of the active editor's file.
 */
package com.rallemex.js.debug.ui.launching;

import com.rallemex.ui.internal.UIPlugin;

import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;

public class JSDTabGroup extends AbstractLaunchConfigurationTabGroup {

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.debug.ui.ILaunchConfigurationTabGroup#createTabs(org.eclipse.debug.ui.ILaunchConfigurationDialog,
     *      java.lang.String)
     */
    public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
        ArrayList tabs = new ArrayList(2);
        tabs.add(new BrowserTab());
        tabs.add(new ServerTab());
        tabs.add(new CommonTab());
        setTabs((ILaunchConfigurationTab[]) tabs
                .toArray(new ILaunchConfigurationTab[tabs.size()]));
    }

    /**
     * When a project is found, the configuration is renamed to the project name and the project is
     * stored as an attribute; the tabs then apply their own defaults through the superclass.
     */
    public void setDefaults(ILaunchConfigurationWorkingCopy config) {
        IProject project = getProject();
        if (project != null) {
            String name = project.getName();
            config.rename(name);
            config.setAttribute("com.rallemex.js.debug.PROJECT_ATTR", name);
        }
        super.setDefaults(config);
    }

    protected IProject getProject() {
        IWorkbenchPage page = UIPlugin.getActivePage();
        if (page != null) {
            ISelection sel = page.getSelection();
            if (sel instanceof IStructuredSelection) {
                IStructuredSelection ss = (IStructuredSelection) sel;
                // The first element of a non-empty structured selection decides; a resource
                // outside any project falls through to the editor check.
                if (false == ss.isEmpty()) {
                    Object selected = ss.getFirstElement();
                    if (selected instanceof IResource) {
                        IProject project = ((IResource) selected).getProject();
                        if (project != null)
                            return project;
                    }
                }
            }

            // Try the active editor
            IEditorPart editor = page.getActiveEditor();
            if (editor != null) {
                IEditorInput editorInput = editor.getEditorInput();
                // Editor inputs that do not adapt to a workspace file yield no project.
                IFile file = editorInput
                        .getAdapter(IFile.class);
                if (file != null)
                    return file.getProject();
            }
        }
        // With no active page, or when neither source names a project, setDefaults leaves the name
        // and project attribute untouched.
        return null;
    }
}
