/*
 * Asks for a profile name, either for a new profile or to rename an existing one, and checks the
 * entry on each edit. The listener on the name field calls validation, which sets the dialog
 * status so that an empty or duplicate name reports an error. getProfileName then returns the
 * trimmed text.
 */
package com.rallemex.js.preferences;

import com.rallemex.ui.internal.dialogfields.DialogField;
import com.rallemex.ui.internal.dialogfields.IDialogFieldListener;
import com.rallemex.ui.internal.dialogfields.LayoutUtil;
import com.rallemex.ui.internal.dialogfields.StringDialogField;
import com.rallemex.ui.util.StatusInfo;

import java.util.List;

import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ProfileDialog extends StatusDialog {
	
	/**
	 * All existing ProfileItem objects, scanned on each edit; it must not be null once validation
	 * sees a non-empty name.
	 */
	private List fProfiles;
	/**
	 * The profile being edited, or null for a new one; it is skipped by identity when checking for
	 * duplicates.
	 */
	private ProfileItem fProfile;
	
	private StringDialogField fNameField;
	
	public ProfileDialog(Shell parent, ProfileItem profile, List profiles) {
		super(parent);
		
		fProfile = profile;
		fProfiles = profiles;
		
		fNameField = new StringDialogField();
		fNameField.setLabelText(JSPMessages.ProfileDialog_name_label);
		fNameField.setDialogFieldListener(new IDialogFieldListener() {
			public void dialogFieldChanged(DialogField field) {
				validation();
			}
		});
		
		if (profile == null) {
			setTitle(JSPMessages.ProfileDialog_new_title);
			fNameField.setText("");
		} else {
			setTitle(JSPMessages.ProfileDialog_edit_title);
			
			// Fills in the current name through the no-update path, unlike the new-profile branch,
			// which calls setText.
			fNameField.setTextWithoutUpdate(fProfile.getName());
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
		
		fNameField.doFillIntoGrid(inner, 2);
		
		LayoutUtil.setHorizontalGrabbing(fNameField.getTextControl(null));
		
		LayoutUtil.setWidthHint(fNameField.getTextControl(null), convertWidthInCharsToPixels(45));
		
		fNameField.postSetFocusOnDialogField(parent.getDisplay());
		
		applyDialogFont(composite);
		
		return composite;
	}
	
	public String getProfileName() {
		return fNameField.getText().trim();
	}
	
	private void validation() {
		StatusInfo status = new StatusInfo();
		
		String text = fNameField.getText().trim();
		
		// Whitespace-only input trims to empty and counts as no name.
		if (text.length() == 0) {
			status.setError(JSPMessages.ProfileDialog_error_enterName);
		} else {
			for (int i = 0; i < fProfiles.size(); i++) {
				ProfileItem temp = (ProfileItem) fProfiles.get(i);
				// The comparison is exact and case-sensitive on the trimmed text; e.g. editing
				// "Default" and leaving it unchanged passes because the item itself is skipped,
				// while typing " Other " fails if another profile is named "Other".
				if (temp != fProfile && text.equals(temp.getName())) {
					status.setError(JSPMessages.ProfileDialog_error_entryExists);
					break;
				}
			}
			
		}
		
		updateStatus(status);
	}
}
