/*
 * Keeps the single shell-windows collection, created on the UI thread by getDefault and subscribed
 * to its events by advise. The event sink is a hand-built dispatch object whose Invoke passes
 * dispatch ids 200 and 201 to a snapshot of the listeners, so a listener can add or remove itself
 * while it is being notified. findBrowser walks the collection's enumerator and returns the first
 * web browser whose window belongs to the given process id. shutdown clears the static instance
 * before disposing it; dispose unadvises, frees the sink and drops the listeners before releasing
 * the collection.
 */
package com.rallemex.js.debug.ie;

import com.rallemex.internal.win32.Lib;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.COMObject;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IConnectionPoint;
import org.eclipse.swt.internal.ole.win32.IConnectionPointContainer;
import org.eclipse.swt.internal.win32.OS;

/**
 * The shell's list of browser windows. Listeners hear when a window registers or is revoked.
 * Created once on the UI thread; a failed creation is not retried.
 */
public class ShellWindows extends Unknown {

	/**
	 * Class and interface ids used with CoCreateInstance, QueryInterface and FindConnectionPoint.
	 */
	private static final GUID CLSID_ShellWindows = ActiveDBG.IIDFromString("{9BA05972-F6A8-11CF-A442-00A0C90A8F39}");
	private static final GUID IID_IShellWindows = ActiveDBG.IIDFromString("{85CB6900-4D95-11CF-960C-0080C7F4EE85}");
	private static final GUID DIID_DShellWindowsEvents = ActiveDBG.IIDFromString("{FE4106E0-399A-11D0-A48C-00A0C90A8F39}");
	private static final GUID IID_IDispatch = ActiveDBG.IIDFromString("{00020400-0000-0000-C000-000000000046}");
	private static final GUID IID_IWebBrowser2 = ActiveDBG.IIDFromString("{D30C1661-CDAF-11D0-8A3E-00C04FC9E26E}");
	/**
	 * VARIANT type tag for an IDispatch pointer; findBrowser skips entries with any other tag.
	 */
	private static final int VT_DISPATCH = 9;

	/**
	 * Set once creation fails; every later getDefault call then returns null without trying again.
	 */
	private static boolean hasError;
	private static ShellWindows gShellWindows;

	public static ShellWindows getDefault() {
		if (gShellWindows == null && !hasError) {
			ActiveDBG.checkThread();
			int[] ppv = new int[1];
			// On success the new wrapper owns the returned reference and is subscribed to events
			// right away.
			if (COM.CoCreateInstance(CLSID_ShellWindows, 0, 7, IID_IShellWindows, ppv) == COM.S_OK) {
				gShellWindows = new ShellWindows(ppv[0]);
				gShellWindows.advise();
			} else {
				hasError = true;
			}
		}
		return gShellWindows;
	}

	public static void shutdown() {
		if (gShellWindows != null) {
			// The static field is cleared before dispose, so a getDefault call made during dispose
			// never gets the instance being torn down.
			ShellWindows shellWindows = gShellWindows;
			gShellWindows = null;
			shellWindows.dispose();
		}
	}

	private List listeners = new ArrayList();
	private COMObject sink;
	private int dwCookie;

	private ShellWindows(int address) {
		super(address);
	}

	public void addListener(IShellWindowsListener listener) {
		listeners.add(listener);
	}

