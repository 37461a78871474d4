package com.rallemex.ui.tasks;

import org.eclipse.ui.IStartup;

/**
 * Starts the task scanning when the workbench has started.
 */
public class TaskStartup implements IStartup {

	public void earlyStartup() {
		TaskManager.getDefault().startup();
	}
}
