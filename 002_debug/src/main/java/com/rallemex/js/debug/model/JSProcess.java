package com.rallemex.js.debug.model;

import com.rallemex.internal.win32.Lib;
import com.rallemex.js.debug.ie.DebugInputStream;
import com.rallemex.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamsProxy;
import org.eclipse.debug.internal.core.DebugCoreMessages;
import org.eclipse.swt.widgets.Display;

public class JSProcess extends PlatformObject implements IProcess {

	/**
	 * Native handle and id of the system process, or 0 if none.
	 */
    private int hProcess;
	private int dwProcessId;

	/**
	 * The debug target this process is contained in.
	 */
	private IDebugTarget fTarget;

	/**
	 * The launch this process was contributed to
	 */
    private ILaunch fLaunch;

	/**
	 * Whether the process has terminated
	 */
	private volatile boolean fTerminated = false;

	// Exit value - set when terminated.
	private int fExitValue;

	// Thread that waits on process death, started when a process handle is given.
    private ProcessMonitorThread fMonitor;

	// Streams proxy
	private JSStreamsProxy fStreamsProxy;

	// Debug output stream
	private DebugInputStream fStream;

	// Whether to capture output
	private boolean fCaptureOutput = true;

	// attributes - lazily instantiated
	private Map fAttributes;

	/**
	 * A zero handle starts no monitor thread, so nothing in this class marks such a process
	 * terminated.
	 */
	public JSProcess(int dwProcessId, int hProcess) {
        this.hProcess = hProcess;
		this.dwProcessId = dwProcessId;
        if (hProcess != 0) {
		    fMonitor = new ProcessMonitorThread(this);
		    fMonitor.start();
        }

        // The stream and proxy exist for every process, and the proxy starts reading at once, even
        // when output capture is later turned off.
        fStream = new DebugInputStream();
        fStreamsProxy = new JSStreamsProxy(fStream, null);
	}
/**
	 * @see IProcess#getLabel()
	 */
	public String getLabel() {
        return "TODO";
	}

	/**
	 * @see IProcess#getAttribute(String)
	 */
	public String getAttribute(String key) {
		if (fAttributes == null) {
			return null;
		}
		return (String)fAttributes.get(key);
	}

	/**
	 * @see IProcess#setAttribute(String, String)
	 */
	public void setAttribute(String key, String value) {
		if (fAttributes == null) {
			fAttributes= new HashMap(5);
		}
		Object origValue = fAttributes.get(key);
		// Setting an equal non-null value again fires no change event; a null value is always
		// stored and fires one.
		if (origValue != null && origValue.equals(value)) {
			return;
		}
		fAttributes.put(key, value);
		fireChangeEvent();
	}

	/**
	 * Returns the debug output stream of this process.
	 */
	public DebugInputStream getInputStream() {
	    return fStream;
	}

	/**
	 * @see IProcess#getExitValue()
	 */
	public int getExitValue() throws DebugException {
		// fExitValue stays 0 if the exit code could not be read.
		if (isTerminated()) {
			return fExitValue;
		}
		throw new DebugException(new Status(IStatus.ERROR, DebugPlugin.getUniqueIdentifier(), DebugException.TARGET_REQUEST_FAILED, DebugCoreMessages.RuntimeProcess_Exit_value_not_available_until_process_terminates__1, null)); 
	}

	/**
	 * @see IProcess#getLaunch()
	 */
	public ILaunch getLaunch() {
		return fLaunch;
	}

	/**
	 * Sets the debug target this process is contained in.
	 */
	void setTarget(IDebugTarget target) {
		fTarget = target;
		// target must not be null. The process is added to the launch and announced only when the
		// target has a launch.
		fLaunch = target.getLaunch();
		if (fLaunch != null) {
			String attr = fLaunch.getAttribute(DebugPlugin.ATTR_CAPTURE_OUTPUT);
            // Output is captured unless the launch attribute says otherwise; true is the default.
            fCaptureOutput = StringUtils.toBoolean(attr, true);
			fLaunch.addProcess(this);
			fireEvent(new DebugEvent(this, DebugEvent.CREATE));
		}
	}

	/**
	 * @see IProcess#getStreamsProxy()
	 */
	public IStreamsProxy getStreamsProxy() {
		if (fCaptureOutput == false) {
			return null;
		}
		return fStreamsProxy;
	}

	/**
	 * @see ITerminate#canTerminate()
	 */
	public boolean canTerminate() {
		return !fTerminated;
	}

	/**
	 * @see ITerminate#isTerminated()
	 */
	public boolean isTerminated() {
		return fTerminated;
	}

	/**
	 * @see ITerminate#terminate()
	 */
	public void terminate() throws DebugException {
		if (!isTerminated()) {
            // This only requests termination; fTerminated is set later, when the monitor thread
            // sees the process exit. With no handle, only the proxy is killed.
            fStreamsProxy.kill();

            synchronized (this) {
                if (hProcess != 0)
				    Lib.TerminateProcess(hProcess, 0);
            }
		}
	}

