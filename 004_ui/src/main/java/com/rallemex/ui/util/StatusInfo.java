/*
 * A mutable IStatus holding a plugin id, severity and message. It starts OK with no message unless
 * constructed otherwise, and setError switches it to ERROR. It never has children or an exception
 * and is never a multi-status.
 */
package com.rallemex.ui.util;

import org.eclipse.core.runtime.IStatus;

/**
 * A settable status for dialogs and preference pages: OK until an error message is set.
 */
public class StatusInfo implements IStatus {

	private String fPluginId;
	private String fStatusMessage;
	private int fSeverity;

	public StatusInfo() {
		// The default plugin id is fixed here.
		this("com.rallemex.ui");
	}

	public StatusInfo(String pluginId) {
		this(pluginId, OK, null);
	}

	public StatusInfo(String pluginId, int severity, String message) {
		fPluginId = pluginId;
		fSeverity = severity;
		fStatusMessage = message;
	}

	public boolean isOK() {
		return fSeverity == OK;
	}

	public boolean isWarning() {
		return fSeverity == WARNING;
	}

	public boolean isError() {
		return fSeverity == ERROR;
	}

	public String getMessage() {
		return fStatusMessage;
	}

	public void setError(String errorMessage) {
		fStatusMessage = errorMessage;
		fSeverity = ERROR;
	}

	public boolean matches(int severityMask) {
		// Severities are bit flags; for example, ERROR matches the mask WARNING|ERROR. OK is zero
		// and so matches no mask.
		return (fSeverity & severityMask) != 0;
	}

	public boolean isMultiStatus() {
		return false;
	}

	public int getSeverity() {
		return fSeverity;
	}

	public String getPlugin() {
		return fPluginId;
	}

	public Throwable getException() {
		return null;
	}

	public int getCode() {
		// The code mirrors the severity.
		return fSeverity;
	}

	public IStatus[] getChildren() {
		// Returns a new empty array on each call.
		return new IStatus[0];
	}

	public String toString() {
		return "StatusInfo: " + fSeverity + " " + fStatusMessage;
	}
}
