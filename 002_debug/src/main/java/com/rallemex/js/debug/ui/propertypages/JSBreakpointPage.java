/*
 * A property page for a JavaScript breakpoint that shows its file and line number read-only and
 * lets the user toggle whether it is enabled. createContents builds the controls and fills them
 * from the breakpoint behind the page element. performOk then writes the checkbox state back
 * through doStore inside a workspace runnable, so the marker change runs as one workspace
 * operation.
 */
package com.rallemex.js.debug.ui.propertypages;

import com.rallemex.js.debug.JSDPlugin;
import com.rallemex.js.debug.model.IJSBreakpoint;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;

public class JSBreakpointPage
extends PropertyPage {
    private Button btnEnable;

    public JSBreakpointPage() { }

    protected Control createContents(Composite parent) {
        Composite comp = new Composite(parent, SWT.NONE);

        setTitle("JavaScript Breakpoint");
        // Only OK and Cancel remain, since the page has no defaults to restore.
        noDefaultAndApplyButton();

        comp.setLayout(new GridLayout(2, false));

        Label label = new Label(comp, SWT.NONE);
        label.setText("&File:");
        Text stat = new Text(comp, SWT.SINGLE);
        stat.setEditable(false);
        stat.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        label = new Label(comp, SWT.NONE);
        label.setText("&Line Number:");
        Text linetxt = new Text(comp, SWT.NONE);
        linetxt.setEditable(false);
        linetxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        btnEnable = new Button(comp, SWT.CHECK);
        btnEnable.setText("&Enabled");

        GridData gridData = new GridData();
        gridData.horizontalSpan = 2;
        btnEnable.setLayoutData(gridData);

        // A CoreException from getPath skips filling the line number and checkbox. The status is
        // logged and those controls stay blank or unchecked.
        IJSBreakpoint bp = getBreakpoint();
        try {
            String path = getPath();
            if (path != null) {
                stat.setText(path);
            }

            linetxt.setText(String.valueOf(bp.getLineNumber()));
            // The checkbox starts unchecked, so only the enabled case needs setting.
            if (bp.isEnabled()) {
                btnEnable.setSelection(true);
            }
        }
        catch (CoreException e) {
            JSDPlugin.log(e.getStatus());
        }

        return comp;
    }

    public boolean performOk() {
        IWorkspaceRunnable wr = new IWorkspaceRunnable() {
            public void run(IProgressMonitor monitor) throws CoreException {
                doStore();
            }
        };

        try {
            // Runs with no scheduling rule and no progress monitor. The workspace batches the
            // resource change notifications the marker update causes.
            ResourcesPlugin.getWorkspace().run(wr, null, IResource.NONE, null);
        }
        catch (CoreException e) {
            JSDPlugin.statusDialog(e.getStatus());
            JSDPlugin.log(e);
        }

        // The superclass result is returned even when storing failed; the error has already been
        // shown and logged.
        return super.performOk();
    }

    /**
     * A workspace file yields its workspace path. Otherwise the marker's "com.rallemex.ui.pathId"
     * attribute is converted to OS form, and null is returned when neither exists.
     */
    protected String getPath() throws CoreException {
        IMarker marker = getBreakpoint().getMarker();
        IResource resource = marker.getResource();

        if (resource != null && IResource.FILE == resource.getType()) {
            return resource.getFullPath().toPortableString();
        }

        Object path = marker.getAttribute("com.rallemex.ui.pathId");
        if (path instanceof String) {
            return Path.fromPortableString((String) path).toOSString();
        }

        return null;
    }

    protected IJSBreakpoint getBreakpoint() {
        // Throws ClassCastException if the page element is not an IJSBreakpoint.
        return (IJSBreakpoint) getElement();
    }

    protected void doStore() throws CoreException {
        // Called only from performOk's runnable, and it reads the checkbox, so createContents must
        // already have run.
        getBreakpoint().setEnabled(btnEnable.getSelection());
    }
}
