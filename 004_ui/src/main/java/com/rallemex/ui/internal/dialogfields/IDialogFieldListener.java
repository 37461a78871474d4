package com.rallemex.ui.internal.dialogfields;

/**
 * Notified when the value of a dialog field changes.
 */
public interface IDialogFieldListener {

	void dialogFieldChanged(DialogField field);
}
