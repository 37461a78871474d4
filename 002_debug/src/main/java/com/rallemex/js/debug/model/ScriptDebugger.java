/*
 * Connects the workbench to a script application as its COM debugger and turns the application's
 * callbacks into debug-model events. Two Java-implemented COM objects, ApplicationDebugger and
 * ApplicationDebuggerUI, forward their vtable calls to one ScriptDebugger, so both share one
 * reference count and one QueryInterface. connect() hands the ApplicationDebugger address to the
 * remote application, registers it with MachineDebugManager and hooks an event sink. After that,
 * debug output is written to the target process's input stream, breakpoints are routed to the
 * matching JSThread, and a close ends the target. setDebugTarget supplies the target and stream
 * that these callbacks use.
 */
package com.rallemex.js.debug.model;

import com.rallemex.internal.win32.Lib;
import com.rallemex.js.debug.ie.ActiveDBG;
import com.rallemex.js.debug.ie.DebugInputStream;
import com.rallemex.js.debug.ie.MachineDebugManager;
import com.rallemex.js.debug.ie.RemoteDebugApplication;
import com.rallemex.js.debug.ie.RemoteDebugApplicationEvents;
import com.rallemex.js.debug.ie.RemoteDebugApplicationThread;
import com.rallemex.ui.internal.UIPlugin;
import com.rallemex.util.Debug;

import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.COMObject;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.internal.win32.TCHAR;
import org.eclipse.swt.widgets.Shell;

public class ScriptDebugger {
	public static final int BREAKREASON_STEP = 0;
	public static final int BREAKREASON_BREAKPOINT = 1;
	public static final int BREAKREASON_DEBUGGER_BLOCK = 2;
	public static final int BREAKREASON_HOST_INITIATED = 3;
	public static final int BREAKREASON_LANGUAGE_INITIATED = 4;
	public static final int BREAKREASON_DEBUGGER_HALT = 5;
	public static final int BREAKREASON_ERROR = 6; /* The Breakpoint was hit because of an error. */
	public static final int BREAKREASON_JIT = 7; /* The Breakpoint was hit because of an unhandled error in code */
	public static final GUID IID_IApplicationDebugger = new GUID();
	public static final GUID IID_IApplicationDebuggerUI = new GUID();
	
	static {
		// The trailing NUL is there because IIDFromString reads the char array as a
		// null-terminated string.
		COM.IIDFromString("{51973C2a-CB0C-11d0-B5C9-00A0244A0E7A}\0".toCharArray(), IID_IApplicationDebugger);
		COM.IIDFromString("{51973C2b-CB0C-11d0-B5C9-00A0244A0E7A}\0".toCharArray(), IID_IApplicationDebuggerUI);
	}
	/**
	 * Native vtable exposed to the remote application; the three IUnknown slots go to the outer
	 * object's shared counting, and slots 5 to 8 deliver output, breakpoint, close and event
	 * callbacks.
	 */
	private static class ApplicationDebugger extends COMObject {
		private final ScriptDebugger scriptDebugger;
		
		public ApplicationDebugger(ScriptDebugger scriptDebugger) {
			// Each entry is the argument count of the vtable slot with that index, so
			// QueryInterface takes 2, AddRef and Release take 0, and the breakpoint handler takes
			// 3.
			super(new int[]{2, 0, 0, 0, 5, 1, 3, 0, 2});
			this.scriptDebugger = scriptDebugger;
		}
		public int method0(int[] args) {
			// QueryInterface
			return scriptDebugger.QueryInterface(args[0], args[1]);
		}

		public int method1(int[] args) {
			// AddRef
			return scriptDebugger.AddRef();
		}

		public int method2(int[] args) {
			// Release
			return scriptDebugger.Release();
		}

		public int method3(int[] args) {
			// Returns S_OK (0) while this object still has a native address and 1 (S_FALSE) once
			// it has been disposed.
			return getAddress() == 0 ? 1 : 0;
		}

		public int method4(int[] args) {
			return COM.E_NOTIMPL;
		}

		public int method5(int[] args) {
			// onDebugOutput
			scriptDebugger.onDebugOutput(args);
			return COM.S_OK;
		}

		public int method6(int[] args) {
			// onHandleBreakPoint
			scriptDebugger.onHandleBreakPoint(args);
			return COM.S_OK;
		}

		public int method7(int[] args) {
			// onClose
			scriptDebugger.onClose();
			return COM.S_OK;
		}

		public int method8(int[] args) {
			// onDebuggerEvent
			
			System.out.println("onDebuggerEvent");
			return COM.S_OK;
		}
		
	}
	
	/**
	 * Created on demand the first time QueryInterface is asked for IID_IApplicationDebuggerUI;
	 * both of its non-IUnknown slots only log and report success.
	 */
	private static class ApplicationDebuggerUI extends COMObject {
		private final ScriptDebugger scriptDebugger;
		
