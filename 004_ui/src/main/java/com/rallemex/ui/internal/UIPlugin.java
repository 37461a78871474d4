package com.rallemex.ui.internal;

import com.rallemex.ui.tasks.TaskManager;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the UI library bundle.
 */
public class UIPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.rallemex.ui";

	private static UIPlugin fgPlugin;

	public UIPlugin() {
		fgPlugin = this;
	}

	public static UIPlugin getDefault() {
		return fgPlugin;
	}

	public void stop(BundleContext context) throws Exception {
		TaskManager.getDefault().shutdown();
		super.stop(context);
		fgPlugin = null;
	}

	public static IWorkbenchWindow getActiveWorkbenchWindow() {
		if (!PlatformUI.isWorkbenchRunning())
			return null;
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	}

	/**
	 * Returns the shell of the active window, or <code>null</code>.
	 */
	public static Shell getActiveWorkbenchShell() {
		IWorkbenchWindow window = getActiveWorkbenchWindow();
		if (window == null && PlatformUI.isWorkbenchRunning()) {
			// not the UI thread, or no window active: take the first window
			IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
			if (windows.length > 0)
				window = windows[0];
		}
		return window != null ? window.getShell() : null;
	}

	/**
	 * Returns the active page of the active window, or <code>null</code>.
	 */
	public static IWorkbenchPage getActivePage() {
		IWorkbenchWindow window = getActiveWorkbenchWindow();
		return window != null ? window.getActivePage() : null;
	}

	public static void log(IStatus status) {
		if (fgPlugin != null)
			fgPlugin.getLog().log(status);
	}

	public static void log(Throwable e) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, IStatus.ERROR, String.valueOf(e.getMessage()), e));
	}
}
