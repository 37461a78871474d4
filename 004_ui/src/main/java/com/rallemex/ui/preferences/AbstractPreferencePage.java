package com.rallemex.ui.preferences;

import com.rallemex.ui.internal.UIPlugin;
import com.rallemex.ui.preferences.OverlayPreferenceStore.OverlayKey;
import com.rallemex.ui.util.StatusInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * A preference page whose fields edit an {@link OverlayPreferenceStore} over the page's
 * preference store (doGetPreferenceStore): the overlay is loaded before the controls are
 * created, {@link #initialize()} sets the fields from it, OK writes it back and saves, Restore
 * Defaults reverts the fields to the defaults.
 */
public abstract class AbstractPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	private OverlayPreferenceStore fOverlayStore;

	/** Button -> key, in creation order */
	private Map fCheckBoxes = new LinkedHashMap();
	/** Text -> key, in creation order */
	private Map fTextFields = new LinkedHashMap();
	private List fNumberFields = new ArrayList();

	private boolean fInitializing;

	protected abstract Plugin getPlugin();

	protected abstract OverlayKey[] createOverlayStoreKeys();

	protected String getPluginId() {
		return getPlugin().getBundle().getSymbolicName();
	}

	public void init(IWorkbench workbench) {
	}

	protected OverlayPreferenceStore getOverlayPreferenceStore() {
		if (fOverlayStore == null) {
			fOverlayStore = new OverlayPreferenceStore(getPreferenceStore(), createOverlayStoreKeys());
		}
		return fOverlayStore;
	}

	public void createControl(Composite parent) {
		OverlayPreferenceStore store = getOverlayPreferenceStore();
		store.load();
		store.start();
		super.createControl(parent);
		initialize();
	}

	/**
	 * Sets the fields from the overlay store. Subclasses call this first, then set up their own
	 * controls.
	 */
	protected void initialize() {
		initializeFields();
	}

	private void initializeFields() {
		OverlayPreferenceStore store = getOverlayPreferenceStore();
		fInitializing = true;
		try {
			for (Iterator it = fCheckBoxes.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				((Button) entry.getKey()).setSelection(store.getBoolean((String) entry.getValue()));
			}
			for (Iterator it = fTextFields.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				((Text) entry.getKey()).setText(store.getString((String) entry.getValue()));
			}
		} finally {
			fInitializing = false;
		}
		IStatus status = null;
		for (Iterator it = fNumberFields.iterator(); status == null && it.hasNext();)
			status = validatePositiveNumber(((Text) it.next()).getText());
		if (status == null)
			status = validate(null);
		updateStatus(status);
	}

	/**
	 * Called after a checkbox or text field changed its key's value.
	 */
	protected void onFieldChanged(String key, Control control) {
	}

	/**
	 * Stores the text (a number field only when it holds a number) and validates.
	 */
	protected void textFieldChanged(String key, Text text) {
		String value = text.getText();
		IStatus status = null;
		if (fNumberFields.contains(text))
			status = validatePositiveNumber(value);
		if (status == null) {
			getOverlayPreferenceStore().setValue(key, value);
			status = validate(key);
		}
		updateStatus(status);
	}

	/**
	 * Checks the page's fields after the key changed; returns null when they are valid.
	 */
	protected IStatus validate(String key) {
		return null;
	}

	/**
	 * Returns null for a number of zero or more, an error otherwise.
	 */
	protected IStatus validatePositiveNumber(String number) {
		StatusInfo status = null;
		if (number == null || number.length() == 0) {
			status = new StatusInfo(getPluginId());
			status.setError("Empty input.");
		} else {
			try {
				int value = Integer.parseInt(number);
				if (value < 0) {
					status = new StatusInfo(getPluginId());
					status.setError(number + " is not a valid input.");
				}
			} catch (NumberFormatException e) {
				status = new StatusInfo(getPluginId());
				status.setError(number + " is not a valid input.");
			}
		}
		return status;
	}

	/**
	 * Shows the status; an error (null is OK) makes the page invalid.
	 */
	protected void updateStatus(IStatus status) {
		if (status == null || status.isOK()) {
			setValid(true);
			setErrorMessage(null);
			setMessage(null);
		} else if (status.getSeverity() == IStatus.ERROR) {
			setValid(false);
			setErrorMessage(status.getMessage());
		} else {
			setValid(true);
			setErrorMessage(null);
			setMessage(status.getMessage(), status.getSeverity() == IStatus.WARNING ? WARNING : INFORMATION);
		}
	}

	public boolean performOk() {
		getOverlayPreferenceStore().propagate();
		IPreferenceStore store = getPreferenceStore();
		if (store instanceof IPersistentPreferenceStore && store.needsSaving()) {
			try {
				((IPersistentPreferenceStore) store).save();
			} catch (IOException e) {
				// the values are in the store; they are saved with the workspace
				UIPlugin.log(e);
			}
		}
		return true;
	}

	protected void performDefaults() {
		getOverlayPreferenceStore().loadDefaults();
		initialize();
		super.performDefaults();
	}

	public void dispose() {
		if (fOverlayStore != null) {
			fOverlayStore.stop();
			fOverlayStore = null;
		}
		super.dispose();
	}

	/**
	 * Creates a titled group with a grid layout of the given columns.
	 */
	protected Composite createSubsection(Composite parent, String title, int numColumns) {
		Group group = new Group(parent, SWT.SHADOW_NONE);
		group.setText(title);
		group.setFont(parent.getFont());
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = getColumns(parent);
		group.setLayoutData(gd);
		group.setLayout(new GridLayout(numColumns, false));
		return group;
	}

	private static int getColumns(Composite parent) {
		Object layout = parent.getLayout();
		return layout instanceof GridLayout ? ((GridLayout) layout).numColumns : 1;
	}

	protected Control addCheckBox(Composite parent, String label, final String key, int hSpan, int indent) {
		final Button checkBox = new Button(parent, SWT.CHECK);
		checkBox.setText(label);
		checkBox.setFont(parent.getFont());
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		gd.horizontalIndent = indent;
		gd.horizontalSpan = hSpan;
		checkBox.setLayoutData(gd);
		checkBox.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				getOverlayPreferenceStore().setValue(key, checkBox.getSelection());
				onFieldChanged(key, checkBox);
			}
		});
		fCheckBoxes.put(checkBox, key);
		return checkBox;
	}

	protected Control[] addLabelledTextField(Composite parent, String label, String key, int textLimit, int indent, boolean isNumber) {
		return addLabelledTextField(parent, label, key, textLimit, indent, isNumber, SWT.LEFT);
	}

	/**
	 * Adds a label and a text field (one grid column each) and returns them. The text limit is
	 * also the field's width in characters; -1 means no limit. The alignment is the text's
	 * (SWT.LEFT, SWT.CENTER, SWT.RIGHT).
	 */
	protected Control[] addLabelledTextField(Composite parent, String label, final String key, int textLimit, int indent, boolean isNumber, int horizontalAlignment) {
		Label labelControl = new Label(parent, SWT.NONE);
		labelControl.setText(label);
		labelControl.setFont(parent.getFont());
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		gd.horizontalIndent = indent;
		labelControl.setLayoutData(gd);

		final Text textControl = new Text(parent, SWT.BORDER | SWT.SINGLE | horizontalAlignment);
		textControl.setFont(parent.getFont());
		if (textLimit > 0) {
			gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
			gd.widthHint = convertWidthInCharsToPixels(textLimit + 1);
			textControl.setTextLimit(textLimit);
		} else {
			gd = new GridData(GridData.FILL_HORIZONTAL);
		}
		textControl.setLayoutData(gd);
		textControl.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (!fInitializing) {
					textFieldChanged(key, textControl);
					onFieldChanged(key, textControl);
				}
			}
		});
		fTextFields.put(textControl, key);
		if (isNumber)
			fNumberFields.add(textControl);
		return new Control[] { labelControl, textControl };
	}

	/**
	 * Creates a label spanning the columns; its layout data is a GridData.
	 */
	protected Control createLable(Composite parent, String text, int hSpan) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		label.setFont(parent.getFont());
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		gd.horizontalSpan = hSpan;
		label.setLayoutData(gd);
		return label;
	}

	protected Control createLable(Composite parent, String text) {
		return createLable(parent, text, 1);
	}
}
