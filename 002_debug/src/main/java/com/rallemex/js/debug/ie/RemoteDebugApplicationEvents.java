/*
 * A COM sink that the debug engine calls with application events. Only thread creation and
 * destruction are passed on to the owning RemoteDebugApplication; every other event just gets
 * S_OK. connect finds the application's connection point, advises this sink and stores the cookie,
 * and disconnect unadvises it. A private reference count, raised by QueryInterface, AddRef and a
 * successful Advise, disposes the object when it drops to zero.
 */
package com.rallemex.js.debug.ie;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.COMObject;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IConnectionPoint;
import org.eclipse.swt.internal.ole.win32.IConnectionPointContainer;

/**
 * Sink for application events: thread creation and destruction. Output and close arrive through
 * the application debugger, so they are ignored here. Counted like DebugDocumentTextEvents.
 */
public class RemoteDebugApplicationEvents extends COMObject {
	/**
	 * Filled once by the static block from the interface id string.
	 */
	public static final GUID IID_IRemoteDebugApplicationEvents = new GUID();
	static {
		// The trailing \0 ends the character array for the native call.
		COM.IIDFromString("{51973C33-CB0C-11d0-B5C9-00A0244A0E7A}\0".toCharArray(), IID_IRemoteDebugApplicationEvents);
	}
	private RemoteDebugApplication rda;
	/**
	 * Starts at 0 because the constructor takes no reference; the first count comes from connect
	 * or from a caller's QueryInterface.
	 */
	private int refCount;
	/**
	 * Zero means not advised; connect and disconnect check it so the work is not done twice.
	 */
	private int dwCookie;

	public RemoteDebugApplicationEvents(RemoteDebugApplication rda) {
		// Argument counts for method0 to method12, one entry per vtable slot: three IUnknown
		// slots, then ten event slots.
		super(new int[] { 2, 0, 0, 1, 0, 1, 1, 0, 1, 1, 1, 1, 2 });
		this.rda = rda;
	}
	//QueryInterface
	public int method0(int[] args) {
		// A null interface id or out pointer is rejected before any memory is read.
		if (args[0] == 0 || args[1] == 0)
			return COM.E_INVALIDARG;
		GUID guid = new GUID();
		COM.MoveMemory(guid, args[0], GUID.sizeof);
		if (COM.IsEqualGUID(guid, COM.IIDIUnknown) || COM.IsEqualGUID(guid, IID_IRemoteDebugApplicationEvents)) {
			// Writes this object's address into the caller's 4-byte out pointer and counts the
			// reference handed out.
			COM.MoveMemory(args[1], new int[] { getAddress() }, 4);
			AddRef();
			return COM.S_OK;
		}
		// The out pointer is cleared on failure, as COM requires.
		COM.MoveMemory(args[1], new int[] { 0 }, 4);
		return COM.E_NOINTERFACE;
	}
	//AddRef
	public int method1(int[] args) {
		return AddRef();
	}
	//Release
	public int method2(int[] args) {
		return Release();
	}
	//OnConnectDebugger, OnDisconnectDebugger, OnSetName, OnDebugOutput, OnClose
	public int method3(int[] args) {
		return COM.S_OK;
	}
	public int method4(int[] args) {
		return COM.S_OK;
	}
	public int method5(int[] args) {
		return COM.S_OK;
	}
	public int method6(int[] args) {
		return COM.S_OK;
	}
	public int method7(int[] args) {
		return COM.S_OK;
	}
	//OnEnterBreakPoint, OnLeaveBreakPoint
	public int method8(int[] args) {
		return COM.S_OK;
	}
	public int method9(int[] args) {
		return COM.S_OK;
	}
	//OnCreateThread
	public int method10(int[] args) {
		// args[0] is the thread pointer, borrowed for this call; findThread takes its own
		// reference if it keeps a wrapper.
		rda.threadCreated(args[0]);
		return COM.S_OK;
	}
	//OnDestroyThread
	public int method11(int[] args) {
		rda.threadDestroyed(args[0]);
		return COM.S_OK;
	}
	//OnBreakFlagChange
	public int method12(int[] args) {
		return COM.S_OK;
	}

	private int AddRef() {
		return ++refCount;
	}

	private int Release() {
		// At zero the native object is disposed and 0 is returned.
		if (--refCount == 0) {
			dispose();
		}
		return refCount;
	}

	public void connect() {
		if (dwCookie != 0) {
			return;
		}
		int[] l = new int[1];
		// The container and the connection point are released before returning, whether or not
		// Advise succeeds.
		if (COM.S_OK == rda.QueryInterface(COM.IIDIConnectionPointContainer, l)) {
			IConnectionPointContainer container = new IConnectionPointContainer(l[0]);
			if (container.FindConnectionPoint(IID_IRemoteDebugApplicationEvents, l) == COM.S_OK) {
				IConnectionPoint connectionPoint = new IConnectionPoint(l[0]);
				if (COM.S_OK == connectionPoint.Advise(getAddress(), l)) {
					dwCookie = l[0];
					// The connection holds one reference, which disconnect gives back.
					AddRef();
				}
				connectionPoint.Release();
			}
			container.Release();
		}
	}

	public void disconnect() {
		// When the application is already disposed, nothing is unadvised and the Advise reference
		// is not given back here.
		if (dwCookie == 0 || rda.isDisposed()) {
			return;
		}
		int[] l = new int[1];
		if (COM.S_OK == rda.QueryInterface(COM.IIDIConnectionPointContainer, l)) {
			IConnectionPointContainer container = new IConnectionPointContainer(l[0]);
			if (container.FindConnectionPoint(IID_IRemoteDebugApplicationEvents, l) == COM.S_OK) {
				IConnectionPoint connectionPoint = new IConnectionPoint(l[0]);
				connectionPoint.Unadvise(dwCookie);
				connectionPoint.Release();
				dwCookie = 0;
			}
			container.Release();
		}
		// Gives back the reference taken when Advise succeeded.
		Release();
	}

	public void dispose() {
		// Guards against disposing twice, since Release may already have disposed the object at
		// zero.
		if (getAddress() != 0) {
			super.dispose();
		}
	}
}