		public ApplicationDebuggerUI(ScriptDebugger scriptDebugger){
			super(new int[]{2, 0, 0, 1, 1});
			this.scriptDebugger = scriptDebugger;
		}
		public int method0(int[] args) {
			// QueryInterface
			return scriptDebugger.QueryInterface(args[0], args[1]);
		}

		public int method1(int[] args) {
			// AddRef
			return scriptDebugger.AddRef();
		}

		public int method2(int[] args) {
			// Release
			return scriptDebugger.Release();
		}

		public int method3(int[] args) {
			
			// BringDocumentToTop
			System.out.println("BringDocumentToTop");
			return COM.S_OK;
		}

		public int method4(int[] args) {
			
			// BringDocumentContextToTop
			System.out.println("BringDocumentContextToTop");
			return COM.S_OK;
		}

	}
	
	/**
	 * Counts references handed out through either COM object, since both forward AddRef and
	 * Release here.
	 */
	private int refCount;
	private ApplicationDebugger debugger;
	private ApplicationDebuggerUI debuggerUI;
	/**
	 * Set by setDebugTarget and cleared by onClose; the breakpoint handler dereferences fTarget
	 * once it finds a matching native thread.
	 */
	private JSDebugTarget fTarget;
	private DebugInputStream fStream;
	private RemoteDebugApplication rda;
	/**
	 * When true, every breakpoint callback resumes the thread at once instead of reaching the
	 * dialog or the thread model.
	 */
	private boolean fIgnoreBreakpoints;
	
	/**
	 * Created only on the first successful connect, so repeated connects do not attach a second
	 * event sink.
	 */
	private RemoteDebugApplicationEvents rdae;
	public ScriptDebugger(RemoteDebugApplication app){
		this.rda = app;
	}
	
	/**
	 * The stream is taken only when the process is a JSProcess; passing null clears both the
	 * target and the stream.
	 */
	public void setDebugTarget(JSDebugTarget target) {
		fStream = null;
		fTarget = target;
		
		if (target != null) {
			IProcess p = target.getProcess();
			if (p instanceof JSProcess)
				fStream = ((JSProcess) p).getInputStream();
		}
	}

	public boolean isIgnoreBreakpoints() {
		return fIgnoreBreakpoints;
	}

	public void setIgnoreBreakpoints(boolean ignoreBreakpoints) {
		fIgnoreBreakpoints = ignoreBreakpoints;
	}

	public RemoteDebugApplication getApplication() {
		return rda;
	}

	/**
	 * Lazily creates the ApplicationDebugger, so connect() and QueryInterface hand out the same
	 * native object until it is disposed.
	 */
	public int getAddress() {
		if (debugger == null)
			debugger = new ApplicationDebugger(this);
		return debugger.getAddress();
	}
	
	public boolean connect() {
		// -- ConnectDebugger --
		int r = COM.VtblCall(5, rda.getAddress(), getAddress());
		// A zero HRESULT means the application accepted this debugger; only then is it registered
		// and the event sink attached.
		if (0 == r) {
			MachineDebugManager.getDefault().add(rda);
			if (rdae == null) {
				rdae = new RemoteDebugApplicationEvents(rda);
				rdae.connect();
			}
			return true;
		}
		return false;
	}

	public boolean disconnect() {
		if (rdae != null) {
			rdae.disconnect();
			rdae.dispose();
			rdae = null;
		}
		if (this.rda != null) {
			final RemoteDebugApplication rda = this.rda;
			// The field is cleared before the native call so that a second disconnect, including
			// the one onClose makes, returns true at once.
			this.rda = null;

			int r = 0;
			int address = rda.getAddress();
			if (address != 0) {
				// -- DisconnectDebugger --
				r = COM.VtblCall(6, address);
			}
			MachineDebugManager.getDefault().remove(rda);

			// True when the native call returned 0 or was skipped because the remote application
			// had no address left.
			return 0 == r;
		} else
			return true;
	}
	
	public void dispose() {
		if (rda != null) {
			disconnect();
			rda = null;
		}
		disposeCOMInterfaces();
	}	
	
	protected int AddRef() {
		refCount++;
		return refCount;
	}
	
	/**
	 * When the count reaches zero, both native vtables are freed and later calls get no object
	 * back.
	 */
	protected int Release() {
		refCount--;

		if (refCount == 0)
			disposeCOMInterfaces();

		return refCount;
	}
	
	protected void disposeCOMInterfaces() {
		if (debuggerUI != null) {
			debuggerUI.dispose();
			debuggerUI = null;
		}

		if (debugger != null) {
			debugger.dispose();
			debugger = null;
		}
	}

