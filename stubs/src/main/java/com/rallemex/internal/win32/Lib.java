/* Stand-in for the native Windows binding the debugger calls (Java side only); backed by the emulated host. */
package com.rallemex.internal.win32;

import org.eclipse.swt.internal.ole.win32.GUID;

public class Lib {
	public static int VtblCall(int fnNumber, int ppVtbl, int arg0, int[] arg1, int[] arg2) {
		return Host.vtbl(fnNumber, ppVtbl, arg0, arg1, arg2);
	}

	public static int VtblCall(int fnNumber, int ppVtbl, int[] arg0, int[] arg1) {
		return Host.vtbl(fnNumber, ppVtbl, arg0, arg1);
	}

	public static int VtblCall(int fnNumber, int ppVtbl, int arg0, char[] arg1, short[] arg2, int[] arg3, int arg4) {
		return Host.vtbl(fnNumber, ppVtbl, arg0, arg1, arg2, arg3, arg4);
	}

	public static int VtblCall(int fnNumber, int ppVtbl, int arg0, int arg1, GUID arg2, int[] arg3) {
		return Host.vtbl(fnNumber, ppVtbl, arg0, arg1, arg2, arg3);
	}

	public static int VtblCall(int fnNumber, int ppVtbl, boolean arg0, int[] arg1) {
		return Host.vtbl(fnNumber, ppVtbl, arg0, arg1);
	}

	/** Fills hProcess, hThread, dwProcessId and 0. */
	public static int CreateProcess(int lpCommandLine, int[] lpProcessInformation) {
		Host.Proc p = Host.start(Host.readWString(lpCommandLine));
		lpProcessInformation[0] = p.hProcess;
		lpProcessInformation[1] = p.hThread;
		lpProcessInformation[2] = p.pid;
		// The thread id field gets 0, where Windows fills in the new thread's id.
		lpProcessInformation[3] = 0;
		return 1;
	}

	public static boolean CloseHandle(int hObject) {
		// Nothing is closed and true comes back for any value, while Windows closes the handle and
		// fails on an invalid one.
		return true;
	}

	public static int WaitForSingleObject(int hHandle, int dwMilliseconds) {
		Host.Proc p = Host.process(hHandle);
		try {
			if (dwMilliseconds == -1)
				p.exited.await();
			else if (!p.exited.await(dwMilliseconds, java.util.concurrent.TimeUnit.MILLISECONDS))
				return 0x102; // WAIT_TIMEOUT
		} catch (InterruptedException e) {
			return -1;
		}
		return 0;
	}

	public static boolean GetExitCodeProcess(int hProcess, int[] lpExitCode) {
		Host.Proc p = Host.process(hProcess);
		lpExitCode[0] = p.exited.getCount() == 0 ? p.exitCode : 259; // STILL_ACTIVE
		return true;
	}

	public static boolean TerminateProcess(int hProcess, int uExitCode) {
		Host.exit(Host.process(hProcess), uExitCode);
		return true;
	}

	/** Script errors are not emulated. */
	public static int getException(int pErrorDebug, int[] pbstrDescription) {
		return 0x80004005;
	}

	public static int CoGetServerPID(int pUnk, int[] pid) {
		Object o = Host.object(pUnk);
		if (!(o instanceof Pdm.App))
			return 0x80004005;
		pid[0] = ((Pdm.App) o).proc.pid;
		return 0;
	}
}