	/**
	 * Class objects looked up once and cached; a missing class surfaces as NoClassDefFoundError.
	 */
	static Class iProcessClass;
	static Class iDebugTargetClass;
	static Class iLaunchClass;
	static Class iLaunchConfigurationClass;

	protected static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * @see IAdaptable#getAdapter(Class)
	 */
	public Object getAdapter(Class adapter) {
		if (adapter == (iProcessClass == null ? (iProcessClass = classForName("org.eclipse.debug.core.model.IProcess")) : iProcessClass)) {
			return this;
		}
		if (adapter == (iDebugTargetClass == null ? (iDebugTargetClass = classForName("org.eclipse.debug.core.model.IDebugTarget")) : iDebugTargetClass)) {
			IDebugTarget[] debugTargets= getLaunch().getDebugTargets();
			for (int i= 0; i < debugTargets.length; i++) {
				// Returns the target whose process is this one, or null if no target of the launch
				// owns it.
				if (equals(debugTargets[i].getProcess())) {
					return debugTargets[i];
				}
			}
			return null;
		}
		if (adapter == (iLaunchClass == null ? (iLaunchClass = classForName("org.eclipse.debug.core.ILaunch")) : iLaunchClass)) {
			return getLaunch();
		}
		if (adapter == (iLaunchConfigurationClass == null ? (iLaunchConfigurationClass = classForName("org.eclipse.debug.core.ILaunchConfiguration")) : iLaunchConfigurationClass)) {
			return getLaunch().getLaunchConfiguration();		
		}		
		return super.getAdapter(adapter);
	}	

	/**
	 * Fires a debug event.
	 * 
	 * @param event the event to be fired
	 */
	protected void fireEvent(DebugEvent event) {
		DebugPlugin plugin= DebugPlugin.getDefault();
		if (plugin != null) {
			plugin.fireDebugEventSet(new DebugEvent[] {event});
		}
	}

	/**
	 * Fires a terminate event for this process
	 */
	protected void fireTerminateEvent() {
		fireEvent(new DebugEvent(this, DebugEvent.TERMINATE));
	}

	/**
	 * Fires a change event for this process
	 */
	protected void fireChangeEvent() {
		fireEvent(new DebugEvent(this, DebugEvent.CHANGE));
	}

	/**
	 * A process monitor thread has seen this process terminate.
	 * Clean up.
	 */
    protected void terminated()
	{
		fTerminated = true;
		fStream.close();
        fStreamsProxy.close();
		// Clearing dwProcessId makes the terminate event and target shutdown run at most once.
		if (dwProcessId != 0) {
			// process has terminated
			dwProcessId= 0;
			fireTerminateEvent();

			// if the target has not been disconnected, terminate it as well
			if (fTarget instanceof JSDebugTarget)
			{
                final JSDebugTarget jsd = (JSDebugTarget) fTarget;
                if (!jsd.isDisconnected())
                {
                    // the process has terminated
                    Display display = Display.getDefault();
                    // On the UI thread the target is notified directly. Elsewhere the work is
                    // posted to it, where the target is disconnected first and notified in the
                    // finally block, so terminated() runs even when disconnect throws.
                    if (Thread.currentThread() == display.getThread())
                    {
                        jsd.terminated();
                    }
                    else {
                        display.asyncExec(new Runnable() {
                            public void run() {
                                // Checked again because the target may have been disconnected
                                // between posting and running.
                                if (!jsd.isDisconnected())
                                {
                                    try {
                                        jsd.doDisconnect();
                                    }
                                    catch (DebugException e) {
                                        return;
                                    }
                                    finally {
                                        jsd.terminated();
                                    }
                                }
                            }});
                    }
                }
				// The target reference is dropped whether or not it was already disconnected.
				fTarget = null;
			}
		}
	}

	/**
	 * Monitors process termination by waiting on the native process handle.
	 * Then sets the exit value and marks the process as terminated.
	 */
	private static class ProcessMonitorThread extends Thread
	{
        private final JSProcess process;

		public ProcessMonitorThread(JSProcess process)
		{
			super(DebugCoreMessages.ProcessMonitorJob_0);
            this.process = process;
			// Daemon, so a process that never exits does not keep the JVM alive.
			setDaemon(true);
		}

		/**
		 * Waits for the process to exit, records its exit code and
		 * releases the process handle.
		 */
        @Override
		public void run()
		{
			int [] exit = new int [1];
            // wait without timeout
            Lib.WaitForSingleObject(process.hProcess, -1);
            // The exit value is recorded only when the exit code is read; otherwise it stays 0.
            if (Lib.GetExitCodeProcess(process.hProcess, exit))
				process.fExitValue = exit[0];
            synchronized (process) {
                Lib.CloseHandle(process.hProcess);
                // Zeroed after closing so terminate() no longer calls TerminateProcess with this
                // handle.
                process.hProcess = 0;
            }
			if (!process.isTerminated())
                process.terminated();
		}
	}
}
