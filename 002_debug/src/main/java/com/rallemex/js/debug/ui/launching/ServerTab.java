/*
 * A launch-configuration tab where the user picks either a file-system source or a base URL, edits
 * a table of server-to-local path mappings, and sets a default page list. createControl builds the
 * widgets and one shared Listener. That listener routes button selections and text edits, and each
 * real change ends in updateLaunchConfigurationDialog so the enclosing dialog refreshes. The
 * PathMapper in maps is the one model. The table reads it through PathContentProvider, the add,
 * edit and remove handlers change it and refresh the table, initializeFrom fills it by parsing a
 * stored string, and performApply writes it back serialized. createControl must run before
 * initializeFrom, isValid or performApply, since all three touch widgets it creates.
 */
package com.rallemex.js.debug.ui.launching;

import com.rallemex.js.debug.JSDImages;
import com.rallemex.js.debug.JSDPlugin;
import com.rallemex.js.debug.model.PathEntry;
import com.rallemex.js.debug.model.PathMapper;
import com.rallemex.util.StringUtils;

import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

public class ServerTab extends AbstractLaunchConfigurationTab {
    private Button btnFS;
    private Button btnServer;
    private Text serverField;
    private Button btnAdd, btnDel, btnEdit;
    private Text pageField;
    private TableViewer mapField;

    /**
     * Shared by both radio buttons, the three push buttons and the two text fields. It is created
     * in createControl before createServerGroup attaches it, so that order must be kept.
     */
    private Listener listener;

    /**
     * Backing model for the mapping table. The viewer gets this same instance as input, and the
     * content provider reads this field directly.
     */
    private PathMapper maps = new PathMapper();

    public ServerTab() { }

    public String getName() {
        return "Server";
    }

    public Image getImage() {
        return JSDImages.get("jsd.web_type.gif");
    }

    public void createControl(Composite parent) {
        listener = new Listener() {
            public void handleEvent(Event event) {
                if (SWT.Selection == event.type) {
                    Button btn = (Button) event.widget;

                    if (btn == btnAdd) {
                        onAddPath();
                    }
                    else if (btn == btnEdit) {
                        onEditPath();
                    }
                    else if (btn == btnDel) {
                        onRemovePath();
                    }
                    else {
                        // SWT sends a Selection event to the radio being deselected as well as the
                        // one being selected. Checking getSelection makes each mode switch update
                        // the dialog only once.
                        if (btn.getSelection())
                        {
                            // Only the two radio buttons carry Boolean data, set in
                            // createServerGroup, so this is what separates a mode switch from any
                            // other button.
                            if (btn.getData() instanceof Boolean)
                                updateServerFields();

                            updateLaunchConfigurationDialog();
                        }
                    }
                }
                else if (SWT.Modify == event.type) {
                    updateLaunchConfigurationDialog();
                }
            }
        };

        Composite comp = new Composite(parent, SWT.NONE);
        setControl(comp);
        comp.setLayout(new GridLayout(2, false));
        createServerGroup(comp);
        // No radio is selected yet at this point, so the URL field, the table and its buttons
        // start out disabled.
        updateServerFields();
    }

    /**
     * The table allows multi-select, so every selected entry is removed before a single refresh.
     * An empty selection changes nothing and does not mark the dialog dirty.
     */
    protected void onRemovePath() {
        ISelection sel = mapField.getSelection();
        if (sel instanceof IStructuredSelection) {
            Object[] items = ((IStructuredSelection) sel).toArray();
            if (items != null && items.length > 0) {
                for (int i = 0; i < items.length; ++i) {
                    maps.removeEntry((PathEntry) items[i]);
                }
                mapField.refresh();
                updateLaunchConfigurationDialog();
            }
        }
    }

    /**
     * Edits the first selected entry. If the dialog returns an entry that maps already contains,
     * the edited entry is dropped so no duplicate appears; otherwise the new entry replaces the
     * old one. Cancel, a null result or an unchanged entry leave both the model and the dialog
     * untouched.
     */
    protected void onEditPath() {
        ISelection sel = mapField.getSelection();
        if (sel instanceof IStructuredSelection) {
            Object obj = ((IStructuredSelection) sel).getFirstElement();
            if (obj instanceof PathEntry) {
                PathEntry temp = (PathEntry)obj,
                          path = null;
                PathMappingDialog dlg =
                        new PathMappingDialog(getShell(), (PathEntry) obj);

                if (Dialog.OK == dlg.open()) {
                    path = dlg.getPath();
                    if (path != null && !obj.equals(path)) {
                        if (maps.contains(path)) {
                            // remove semantics
                            maps.removeEntry(temp);
                        }
                        else {
                            maps.replaceEntry(temp, path);
                        }
                        mapField.refresh();
                        updateLaunchConfigurationDialog();
                    }
                }
            }
        }
    }