	public void removeListener(IShellWindowsListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Returns the events connection point, which the caller must release, or null; the container
	 * is always released here.
	 */
	private IConnectionPoint findConnectionPoint() {
		IConnectionPoint point = null;
		int[] ppUnk = new int[1];
		if (QueryInterface(COM.IIDIConnectionPointContainer, ppUnk) == COM.S_OK) {
			IConnectionPointContainer container = new IConnectionPointContainer(ppUnk[0]);
			if (container.FindConnectionPoint(DIID_DShellWindowsEvents, ppUnk) == COM.S_OK)
				point = new IConnectionPoint(ppUnk[0]);
			container.Release();
		}
		return point;
	}

	private void advise() {
		// Argument counts for the seven IDispatch slots, from QueryInterface through Invoke.
		sink = new COMObject(new int[] { 2, 0, 0, 1, 3, 5, 8 }) {
			public int method0(int[] args) {
				GUID guid = new GUID();
				COM.MoveMemory(guid, args[0], GUID.sizeof);
				if (COM.IsEqualGUID(guid, COM.IIDIUnknown) || COM.IsEqualGUID(guid, IID_IDispatch) || COM.IsEqualGUID(guid, DIID_DShellWindowsEvents)) {
					// Hands out this sink for IUnknown, IDispatch and the events interface without
					// counting a reference.
					COM.MoveMemory(args[1], new int[] { getAddress() }, 4);
					return COM.S_OK;
				}
				COM.MoveMemory(args[1], new int[] { 0 }, 4);
				return COM.E_NOINTERFACE;
			}
			public int method1(int[] args) {
				// AddRef and Release return a fixed 1 because the sink lives as long as this
				// ShellWindows and ends with sink.dispose, not with a count.
				return 1;
			}
			public int method2(int[] args) {
				return 1;
			}
			public int method3(int[] args) {
				// Type information and name lookup are not offered; callers reach the sink through
				// dispatch ids.
				return COM.E_NOTIMPL;
			}
			public int method4(int[] args) {
				return COM.E_NOTIMPL;
			}
			public int method5(int[] args) {
				return COM.E_NOTIMPL;
			}
			// Invoke: 200 WindowRegistered, 201 WindowRevoked
			public int method6(int[] args) {
				// Any other dispatch id reaches no listener but still returns S_OK.
				Object[] snapshot = listeners.toArray();
				for (int i = 0; i < snapshot.length; i++) {
					if (args[0] == 200)
						((IShellWindowsListener)snapshot[i]).windowRegistered();
					else if (args[0] == 201)
						((IShellWindowsListener)snapshot[i]).windowRevoked();
				}
				return COM.S_OK;
			}
		};
		IConnectionPoint point = findConnectionPoint();
		if (point != null) {
			int[] cookie = new int[1];
			// If Advise fails, dwCookie stays 0 and dispose skips the unadvise.
			if (point.Advise(sink.getAddress(), cookie) == COM.S_OK)
				dwCookie = cookie[0];
			point.Release();
		}
	}

	/**
	 * mode 1 matches the window's process id; mode 2 is given the other id CreateProcess may fill,
	 * and is tested the same way. The caller owns the returned browser.
	 */
	public InternetExplorer findBrowser(int id, int mode) {
		checkHanlde();
		InternetExplorer browser = null;
		int[] ppEnum = new int[1];
		// IShellWindows::_NewEnum
		if (COM.VtblCall(9, getAddress(), ppEnum) == COM.S_OK) {
			// Four ints hold one 16-byte VARIANT: the low 16 bits of word 0 are the type tag and
			// word 2 holds the pointer.
			int[] variant = new int[4];
			int[] fetched = new int[1];
			int[] ppv = new int[1];
			// IEnumVARIANT::Next
			while (browser == null && Lib.VtblCall(3, ppEnum[0], 1, variant, fetched) == COM.S_OK && fetched[0] == 1) {
				if ((variant[0] & 0xFFFF) != VT_DISPATCH)
					continue;
				if (COM.VtblCall(0, variant[2], IID_IWebBrowser2, ppv) == COM.S_OK) {
					int[] hwnd = new int[1];
					int[] pid = new int[1];
					// IWebBrowser2::get_HWND
					if (COM.VtblCall(37, ppv[0], hwnd) == COM.S_OK && OS.GetWindowThreadProcessId(hwnd[0], pid) != 0 && pid[0] == id)
						browser = new InternetExplorer(ppv[0]);
					else
						ActiveDBG.Release(ppv[0]);
				}
				// The VARIANT's own reference is always released; a returned browser keeps the
				// separate one from QueryInterface.
				ActiveDBG.Release(variant[2]);
			}
			ActiveDBG.Release(ppEnum[0]);
		}
		return browser;
	}

	public void dispose() {
		// The point is looked up again because advise released the one it used.
		if (dwCookie != 0) {
			IConnectionPoint point = findConnectionPoint();
			if (point != null) {
				point.Unadvise(dwCookie);
				point.Release();
			}
			dwCookie = 0;
		}
		if (sink != null) {
			sink.dispose();
			sink = null;
		}
		listeners.clear();
		super.dispose();
	}
}
