/*
 * Edits one mapping between a server-side path and a local path, which lives either in the
 * workspace or in the file system. The constructor chosen picks add or edit mode and seeds the
 * fields. Widget listeners copy each edit into those fields and call validate, which reports the
 * first problem through the dialog's status. After the dialog closes, getPath builds a new
 * PathEntry from the last values.
 */
package com.rallemex.js.debug.ui.launching;

import com.rallemex.js.debug.model.PathEntry;
import com.rallemex.ui.util.StatusInfo;
import com.rallemex.util.StringUtils;

import java.io.File;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class PathMappingDialog extends StatusDialog {
    /**
     * serverPath and localPath follow the text fields as they change; title becomes the shell
     * text.
     */
    private String title, serverPath, localPath;

    /**
     * True means localPath is a workspace path; new mappings start that way.
     */
    private boolean inWorkspace = true;

    private Button btnLocal, btnWorkspace;

    private Text serverField, localField;

    /**
     * Add mode leaves both paths null, so getPath returns null until both fields have been edited.
     */
    public PathMappingDialog(Shell shell) {
        super(shell);
        title = "Add new path";
    }

    /**
     * Edit mode copies the entry's values so the fields open filled in; the caller gets the edited
     * values from getPath.
     */
    public PathMappingDialog(Shell shell, PathEntry entry) {
        super(shell);
        title = "Edit path";
        serverPath = entry.getServerPath();
        localPath = entry.getLocalPath();
        inWorkspace = entry.isInWorkspace();
    }

    /**
     * Returns null while either path was never set, such as when an add dialog is closed without
     * typing; a field that was typed into and then cleared holds an empty string and still yields
     * an entry.
     */
    public PathEntry getPath() {
        if (null == serverPath || null == localPath) {
            return null;
        }
        return new PathEntry(serverPath, localPath, inWorkspace);
    }

    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        if (title != null) {
            newShell.setText(title);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(Composite parent) {
        // Widgets go into the superclass's dialog area one per row; the radio pair shares a nested
        // two-column composite with no margins.
        final Composite comp = (Composite) super.createDialogArea(parent);

        (new Label(comp, SWT.NONE)).setText("&Server Path:");
        serverField = new Text(comp, SWT.BORDER);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        // Widens the server field to about 45 average characters, which sets the dialog's natural
        // width.
        gd.widthHint = convertWidthInCharsToPixels(45);
        serverField.setLayoutData(gd);
        if (serverPath != null) {
            serverField.setText(serverPath);
        }

        final Composite cmp = new Composite(comp, SWT.NONE);
        cmp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        final GridLayout layout = new GridLayout(2, true);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        cmp.setLayout(layout);

        btnWorkspace = new Button(cmp, SWT.RADIO);
        btnWorkspace.setText("Path in &Workspace");
        if (inWorkspace) {
            btnWorkspace.setSelection(true);
        }

        btnLocal = new Button(cmp, SWT.RADIO);
        btnLocal.setText("Path in &File System");
        if (false == inWorkspace) {
            btnLocal.setSelection(true);
        }

        localField = new Text(comp, SWT.BORDER);
        localField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        if (localPath != null) {
            localField.setText(localPath);
        }

        final Button btnBrowser = new Button(comp, SWT.PUSH);
        btnBrowser.setText("&Browser...");
        gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
        gd.widthHint = convertHorizontalDLUsToPixels(61);
        btnBrowser.setLayoutData(gd);

        // One listener serves both text fields, both radios and the Browse button.
        Listener pathListener = new Listener() {
            public void handleEvent(Event event) {
                final Widget widget = event.widget;
                switch (event.type) {
                    case SWT.Selection: {
                        // Any selection source other than the two radios is the Browse button.
                        if (btnWorkspace != widget && btnLocal != widget) {
                            onBrowser();
                        }
                        else {
                            // Reads the workspace radio after either radio changes, so both the
                            // deselect and the select event leave inWorkspace consistent; then
                            // revalidates, since the meaning of the local path changed.
                            inWorkspace = btnWorkspace.getSelection();
                            validate();
                        }
                        break;
                    }
                    case SWT.Modify: {
                        // Modify events come only from the two text fields, so anything other than
                        // the server field is the local field.
                        if (serverField == widget) {
                            serverPath = serverField.getText();
                            validate();
                        }
                        else {
                            localPath = localField.getText();
                            validate();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        };
        serverField.addListener(SWT.Modify, pathListener);
        localField.addListener(SWT.Modify, pathListener);
        btnLocal.addListener(SWT.Selection, pathListener);
        btnWorkspace.addListener(SWT.Selection, pathListener);
        btnBrowser.addListener(SWT.Selection, pathListener);
        return comp;
    }

    /**
     * Checks in order: the server path must be non-empty and absolute, so /app/js passes but
     * app/js fails; then the local path must be non-empty and must exist, in the workspace or on
     * disk as inWorkspace says. Only the first failure is reported.
     */
    protected void validate() {
        StatusInfo status = new StatusInfo();
        if (StringUtils.isEmpty(serverPath)) {
            status.setError("Server path not specified");
        }
        else if (new Path(serverPath).isAbsolute()) {
            if (StringUtils.isEmpty(localPath)) {
                status.setError("Local path not specified");
            }
            else {
                // Workspace paths are resolved against the workspace root, like the paths
                // onBrowser writes, such as /project/scripts.
                if (inWorkspace) {
                    IPath path = new Path(localPath);
                    IResource resource = ResourcesPlugin.getWorkspace()
                            .getRoot().findMember(path);
                    if (resource == null || false == resource.exists()) {
                        status.setError("Path does not exist in workspace");
                    }
                }
                else {
                    File file = new File(localPath);
                    if (false == file.exists()) {
                        status.setError("Path does not exist in file system");
                    }
                }
            }
        }
        else {
            status.setError("Server path is not absolute");
        }
        updateStatus(status);
    }

    /**
     * Picks a local path with a workspace tree or a directory chooser, according to the current
     * radio; writing the result into localField fires Modify, which updates localPath and
     * revalidates.
     */
    protected void onBrowser() {
        String path = null;
        if (inWorkspace) {
            ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(
                    getShell(), new WorkbenchLabelProvider(),
                    new WorkbenchContentProvider());
            IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
            dialog.setInput(root);
            // A workspace path that still resolves preselects its resource.
            if (localPath != null && localPath.length() > 0) {
                IPath ipath = new Path(localPath);
                IResource page = root.findMember(ipath);
                if (page != null) {
                    dialog.setInitialSelection(page);
                }
            }
            if (Window.OK == dialog.open()) {
                Object page = dialog.getFirstResult();
                if (page instanceof IResource) {
                    path = ((IResource) page).getFullPath().toPortableString();
                }
            }
        }
        else {
            // File system directory
            DirectoryDialog dialog = new DirectoryDialog(getShell());
            // Cancelling returns null, so the field stays unchanged.
            path = dialog.open();
        }
        if (path != null) {
            localField.setText(path);
        }
    }
}