    /**
     * The dialog's result is added only when it is non-null and not already in maps, so a
     * duplicate is ignored without any message.
     */
    protected void onAddPath() {
        PathMappingDialog dlg = new PathMappingDialog(getShell());
        PathEntry path = null;

        if (Dialog.OK == dlg.open()) {
            path = dlg.getPath();

            if (path != null && !maps.contains(path)) {
                maps.addEntry(path);
                mapField.refresh();
                updateLaunchConfigurationDialog();
            }
        }
    }

    /**
     * Ignores the viewer input and returns the current entries of maps, so calling refresh after
     * any model change is enough.
     */
    private class PathContentProvider
    implements IStructuredContentProvider {
        public PathContentProvider() { }

        public Object[] getElements(Object inputElement) {
            return maps.getEntries();
        }

        public void dispose() { /* empty */ }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { /* empty */ }
    }

    /**
     * Fills the parent's two-column grid. The file-system radio spans both columns, the URL radio
     * sits next to serverField, and the table with its button column sits in a nested composite
     * spanning the row. Listeners are attached last, once every widget they touch exists.
     */
    private void createServerGroup(Composite parent) {
        Composite comp, comp2;

        btnFS = createRadioButton(parent, "Use &file system");
        btnFS.setData(Boolean.FALSE);
        // The cast relies on createRadioButton having already given the button GridData, which is
        // then widened to both columns.
        GridData gd = (GridData) btnFS.getLayoutData();
        gd.horizontalSpan = 2;
        btnFS.setLayoutData(gd);

        btnServer = createRadioButton(parent, "Use &base URL:");
        btnServer.setData(Boolean.TRUE);
        serverField = new Text(parent, SWT.BORDER|SWT.SINGLE);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        serverField.setLayoutData(gridData);

        comp2 = new Composite(parent, SWT.NONE);
        comp2.setLayout(new GridLayout(2, false));

        gridData = new GridData(GridData.FILL_BOTH);
        gridData.horizontalSpan = 2;
        comp2.setLayoutData(gridData);
        Label label = new Label(comp2, SWT.NONE);
        label.setText("Path Mapping");
        gridData = new GridData();
        gridData.horizontalSpan = 2;
        label.setLayoutData(gridData);

        mapField = new TableViewer(comp2,
                SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);

        Table table = mapField.getTable();
        TableLayout tableLayout = new TableLayout();
        table.setLayout(tableLayout);
        table.setHeaderVisible(true);

        // Equal weights split the width evenly. The column order matches the indexes used by
        // PathLabelProvider: 0 is the server path, 1 the local path.
        tableLayout.addColumnData(new ColumnWeightData(50));
        tableLayout.addColumnData(new ColumnWeightData(50));

        TableColumn column;
        column = new TableColumn(table, SWT.NONE);
        column.setResizable(true);

        column.setText("Server path");

        column = new TableColumn(table, SWT.NONE);
        column.setText("Local path");

        table.setLayoutData(new GridData(GridData.FILL_BOTH));

        mapField.setContentProvider(new PathContentProvider());
        mapField.setLabelProvider(new PathLabelProvider());
        mapField.setInput(maps);

        // layer for add, edit and del buttons
        comp = new Composite(comp2, SWT.NONE);
        comp.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_BEGINNING));
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.numColumns = 1;
        comp.setLayout(layout);

        btnAdd = createPushButton(comp, "&Add...", null);
        btnEdit = createPushButton(comp, "&Edit...", null);
        btnDel = createPushButton(comp, "Rem&ove", null);

        createSeparator(parent, 2);
        label = new Label(parent, SWT.NONE);
        label.setText("Default &page:");
        pageField = new Text(parent, SWT.BORDER);
        pageField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        btnFS.addListener(SWT.Selection, listener);
        btnServer.addListener(SWT.Selection, listener);
        btnAdd.addListener(SWT.Selection, listener);
        btnEdit.addListener(SWT.Selection, listener);
        btnDel.addListener(SWT.Selection, listener);
        serverField.addListener(SWT.Modify, listener);
        pageField.addListener(SWT.Modify, listener);

        mapField.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                // Passing the URL radio's state keeps the buttons disabled in file-system mode
                // even when rows are selected.
                updateButtons(btnServer.getSelection());
            }
        });
        mapField.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                onDoubleClick();
            }
        });
    }

    protected void onDoubleClick() {
        onEditPath();
    }

    private boolean validServerFields() {
        boolean ok = true;
        if (btnServer.getSelection()) {
            String txt = serverField.getText();
            if (txt.length() == 0) {
                setErrorMessage("Base URL not specified");
                ok = false;
            }
            else {
                try {
                    new URI(txt);
                }
                catch (URISyntaxException e) {
                    // Falls back to a fixed message when the exception carries none.
                    txt = e.getLocalizedMessage();
                    if (txt == null) {
                        txt = "URL is not valid";
                    }
                    setErrorMessage(txt);
                    ok = false;
                }
            }
        }

        return ok;
    }

    private void updateServerFields() {
        boolean enabled = btnServer.getSelection();
        serverField.setEnabled(enabled);
        mapField.getControl().setEnabled(enabled);
        updateButtons(enabled);
    }

    /**
     * Add is on whenever the mode allows it, Edit needs exactly one selected row, and Remove needs
     * at least one. With three rows selected, Edit is off and Remove is on.
     */
    private void updateButtons(boolean enabled) {
        if (enabled) {
            int i = 0;
            btnAdd.setEnabled(true);
            ISelection sel = mapField.getSelection();
            if (sel instanceof IStructuredSelection) {
                i = ((IStructuredSelection) sel).size();
            }
            btnEdit.setEnabled(i == 1);
            btnDel.setEnabled(i > 0);
        }
        else {
            btnAdd.setEnabled(enabled);
            btnEdit.setEnabled(enabled);
            btnDel.setEnabled(enabled);
        }
    }

    public boolean isValid(ILaunchConfiguration config) {
        // Earlier messages are cleared first so a corrected error goes away. The config argument
        // is not used; validation reads the widgets.
        setMessage(null);
        setErrorMessage(null);

        return validServerFields();
    }

    public void initializeFrom(ILaunchConfiguration config) {
        try {
            // Both radios are set explicitly because a programmatic setSelection does not deselect
            // the sibling. A missing attribute means file-system mode.
            if (config.getAttribute("com.rallemex.js.debug.TYPE_ATTR", false)) {
                btnServer.setSelection(true);
                btnFS.setSelection(false);
            }
            else {
                btnFS.setSelection(true);
                btnServer.setSelection(false);
            }

            String txt = config.getAttribute("com.rallemex.js.debug.BASE_URL_ATTR", (String) null);
            if (txt != null) {
                // When no URL is stored, the field keeps whatever text it already had.
                serverField.setText(txt);
            }

            txt = config.getAttribute("com.rallemex.js.debug.DEFAULT_ATTR", "index.html, index.htm");
            if (txt != null) {
                pageField.setText(txt);
            }

            txt = config.getAttribute("com.rallemex.js.debug.MAPPING_ATTR", (String) null);
            // The value is null when no mapping was ever stored, and it is passed to parse
            // unchanged.
            maps.parse(txt);

            mapField.refresh();
        }
        catch (CoreException e) {
            JSDPlugin.log(e.getStatus());
        }

        // Runs even after a CoreException, so the enabled states follow whichever radio ended up
        // selected.
        updateServerFields();
    }

    public void performApply(ILaunchConfigurationWorkingCopy config) {
        config.setAttribute("com.rallemex.js.debug.TYPE_ATTR",
                btnServer.getSelection());
        // If makeNullIfEmpty returns null, setAttribute removes the attribute. The next
        // initializeFrom then shows the default page list again for an empty page field.
        config.setAttribute("com.rallemex.js.debug.BASE_URL_ATTR",
                    StringUtils.makeNullIfEmpty(serverField.getText()));
        config.setAttribute("com.rallemex.js.debug.DEFAULT_ATTR",
                StringUtils.makeNullIfEmpty(pageField.getText()));
        // Written in the same string form that initializeFrom passes to maps.parse.
        config.setAttribute("com.rallemex.js.debug.MAPPING_ATTR", maps.serialize());
    }

    public void setDefaults(ILaunchConfigurationWorkingCopy config) {
        // Only the mode gets a default, file system. The other attributes stay absent and
        // initializeFrom supplies their fallbacks.
        config.setAttribute("com.rallemex.js.debug.TYPE_ATTR", false);
    }

    private static class PathLabelProvider
    extends LabelProvider
    implements ITableLabelProvider {
        private PathLabelProvider() { }

        public Image getColumnImage(Object element, int columnIndex) {
            return null;
        }

        /**
         * Any index other than 0 or 1, or an element that is not a PathEntry, yields null.
         */
        public String getColumnText(Object element, int columnIndex) {
            String txt = null;

            if (element instanceof PathEntry) {
                PathEntry path = (PathEntry) element;
                if (columnIndex == 0) {
                    txt = path.getServerPath();
                }
                else if (columnIndex == 1) {
                    txt = path.getLocalPath();
                }
            }

            return txt;
        }
    }
}
