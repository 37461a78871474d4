/*
 * Builds a syntax-colouring preference page from the row model a subclass supplies. Each row with
 * a key becomes three overlay-store keys, a tree item and the target of the style controls.
 * Selecting a tree item loads that element's colour, bold and italic values into the controls, and
 * each control change writes its one value back under the selected key. Category rows carry a null
 * key, so selecting one disables the controls and makes their listeners do nothing. The colour
 * manager is created on first use and released in dispose.
 */
package com.rallemex.ui.preferences;

import com.rallemex.ui.preferences.OverlayPreferenceStore.OverlayKey;
import com.rallemex.ui.text.ColorManager;
import com.rallemex.ui.text.IColorManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Syntax colouring page: a tree of the elements of the colour model (grouped under their
 * category rows), the colour, bold and italic of the selected one, and a preview. Each element
 * key has a colour (key), bold (key + "_bold") and italic (key + "_italic") preference.
 */
public abstract class ColoringConfigurationPage extends AbstractPreferencePage {

	/**
	 * Suffix appended to an element's colour key to form its bold flag key, e.g. "comment" gives
	 * "comment_bold"; ITALIC works the same way.
	 */
	public static final String BOLD = "_bold";
	public static final String ITALIC = "_italic";

	private IColorManager fColorManager;
	private Tree fTree;
	private ColorSelector fColorSelector;
	private Button fBoldCheckBox;
	private Button fItalicCheckBox;
	private SourceViewer fPreviewer;

	/**
	 * Rows of {label, colorKey}; a row with a null key is a category for the rows after it.
	 */
	protected abstract String[][] getColorModel();

	protected abstract SourceViewer createPreviewer(Composite parent);

	/**
	 * Category rows add nothing. Each keyed row adds three keys, so a model of {"Comments", null}
	 * and {"Single line", "comment"} yields "comment" as STRING plus "comment_bold" and
	 * "comment_italic" as BOOLEAN, three keys in all.
	 */
	protected OverlayKey[] createOverlayStoreKeys() {
		String[][] model = getColorModel();
		ArrayList keys = new ArrayList();
		for (int i = 0; i < model.length; i++) {
			String key = model[i][1];
			if (key != null) {
				keys.add(new OverlayKey(OverlayPreferenceStore.STRING, key));
				keys.add(new OverlayKey(OverlayPreferenceStore.BOOLEAN, key + BOLD));
				keys.add(new OverlayKey(OverlayPreferenceStore.BOOLEAN, key + ITALIC));
			}
		}
		return (OverlayKey[]) keys.toArray(new OverlayKey[keys.size()]);
	}

	/**
	 * Created lazily on first call and kept in the field until dispose releases it, so every
	 * caller in between shares one manager.
	 */
	protected IColorManager getColorManager() {
		if (fColorManager == null)
			fColorManager = new ColorManager();
		return fColorManager;
	}