	/**
	 * Both IUnknown and IApplicationDebugger resolve to the same ApplicationDebugger pointer. Each
	 * success bumps the shared count, and an unknown IID writes a null pointer before returning
	 * E_NOINTERFACE. The 4-byte copies assume 32-bit pointers.
	 */
	protected int QueryInterface(int riid, int ppvObject) {
		if (riid == 0 || ppvObject == 0)
			return COM.E_INVALIDARG;

		GUID guid = new GUID();
		COM.MoveMemory(guid, riid, GUID.sizeof);

		if (COM.IsEqualGUID(guid, COM.IIDIUnknown)
				|| COM.IsEqualGUID(guid, IID_IApplicationDebugger)) {
			int pv = debugger.getAddress();
			COM.MoveMemory(ppvObject, new int[] { pv }, 4);
			AddRef();
			return COM.S_OK;
		}
		if (COM.IsEqualGUID(guid, IID_IApplicationDebuggerUI)) {
			if (debuggerUI == null)
				debuggerUI = new ApplicationDebuggerUI(this);
			int pv = debuggerUI.getAddress();
			COM.MoveMemory(ppvObject, new int[] { pv }, 4);
			AddRef();
			return COM.S_OK;
		}
		COM.MoveMemory(ppvObject, new int[] { 0 }, 4);
		return COM.E_NOINTERFACE;
	}

	/**
	 * The application is detached first, then the output stream is closed, and only then is the
	 * model target told it has terminated.
	 */
	protected void onClose() {
		disconnect();

		if (fStream != null) {
			fStream.close();
			fStream = null;
		}

		if (fTarget != null) {
			fTarget.terminated();
			fTarget = null;
		}
	}

	protected void onDebugOutput(int[] args) {
		if (fStream == null)
			return;

		int bstr = args[0];
		if (bstr == 0)
			return;

		// The length is in characters, so for "hello" on a Unicode system len is 5 and MoveMemory
		// copies 5 × 2 = 10 bytes.
		int len = OS.IsUnicode ? OS.wcslen(bstr) : OS.strlen(bstr);
		if (len > 0) {
			TCHAR tchar = new TCHAR(0, len);
			OS.MoveMemory(tchar, bstr, tchar.length() * TCHAR.sizeof);
			String msg = tchar.toString(0, len);
			fStream.write(msg);
		}
	}

	/**
	 * Handles a break in three ways: it resumes at once when breakpoints are ignored, asks the
	 * user on a runtime error, and otherwise suspends the model thread that matches the cookie.
	 */
	protected void onHandleBreakPoint(int[] args) {
		int threadCookie = args[0];

		if (fIgnoreBreakpoints) {
			int app = RemoteDebugApplicationThread
					.getApplication(threadCookie);
			if (app != 0) {
				RemoteDebugApplication.ResumeFromBreakPoint(
						app,
						threadCookie,
						1,
						2);

				ActiveDBG.Release(app);
			}
			return;
		}

		// A non-zero third argument is the native error object for this break; it selects the
		// dialog path and later the thread's error flag.
		int exception = args[2];
		if (exception != 0) {
			String msg = null;
			int[] bstrMessage = new int[1];
			// A zero return means the message BSTR was filled; otherwise the generic text below is
			// shown.
			if (0 == Lib.getException(exception, bstrMessage)) {
				msg = ActiveDBG.toString(bstrMessage[0]);
			}
			if (msg == null) {
				msg = "Unknow Exception!";
			}

			Shell shell = UIPlugin.getActiveWorkbenchShell();
			shell.forceActive();

			// The dialog returns the button index, so 0 is Break, 1 is Continue and 2 is Ignore.
			String[] buttonLabels = new String[] { "&Break", "&Continue", "&Ignore" };
			MessageDialog dialog = new MessageDialog(shell,
					"Runtime Error",
					null,
					msg,
					MessageDialog.ERROR,
					buttonLabels,
					0);

			int choice = dialog.open();
			// "Break" falls through and suspends the thread
			if (choice != 0) {
				int app = RemoteDebugApplicationThread.getApplication(threadCookie);
				if (app != 0) {
					int breakMode = 1;
					int steppingMode = 1;
					// Continue keeps stepping mode 1, while any other non-zero choice resumes with
					// mode 2.
					if (choice != 1) {
						breakMode = 1;
						steppingMode = 2;
					}

					RemoteDebugApplication.ResumeFromBreakPoint(app,
							threadCookie, breakMode, steppingMode);

					ActiveDBG.Release(app);
				}
				return;

			}
		}

		JSThread jsThread = null;
		RemoteDebugApplicationThread thread = rda.findThread(threadCookie);
		if (thread != null)
			jsThread = fTarget.findThread(thread);

		// With no model thread to show the stop, the native thread is resumed so the script does
		// not stay halted.
		if (jsThread == null) {
			Debug.debug("unable to find the debugger thread...");

			int app = RemoteDebugApplicationThread.getApplication(threadCookie);
			if (app != 0) {
				RemoteDebugApplication.ResumeFromBreakPoint(
						app,
						threadCookie,
						1,
						1);

				ActiveDBG.Release(app);
			}
		} else {
			// The native thread's state and error flag are set before the model is notified, so
			// its handler can see them.
			thread.suspended();
			thread.setError(exception != 0);
			jsThread.handleSuspendForBreakpoint(true);
		}
	}

}
