/*
 * Shows a dialog with one read-only combo listing the library names from ProfileLoader, sorted
 * alphabetically. The constructor fills and preselects the combo before any widget exists,
 * createDialogArea builds the controls from that state, and getLibrary reads the chosen text once
 * the dialog is done.
 */
package com.rallemex.js.preferences;

import com.rallemex.js.profile.ProfileLoader;
import com.rallemex.ui.internal.dialogfields.ComboDialogField;
import com.rallemex.ui.internal.dialogfields.LayoutUtil;

import java.util.Arrays;

import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class LibraryDialog extends StatusDialog {
	
	private ComboDialogField fLibraryField;
	
	public LibraryDialog(Shell parent, ProfileItem item) {
		super(parent);
		
		setTitle(JSPMessages.LibraryDialog_title);
		
		fLibraryField = new ComboDialogField(SWT.READ_ONLY);
		fLibraryField.setLabelText(JSPMessages.LibraryDialog_lable);
		
		// With no libraries the combo stays empty and nothing is selected.
		String[] libraries = ProfileLoader.getLibraries();
		if (libraries != null && libraries.length > 0) {
			Arrays.sort(libraries);
			
			fLibraryField.setItems(libraries);
			
			// Falls back to the first sorted entry when item is null or its name matches no
			// library; e.g. for libraries {"b","a"} and item "b", sorting gives {"a","b"} and
			// offset becomes 1.
			int offset = 0;
			if (item != null ) {
				//select the library of the given item
				for (int i = 0; i < libraries.length; i++) {
					if (libraries[i].equals(item.getName())) {
						offset = i;
						break;
					}
				}
			}
			fLibraryField.selectItem(offset);
		}
	}
	
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		Composite inner = new Composite(composite, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.numColumns = 2;
		inner.setLayout(layout);
		
		fLibraryField.doFillIntoGrid(inner, 2);

		String[] items = fLibraryField.getItems();
		if (items != null) {
			Combo combo = fLibraryField.getComboControl(inner);
			
			// Raises the drop-down height so every library shows without scrolling; the count only
			// grows here, never shrinks.
			if (items.length > combo.getVisibleItemCount())
				combo.setVisibleItemCount(items.length);
		}
		
		LayoutUtil.setHorizontalGrabbing(fLibraryField.getComboControl(null));
		
		fLibraryField.postSetFocusOnDialogField(parent.getDisplay());
		
		applyDialogFont(composite);
		
		return composite;
	}
	
	public String getLibrary() {
		return fLibraryField.getText();
	}

}
