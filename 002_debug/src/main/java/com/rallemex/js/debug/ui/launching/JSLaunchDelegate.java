package com.rallemex.js.debug.ui.launching;

import com.rallemex.js.debug.ie.IELauncher;
import com.rallemex.js.debug.model.JSSourceLocator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.swt.widgets.Display;

/**
 * Starts the browser under the debugger. IELauncher pumps UI events and talks to COM, so it runs on
 * the UI thread while the launch job waits.
 */
public class JSLaunchDelegate implements ILaunchConfigurationDelegate {

	public void launch(ILaunchConfiguration configuration, String mode, final ILaunch launch, final IProgressMonitor monitor) throws CoreException {
		launch.setSourceLocator(new JSSourceLocator());
		final Object[] result = new Object[1];
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				try {
					result[0] = new IELauncher().launch(launch, monitor);
				} catch (CoreException e) {
					result[0] = e;
				}
			}
		});
		if (result[0] instanceof CoreException) {
			throw (CoreException) result[0];
		}
		// null when the launch was canceled
		if (result[0] != null) {
			launch.addDebugTarget((IDebugTarget) result[0]);
		}
	}
}