	protected Control createContents(Composite parent) {
		Composite control = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		control.setLayout(layout);

		createLable(control, "Element:");

		Composite editor = new Composite(control, SWT.NONE);
		layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		editor.setLayout(layout);
		editor.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// SWT.SINGLE keeps at most one item selected, which getSelectedKey relies on when it reads
		// only the first selection entry.
		fTree = new Tree(editor, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.heightHint = convertHeightInCharsToPixels(9);
		fTree.setLayoutData(gd);
		// Fills the tree before the selection listener is added further down, so building the
		// items triggers no style updates.
		fillTree();

		Composite styles = new Composite(editor, SWT.NONE);
		layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		styles.setLayout(layout);
		styles.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		Label label = new Label(styles, SWT.NONE);
		label.setText("Color:");
		fColorSelector = new ColorSelector(styles);
		fBoldCheckBox = new Button(styles, SWT.CHECK);
		fBoldCheckBox.setText("Bold");
		gd = new GridData();
		gd.horizontalSpan = 2;
		fBoldCheckBox.setLayoutData(gd);
		fItalicCheckBox = new Button(styles, SWT.CHECK);
		fItalicCheckBox.setText("Italic");
		gd = new GridData();
		gd.horizontalSpan = 2;
		fItalicCheckBox.setLayoutData(gd);

		createLable(control, "Preview:");
		// The subclass builds the previewer; only its control is styled and laid out here, with
		// the editor text font and a size of about 20 by 12 characters.
		fPreviewer = createPreviewer(control);
		Control previewControl = fPreviewer.getControl();
		previewControl.setFont(JFaceResources.getTextFont());
		gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = convertWidthInCharsToPixels(20);
		gd.heightHint = convertHeightInCharsToPixels(12);
		previewControl.setLayoutData(gd);

		// Listeners are attached only after every control exists, because the handlers touch the
		// tree, the selector and both check boxes.
		fTree.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				updateStyleControls();
			}
		});
		// The colour is stored as a preference string through PreferenceConverter under the bare
		// element key. A null key means a category row is selected, and nothing is written.
		fColorSelector.addListener(new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				String key = getSelectedKey();
				if (key != null)
					PreferenceConverter.setValue(getOverlayPreferenceStore(), key, fColorSelector.getColorValue());
			}
		});
		fBoldCheckBox.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String key = getSelectedKey();
				if (key != null)
					getOverlayPreferenceStore().setValue(key + BOLD, fBoldCheckBox.getSelection());
			}
		});
		fItalicCheckBox.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String key = getSelectedKey();
				if (key != null)
					getOverlayPreferenceStore().setValue(key + ITALIC, fItalicCheckBox.getSelection());
			}
		});
		return control;
	}

	/**
	 * A row with a null key starts a new root category, and keyed rows nest under the latest
	 * category. Keyed rows that come before any category become roots. For {"A", null}, {"x",
	 * "k1"}, {"B", null}, {"y", "k2"} the tree gets roots A and B, each with one child.
	 */
	private void fillTree() {
		String[][] model = getColorModel();
		TreeItem category = null;
		for (int i = 0; i < model.length; i++) {
			TreeItem item;
			if (model[i][1] == null) {
				item = new TreeItem(fTree, SWT.NONE);
				category = item;
			} else if (category != null) {
				item = new TreeItem(category, SWT.NONE);
			} else {
				item = new TreeItem(fTree, SWT.NONE);
			}
			item.setText(model[i][0]);
			// The item's data is the element key, or null for a category, and the selection code
			// reads it back from here.
			item.setData(model[i][1]);
		}
		// Only roots are expanded; the model builds just one level of nesting, so this shows every
		// keyed row.
		TreeItem[] roots = fTree.getItems();
		for (int i = 0; i < roots.length; i++)
			roots[i].setExpanded(true);
	}

	/**
	 * Returns null when nothing is selected or when a category row is selected, since category
	 * items hold null data.
	 */
	private String getSelectedKey() {
		TreeItem[] selection = fTree.getSelection();
		return selection.length == 0 ? null : (String) selection[0].getData();
	}

	/**
	 * Disables all three controls for a null key. In that case their shown values are left as they
	 * were, not cleared.
	 */
	private void updateStyleControls() {
		String key = getSelectedKey();
		boolean enabled = key != null;
		fColorSelector.setEnabled(enabled);
		fBoldCheckBox.setEnabled(enabled);
		fItalicCheckBox.setEnabled(enabled);
		if (enabled) {
			fColorSelector.setColorValue(PreferenceConverter.getColor(getOverlayPreferenceStore(), key));
			fBoldCheckBox.setSelection(getOverlayPreferenceStore().getBoolean(key + BOLD));
			fItalicCheckBox.setSelection(getOverlayPreferenceStore().getBoolean(key + ITALIC));
		}
	}

	/**
	 * super.initialize runs first so the store values are in place before updateStyleControls
	 * reads them for the preselected item.
	 */
	protected void initialize() {
		super.initialize();
		if (fTree.getSelectionCount() == 0) {
			// Searches depth-first, so the first keyed row of the model is selected. When the
			// model has no keys nothing is selected and the controls stay disabled.
			TreeItem first = firstKeyItem(fTree.getItems());
			if (first != null)
				fTree.setSelection(first);
		}
		updateStyleControls();
	}

	/**
	 * Returns the first item in pre-order whose data is non-null, checking each item before its
	 * children, or null if there is none.
	 */
	private static TreeItem firstKeyItem(TreeItem[] items) {
		for (int i = 0; i < items.length; i++) {
			if (items[i].getData() != null)
				return items[i];
			TreeItem child = firstKeyItem(items[i].getItems());
			if (child != null)
				return child;
		}
		return null;
	}

	/**
	 * Returns the text of the resource next to the page's class, or an empty string.
	 */
	protected String loadPreviewContentFromFile(String name) {
		StringBuffer buffer = new StringBuffer();
		String separator = System.getProperty("line.separator");
		InputStream in = getClass().getResourceAsStream(name);
		if (in == null)
			return "";
		try {
			// Decodes the resource as UTF-8. Each line is followed by the platform line separator,
			// so the result also ends with one when the resource is not empty.
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
				buffer.append(separator);
			}
		} catch (IOException e) {
			// the preview stays as far as read
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// ignored
			}
		}
		return buffer.toString();
	}

	/**
	 * Nulls the manager after disposing it, so a later getColorManager call builds a new one.
	 */
	public void dispose() {
		super.dispose();
		if (fColorManager != null) {
			fColorManager.dispose();
			fColorManager = null;
		}
	}
}
