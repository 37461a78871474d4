/*
 * Builds the main launch tab, where the user picks a browser executable and how the debug session
 * starts: with the current page, a workspace page or a URL. One shared listener handles every text
 * edit and button click, refreshing field enablement and asking the dialog to revalidate.
 * initializeFrom copies the configuration's attributes into the widgets, performApply writes them
 * back, and isValid checks the widget contents, so the attribute keys and the 0/1/2 start codes
 * must agree across these methods. createControl must run before the others, because they all use
 * the widgets it creates.
 */
package com.rallemex.js.debug.ui.launching;

import com.rallemex.js.debug.JSDImages;
import com.rallemex.js.debug.JSDPlugin;
import com.rallemex.js.debug.ie.InternetExplorer;
import com.rallemex.util.StringUtils;

import java.io.File;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class BrowserTab extends AbstractLaunchConfigurationTab {
    /**
     * btnProgram and btnBrowser are push buttons that open choosers; the other three are the
     * mutually exclusive start-mode radio buttons.
     */
    private Button btnCurrent, btnPage, btnURL, btnProgram, btnBrowser;

    private Text webField, pageField, urlField;

    /**
     * Single listener for every text field and button; it is created in createControl before the
     * groups so they can register it.
     */
    private Listener listener;

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#createControl(org.eclipse.swt.widgets.Composite)
     */
    public void createControl(Composite parent) {
        listener = new Listener() {
            public void handleEvent(Event event) {
                switch (event.type) {
                    // Any text edit only asks the dialog to revalidate and refresh its buttons.
                    case SWT.Modify: {
                        updateLaunchConfigurationDialog();
                        break;
                    }
                    case SWT.Selection: {
                        final Button btn = (Button) event.widget;
                        if (btn == btnProgram) {
                            onBrowse();
                        }
                        else if (btn == btnBrowser) {
                            onChoosePage();
                        }
                        else if (btn.getSelection()) {
                            // Only the start-mode radios carry an Integer as their data, so this
                            // identifies them and refreshes which start fields are enabled.
                            if (btn.getData() instanceof Integer) {
                                updateStartFields();
                            }
                            updateLaunchConfigurationDialog();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        };

        Composite container = new Composite(parent, SWT.NONE);
        setControl(container);
        container.setLayout(new GridLayout());

        createBrowserGroup(container);
        createStartGroup(container);

        // Sets the enablement before any configuration is loaded; with no radio selected yet, both
        // start fields start disabled.
        updateStartFields();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#getName()
     */
    public String getName() {
        return "Main";
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.debug.ui.AbstractLaunchConfigurationTab#getImage()
     */
    public Image getImage() {
        return JSDImages.get("jsd.web_type.gif");
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.debug.ui.AbstractLaunchConfigurationTab#isValid(org.eclipse.debug.core.ILaunchConfiguration)
     */
    public boolean isValid(ILaunchConfiguration launchConfig) {
        // Clears messages left by an earlier check so that only the first problem validate finds
        // is shown.
        setMessage(null);
        setErrorMessage(null);
        return validate();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#initializeFrom(org.eclipse.debug.core.ILaunchConfiguration)
     */
    public void initializeFrom(ILaunchConfiguration config) {
        try {
            // A missing browser attribute falls back to the Internet Explorer path when one is
            // found; otherwise the field keeps its current text. This key must match the one
            // written in performApply.
            String browser = config.getAttribute("com.rallemex.js.debugBROWSER_ATTR",
                    (String) null);
            if (browser == null) {
                browser = InternetExplorer.getPath();
                if (browser != null) {
                    webField.setText(browser);
                }
            }
            else {
                webField.setText(browser);
            }
            // Start codes are 0 for current page, 1 for specific page and 2 for URL; all radios
            // are cleared first, so an unknown code leaves none selected.
            int start = config.getAttribute("com.rallemex.js.debug.START_ATTR", 0);
            btnCurrent.setSelection(false);
            btnPage.setSelection(false);
            btnURL.setSelection(false);
            switch (start) {
                case 0: {
                    btnCurrent.setSelection(true);
                    break;
                }
                case 1: {
                    btnPage.setSelection(true);
                    break;
                }
                case 2: {
                    btnURL.setSelection(true);
                    break;
                }
            }
            String page = config
                    .getAttribute("com.rallemex.js.debug.PAGE_ATTR", (String) null);
            // Missing page or URL attributes leave those fields as they were rather than blanking
            // them.
            if (page != null) {
                pageField.setText(page);
            }
            String url = config
                    .getAttribute("com.rallemex.js.debug.URL_ATTR", (String) null);
            if (url != null) {
                urlField.setText(url);
            }
        }
        catch (CoreException e) {
            // A read failure is logged, and the widgets keep whatever was set before the error.
            JSDPlugin.log(e.getStatus());
        }
        // Runs even after a failure so field enablement matches the radio state.
        updateStartFields();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#performApply(org.eclipse.debug.core.ILaunchConfigurationWorkingCopy)
     */
    public void performApply(ILaunchConfigurationWorkingCopy config) {
        // Empty texts are stored as null, which initializeFrom treats as a missing attribute.
        config.setAttribute("com.rallemex.js.debugBROWSER_ATTR", StringUtils
                .makeNullIfEmpty(webField.getText()));
        int start = 0;
        // Derives the start code from the radios: btnPage selected gives 1, btnURL gives 2, and
        // neither gives 0; the URL check comes last, so it wins if both were ever selected.
        if (btnPage.getSelection()) {
            start = 1;
        }
        if (btnURL.getSelection()) {
            start = 2;
        }
        config.setAttribute("com.rallemex.js.debug.START_ATTR", start);
        config.setAttribute("com.rallemex.js.debug.PAGE_ATTR", StringUtils
                .makeNullIfEmpty(pageField.getText()));
        config.setAttribute("com.rallemex.js.debug.URL_ATTR", StringUtils
                .makeNullIfEmpty(urlField.getText()));
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#setDefaults(org.eclipse.debug.core.ILaunchConfigurationWorkingCopy)
     */
    public void setDefaults(ILaunchConfigurationWorkingCopy config) {
        // Defaults to the current page; browser, page and URL stay unset, so initializeFrom later
        // fills the browser from the Internet Explorer lookup.
        config.setAttribute("com.rallemex.js.debug.START_ATTR", 0);
    }

    /**
     * Lets the user choose a workspace resource and writes its full portable path, such as
     * /project/index.html, into the page field; that edit fires Modify and so revalidates.
     */
    protected void onChoosePage() {
        ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(
                getShell(), new WorkbenchLabelProvider(),
                new WorkbenchContentProvider());
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        dialog.setInput(root);
        String path = pageField.getText();
        // A path that still resolves preselects its resource in the tree; one that no longer does
        // is ignored.
        if (path.length() > 0) {
            IResource page = root.findMember(path);
            if (page != null) {
                dialog.setInitialSelection(page);
            }
        }
        if (Window.OK == dialog.open()) {
            Object page = dialog.getFirstResult();
            // Cancelling, or choosing something that is not a resource, leaves the field
            // unchanged.
            if (page instanceof IResource) {
                path = ((IResource) page).getFullPath().toPortableString();
                pageField.setText(path);
            }
        }
    }

    /**
     * Opens a file chooser that starts in the directory of the current browser path when that
     * directory exists, and copies the chosen file into the location field.
     */
    private void onBrowse() {
        FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
        final String path = StringUtils.makeNullIfEmpty(webField.getText());
        if (path != null) {
            // For /opt/browser/bin/browser the chooser starts in /opt/browser/bin; a bare file
            // name has no parent and is skipped.
            File file = (new File(path)).getParentFile();
            if (file != null && file.exists()) {
                dialog.setFilterPath(file.getAbsolutePath());
            }
        }
        String file = dialog.open();
        if (file != null) {
            webField.setText(file);
        }
    }

    /**
     * Three-column row of label, expanding location field and Browse button; listeners are
     * attached once the widgets exist.
     */
    private void createBrowserGroup(Composite container) {
        Group group = new Group(container, SWT.NONE);
        group.setText("Web Browser");
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        group.setLayout(new GridLayout(3, false));
        (new Label(group, SWT.NONE)).setText("&Location:");
        webField = new Text(group, SWT.BORDER);
        webField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        btnProgram = createPushButton(group, "Bro&wse...", null);

        webField.addListener(SWT.Modify, listener);
        btnProgram.addListener(SWT.Selection, listener);
    }

    /**
     * Three-column grid: the current-page radio spans the whole row, the page row holds radio,
     * field and Browse button, and the URL field spans the two columns after its radio.
     */
    private void createStartGroup(Composite container) {
        Group group = new Group(container, SWT.NONE);
        group.setText("Start action");
        group.setLayout(new GridLayout(3, false));
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        btnCurrent = createRadioButton(group, "Use &current page");
        // The Integer data equals the start code stored in the configuration and also marks the
        // button as a start-mode radio for the listener.
        btnCurrent.setData(new Integer(0));
        ((GridData) btnCurrent.getLayoutData()).horizontalSpan = 3;

        btnPage = createRadioButton(group, "&Specific page:");
        btnPage.setData(new Integer(1));
        pageField = new Text(group, SWT.SINGLE | SWT.BORDER);
        pageField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        btnBrowser = createPushButton(group, "&Browse...", null);

        btnURL = createRadioButton(group, "Start U&RL:");
        btnURL.setData(new Integer(2));
        // A fresh GridData replaces the layout data createRadioButton installed.
        btnURL.setLayoutData(new GridData());
        urlField = new Text(group, SWT.SINGLE | SWT.BORDER);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        // Spanning two columns lets the URL field fill the space the page row gives to its field
        // and Browse button.
        gd.horizontalSpan = 2;
        urlField.setLayoutData(gd);

        btnCurrent.addListener(SWT.Selection, listener);
        btnPage.addListener(SWT.Selection, listener);
        btnURL.addListener(SWT.Selection, listener);
        btnBrowser.addListener(SWT.Selection, listener);

        pageField.addListener(SWT.Modify, listener);
        urlField.addListener(SWT.Modify, listener);
    }

    /**
     * The page field and its Browse button are enabled only in specific-page mode, and the URL
     * field only in URL mode; current-page mode disables all three.
     */
    private void updateStartFields() {
        boolean enabled = btnPage.getSelection();
        pageField.setEnabled(enabled);
        btnBrowser.setEnabled(enabled);
        urlField.setEnabled(btnURL.getSelection());
    }

    /**
     * Checks in order and stops at the first problem, setting its error message. The browser must
     * name an existing file; then, in page mode, the page must exist in the workspace, or, in URL
     * mode, the URL must be non-empty. Current-page mode needs only the browser.
     */
    private boolean validate() {
        final String browser = webField.getText();
        if (StringUtils.isEmpty(browser)) {
            // The web browser's location is not specified
            setErrorMessage("Web browser not specified");
            return false;
        }
        File file = new File(browser);
        if (file.exists() && file.isFile()) {
            if (btnPage.getSelection()) {
                String page = pageField.getText();
                if (StringUtils.isEmpty(page)) {
                    setErrorMessage("Start page not specified");
                    return false;
                }
                // The page text is a workspace path like the one onChoosePage writes.
                IPath path = new Path(page);
                IResource page_file = ResourcesPlugin.getWorkspace().getRoot()
                        .findMember(path);
                if (page_file == null || false == page_file.exists()) {
                    setErrorMessage("Start page does not exist");
                    return false;
                }
            }
            else if (btnURL.getSelection()) {
                if (StringUtils.isEmpty(urlField.getText())) {
                    setErrorMessage("URL not specified");
                    return false;
                }
            }
        }
        else {
            // Reached when the browser path names a missing file or a directory.
            setErrorMessage("The file does not exist");
            return false;
        }
        return true;
    }
}
