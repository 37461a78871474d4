package com.rallemex.widget;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * SWT helpers.
 */
public final class UIUtils {

	private UIUtils() {
	}

	/**
	 * Returns whether the control exists and is not disposed.
	 */
	public static boolean okToUse(Control control) {
		return control != null && !control.isDisposed();
	}

	/**
	 * Returns the display of the current thread, or the default display.
	 */
	public static Display getDisplay() {
		Display display = Display.getCurrent();
		if (display == null) {
			display = Display.getDefault();
		}
		return display;
	}

	/**
	 * Runs the runnable when the display is disposed (at shutdown).
	 */
	public static void disposeAfterShutdown(final Runnable runnable) {
		final Display display = getDisplay();
		if (Display.getCurrent() == display) {
			display.disposeExec(runnable);
		} else {
			display.asyncExec(new Runnable() {
				public void run() {
					display.disposeExec(runnable);
				}
			});
		}
	}

	/**
	 * Disposes the resources (images, colours, fonts) held as values of the map, then clears it.
	 */
	public static void dispose(Map map) {
		for (Iterator it = map.values().iterator(); it.hasNext();) {
			Object value = it.next();
			if (value instanceof Resource) {
				((Resource) value).dispose();
			}
		}
		map.clear();
	}
}
