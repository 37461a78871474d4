/*
 * Plug-in activator that keeps the running instance in a static field and offers static helpers
 * that log statuses to the plug-in log and show them in dialogs. The instance is set in start and
 * cleared in stop. Every log helper dereferences it, so they work only between those two calls.
 */
package com.rallemex.js.debug;

import com.rallemex.ui.internal.UIPlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class JSDPlugin extends AbstractUIPlugin
{
    public static final String PLUGIN_ID = "com.rallemex.js.debug";

    private static JSDPlugin plugin;
    
    public static JSDPlugin getDefault()
    {
        return plugin;
    }
    
    public static void log(IStatus status)
    {
        // Throws NullPointerException if called before start or after stop, because plugin is null
        // then.
        plugin.getLog().log(status);
    }
    
    public static void logErrorMessage(String message)
    {
        log(new Status(IStatus.ERROR, PLUGIN_ID, 0, message, null));
    }

    public static void log(Throwable e)
    {
        log(new Status(IStatus.ERROR, PLUGIN_ID, 0, "Internal", e));
    }

    public static void log(Throwable e, String message)
    {
        log(new Status(IStatus.ERROR, PLUGIN_ID, 0, message, e));
    }
    
    public static void statusDialog(IStatus status)
    {
        // Maps the severity to a dialog title; OK and CANCEL statuses match no case and show
        // nothing.
        switch (status.getSeverity()) {
        case IStatus.INFO:
        	statusDialog("Information", status);
            break;
        case IStatus.WARNING:
        	statusDialog("Warning", status);
            break;
        case IStatus.ERROR:
        	statusDialog("Error", status);
            break;
        }
    }

    public static void statusDialog(String title, IStatus status)
    {
        Shell shell = UIPlugin.getActiveWorkbenchShell();
        // Without an active workbench shell, the status is dropped without any dialog.
        if (shell != null)
        {
            switch (status.getSeverity()) {
            case IStatus.INFO:
                MessageDialog.openInformation(shell, title, status.getMessage());
                break;
            case IStatus.WARNING:
                MessageDialog.openWarning(shell, title, status.getMessage());
                break;
            case IStatus.ERROR:
                // Errors go through ErrorDialog with the whole status, so its details can be
                // expanded; the other severities show only the message text.
                ErrorDialog.openError(shell, title, null, status);
                break;
            }
        }
    }

    public void start(BundleContext context) throws Exception
    {
        super.start(context);
        plugin = this;
    }

    public void stop(BundleContext context) throws Exception
    {
        plugin = null;
        super.stop(context);
    }
}
