/*
 * Stand-in for the Windows host (README, "Stand-ins"): handle table, memory, vtable dispatch and
 * callbacks, the emulated Internet Explorer process, its window in ShellWindows, and a small test API.
 */
package com.rallemex.internal.win32;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.COMObject;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.widgets.Display;

public class Host {
	static final int E_FAIL = 0x80004005;
	static final GUID CLSID_MachineDebugManager = guid("{0C0A3666-30C9-11D0-8F20-00805F2CD064}");
	static final GUID CLSID_ShellWindows = guid("{9BA05972-F6A8-11CF-A442-00A0C90A8F39}");
	static final GUID DIID_DShellWindowsEvents = guid("{FE4106E0-399A-11D0-A48C-00A0C90A8F39}");

	/** Test API: run the page's scripts this long after it loads, or only on run(pid). */
	public static boolean autoRun = true;
	public static int autoRunDelay = 1000;
	/** Test API: page text by URL, used before the file system. */
	public static final Map<String, String> pages = new HashMap<String, String>();
	/** Test API: the last emulated browser process. */
	public static Proc last;

	private static final Map<Integer, Object> handles = new HashMap<Integer, Object>();
	private static final TreeMap<Integer, byte[]> mem = new TreeMap<Integer, byte[]>();
	private static int nextHandle = 0x00100000, nextMem = 0x40000000, nextKernel = 0x1000, nextPid = 4000;
	private static Display display;
	private static Pdm.Mdm mdm;
	private static ShellWin shell;
	private static String programFiles;

	/* ---- handles ---- */

	public static synchronized int register(Object o) {
		int h = nextHandle;
		nextHandle += 0x10;
		handles.put(h, o);
		return h;
	}

	public static synchronized void unregister(int h) {
		handles.remove(h);
	}

	public static synchronized Object object(int h) {
		return handles.get(h);
	}

	/** A host object behind one interface pointer. Release only counts: nothing is ever freed. */
	abstract static class Obj {
		final int h = register(this);
		int refs = 1;
		Cpc cpc;

		Obj qi(GUID iid) {
			// Any IID other than IConnectionPointContainer gets the object itself, unlike COM
			// objects, which answer E_NOINTERFACE for interfaces they lack; objects with no
			// container fail only for that IID.
			return COM.IsEqualGUID(iid, COM.IIDIConnectionPointContainer) ? cpc : this;
		}

		abstract int call(int slot, Object[] a);
	}

	static class Cpc extends Obj {
		private final Map<String, Cp> points = new HashMap<String, Cp>();

		Cp point(GUID iid) {
			// A connection point is made on demand for any IID, whereas a real container's
			// FindConnectionPoint fails with CONNECT_E_NOCONNECTION for interfaces it does not
			// source.
			Cp cp = points.get(Host.toString(iid));
			if (cp == null)
				points.put(Host.toString(iid), cp = new Cp(iid));
			return cp;
		}

		void fire(GUID iid, int slot, int... args) {
			for (Integer sink : new ArrayList<Integer>(point(iid).sinks.values()))
				callSink(sink, slot, args);
		}

		int call(int slot, Object[] a) {
			// Only FindConnectionPoint is served here; EnumConnectionPoints gives E_NOTIMPL, while
			// COM containers enumerate their points.
			if (slot != 4)
				return COM.E_NOTIMPL;
			((int[]) a[1])[0] = point((GUID) a[0]).h;
			return COM.S_OK;
		}
	}

	static class Cp extends Obj {
		final GUID iid;
		final Map<Integer, Integer> sinks = new LinkedHashMap<Integer, Integer>();
		private int cookie = 1;

		Cp(GUID iid) {
			this.iid = iid;
		}

		int call(int slot, Object[] a) {
			if (slot == 5) { // Advise
				int p = qiSink((Integer) a[0], iid);
				if (p == 0)
					return 0x80040202; // CONNECT_E_CANNOTCONNECT
				sinks.put(cookie, p);
				((int[]) a[1])[0] = cookie++;
				return COM.S_OK;
			}
			if (slot == 6) { // Unadvise
				Integer sink = sinks.remove(a[0]);
				if (sink == null)
					return 0x80040200; // CONNECT_E_NOCONNECTION
				callSink(sink, 2);
				return COM.S_OK;
			}
			return COM.E_NOTIMPL;
		}
	}

	/* ---- dispatch ---- */

	public static int vtbl(int slot, int p, Object... a) {
		Display d = Display.getCurrent();
		if (display == null || display.isDisposed())
			display = d;
		if (display != null && d != display) {
			System.err.println("stand-in host: COM call off the UI thread");
			return 0x8001010E; // RPC_E_WRONG_THREAD
		}
		Object o = object(p);
		if (o == null)
			throw new IllegalStateException("bad COM pointer 0x" + Integer.toHexString(p));
		if (o instanceof COMObject) {
			int[] ia = new int[a.length];
			for (int i = 0; i < a.length; i++)
				ia[i] = a[i] instanceof Boolean ? (((Boolean) a[i]) ? 1 : 0) : (Integer) a[i];
			return callSink(p, slot, ia);
		}
		Obj obj = (Obj) o;
		switch (slot) {
		case 0:
			Obj r = obj.qi((GUID) a[0]);
			((int[]) a[1])[0] = r == null ? 0 : r.h;
			if (r == null)
				return COM.E_NOINTERFACE;
			r.refs++;
			return COM.S_OK;
		case 1:
			return ++obj.refs;
		case 2:
			return --obj.refs;
		default:
			return obj.call(slot, a);
		}
	}

	/** Calls a Java COMObject's vtable slot; a disposed sink is skipped. */
	static int callSink(int h, int slot, int... a) {
		Object o = object(h);
		if (!(o instanceof COMObject))
			return E_FAIL;
		COMObject s = (COMObject) o;
		switch (slot) {
		case 0: return s.method0(a);
		case 1: return s.method1(a);
		case 2: return s.method2(a);
		case 3: return s.method3(a);
		case 4: return s.method4(a);
		case 5: return s.method5(a);
		case 6: return s.method6(a);
		case 7: return s.method7(a);
		case 8: return s.method8(a);
		case 9: return s.method9(a);
		case 10: return s.method10(a);
		case 11: return s.method11(a);
		default: return s.method12(a);
		}
	}

	/** QueryInterface on a sink through memory, as COM does; returns the pointer or 0. */
	static int qiSink(int sink, GUID iid) {
		int g = alloc(16), out = alloc(4);
		writeInt(g, iid.Data1);
		write(g + 4, new byte[] {(byte) iid.Data2, (byte) (iid.Data2 >> 8), (byte) iid.Data3, (byte) (iid.Data3 >> 8)});
		write(g + 8, iid.Data4);
		int r = callSink(sink, 0, g, out);
		int p = readInt(out);
		free(g);
		free(out);
		return r == COM.S_OK ? p : 0;
	}

	/** Host events run on the UI thread, like STA message pumping. */
	static void post(final Runnable r, final int delay) {
		final Display d = display;
		if (d == null || d.isDisposed())
			return;
		d.asyncExec(() -> {
			if (delay > 0)
				d.timerExec(delay, r);
			else
				r.run();
		});
	}

	public static int create(GUID clsid, int[] ppv) {
		if (display == null || display.isDisposed())
			display = Display.getCurrent();
		if (COM.IsEqualGUID(clsid, CLSID_MachineDebugManager))
			ppv[0] = mdm().h;
		else if (COM.IsEqualGUID(clsid, CLSID_ShellWindows))
			ppv[0] = shell().h;
		else
			return 0x80040154; // REGDB_E_CLASSNOTREG
		return COM.S_OK;
	}

	static Pdm.Mdm mdm() {
		if (mdm == null)
			mdm = new Pdm.Mdm();
		return mdm;
	}

	static ShellWin shell() {
		if (shell == null)
			shell = new ShellWin();
		return shell;
	}

	/* ---- memory ---- */

	public static synchronized int alloc(int n) {
		int p = nextMem;
		mem.put(p, new byte[Math.max(n, 1)]);
		nextMem += ((n + 7) & ~7) + 8;
		return p;
	}

	public static synchronized void free(int p) {
		Map.Entry<Integer, byte[]> e = mem.floorEntry(p);
		if (e != null)
			mem.remove(e.getKey());
	}

	private static synchronized Map.Entry<Integer, byte[]> block(int p, int n) {
		Map.Entry<Integer, byte[]> e = mem.floorEntry(p);
		if (e == null || p - e.getKey() + n > e.getValue().length)
			throw new IllegalStateException("bad address 0x" + Integer.toHexString(p));
		return e;
	}

	public static int size(int p) {
		Map.Entry<Integer, byte[]> e = block(p, 0);
		return e.getValue().length - (p - e.getKey());
	}

	public static byte[] read(int p, int n) {
		Map.Entry<Integer, byte[]> e = block(p, n);
		byte[] b = new byte[n];
		System.arraycopy(e.getValue(), p - e.getKey(), b, 0, n);
		return b;
	}

	public static void write(int p, byte[] b) {
		Map.Entry<Integer, byte[]> e = block(p, b.length);
		System.arraycopy(b, 0, e.getValue(), p - e.getKey(), b.length);
	}

	public static int readInt(int p) {
		byte[] b = read(p, 4);
		return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
	}

	public static void writeInt(int p, int v) {
		write(p, new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)});
	}

	public static char readChar(int p) {
		byte[] b = read(p, 2);
		return (char) ((b[0] & 0xFF) | (b[1] & 0xFF) << 8);
	}

	public static void writeChar(int p, char c) {
		write(p, new byte[] {(byte) c, (byte) (c >> 8)});
	}

	public static String readWString(int p) {
		StringBuilder sb = new StringBuilder();
		for (char c; (c = readChar(p)) != 0; p += 2)
			sb.append(c);
		return sb.toString();
	}

	/** A NUL-terminated UTF-16 string. */
	public static int wstr(String s) {
		int p = alloc(s.length() * 2 + 2);
		for (int i = 0; i < s.length(); i++)
			writeChar(p + i * 2, s.charAt(i));
		return p;
	}

	/** A BSTR: the byte length sits before the characters. */
	public static int bstr(String s) {
		int p = alloc(4 + s.length() * 2 + 2);
		writeInt(p, s.length() * 2);
		for (int i = 0; i < s.length(); i++)
			writeChar(p + 4 + i * 2, s.charAt(i));
		return p + 4;
	}

	/* ---- GUIDs ---- */

	public static GUID guid(String s) {
		s = s.trim();
		if (!s.matches("\\{[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\}"))
			return null;
		GUID g = new GUID();
		g.Data1 = (int) Long.parseLong(s.substring(1, 9), 16);
		g.Data2 = (short) Integer.parseInt(s.substring(10, 14), 16);
		g.Data3 = (short) Integer.parseInt(s.substring(15, 19), 16);
		String d4 = s.substring(20, 24) + s.substring(25, 37);
		for (int i = 0; i < 8; i++)
			g.Data4[i] = (byte) Integer.parseInt(d4.substring(i * 2, i * 2 + 2), 16);
		return g;
	}

	public static String toString(GUID g) {
		StringBuilder d4 = new StringBuilder();
		for (int i = 0; i < 8; i++)
			d4.append(String.format(i == 2 ? "-%02X" : "%02X", g.Data4[i]));
		return String.format("{%08X-%04X-%04X-%s}", g.Data1, g.Data2 & 0xFFFF, g.Data3 & 0xFFFF, d4);
	}

	/* ---- the emulated browser process ---- */

	public static class Proc {
		public int pid, hProcess, hThread, exitCode;
		public final CountDownLatch exited = new CountDownLatch(1);
		Browser browser;
		Pdm.App app;
		boolean closing;
	}

	private static final Map<Integer, Proc> kernel = new HashMap<Integer, Proc>();

	static synchronized Proc process(int h) {
		return kernel.get(h);
	}

	/** %PROGRAMFILES%: a folder holding an empty Internet Explorer/iexplore.exe; the same one every run, so saved configurations keep working. */
	public static synchronized String programFiles() {
		if (programFiles == null) {
			try {
				File dir = new File(System.getProperty("java.io.tmpdir"), "standin-programfiles");
				File exe = new File(dir, "Internet Explorer/iexplore.exe");
				exe.getParentFile().mkdirs();
				exe.createNewFile();
				programFiles = dir.getPath();
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return programFiles;
	}

	/** The window registers with ShellWindows and the debug application appears shortly after start. */
	static synchronized Proc start(String commandLine) {
		// The command line is not run or parsed: whatever program it names, an emulated browser
		// starts.
		final Proc p = new Proc();
		p.pid = nextPid++;
		kernel.put(p.hProcess = nextKernel += 4, p);
		kernel.put(p.hThread = nextKernel += 4, p);
		last = p;
		post(() -> {
			p.browser = new Browser(p);
			shell().browsers.add(p.browser);
			shell().cpc.fire(DIID_DShellWindowsEvents, 6, 200, 0, 0, 0, 0, 0, 0, 0);
			p.app = new Pdm.App(p);
			mdm().apps.add(p.app);
		}, 50);
		return p;
	}

	/** The browser closes: onClose to the debugger and the app event sinks, window revoked, app gone. */
	static void exit(final Proc p, final int code) {
		if (p.closing)
			return;
		p.closing = true;
		post(() -> {
			Pdm.App a = p.app;
			if (a != null) {
				if (a.debugger != 0)
					callSink(a.debugger, 7);
				a.cpc.fire(Pdm.IID_IRemoteDebugApplicationEvents, 7);
				mdm().apps.remove(a);
			}
			shell().browsers.remove(p.browser);
			shell().cpc.fire(DIID_DShellWindowsEvents, 6, 201, 0, 0, 0, 0, 0, 0, 0);
			p.exitCode = code;
			p.exited.countDown();
		}, 0);
	}

	static class ShellWin extends Obj {
		final List<Browser> browsers = new ArrayList<Browser>();

		ShellWin() {
			cpc = new Cpc();
		}

		int call(int slot, Object[] a) {
			if (slot != 9) // _NewEnum
				return COM.E_NOTIMPL;
			((int[]) a[0])[0] = new Pdm.Enum(browsers, Pdm.Enum.VARIANT, 0).h;
			return COM.S_OK;
		}
	}

	/** IWebBrowser2; Navigate comes through OleAutomation. */
	static class Browser extends Obj {
		final Proc proc;
		final int hwnd;

		Browser(Proc proc) {
			this.proc = proc;
			hwnd = 0x10000 + proc.pid;
		}

		int call(int slot, Object[] a) {
			switch (slot) {
			// This always reports not busy, unlike IWebBrowser2, which is busy while a page is
			// loading.
			case 31: // get_Busy
				((int[]) a[0])[0] = 0;
				return COM.S_OK;
			case 32: // Quit
				exit(proc, 0);
				return COM.S_OK;
			case 37: // get_HWND
				((int[]) a[0])[0] = hwnd;
				return COM.S_OK;
			}
			return COM.E_NOTIMPL;
		}
	}

	/**
	 * A match returns 1 rather than the creating thread's id that GetWindowThreadProcessId
	 * returns, and only windows of emulated browsers are found.
	 */
	public static int windowProcess(int hwnd, int[] pid) {
		for (Browser b : shell().browsers)
			if (b.hwnd == hwnd) {
				pid[0] = b.proc.pid;
				return 1;
			}
		pid[0] = 0;
		return 0;
	}

	public static int dispId(String name) {
		// Only Navigate and URL resolve; every other name gives -1, while the real browser object
		// answers to many more dispatch names.
		return "Navigate".equals(name) ? 104 : "URL".equals(name) ? 0 : -1;
	}

	/** Navigate loads the page's scripts as documents; the answer is an empty variant. */
	public static boolean invoke(int address, int dispId, final String[] args) {
		final Object o = object(address);
		if (dispId != 104 || !(o instanceof Browser) || args.length < 1)
			return false;
		post(() -> Script.load(((Browser) o).proc.app, args[0]), 0);
		return true;
	}

	/* ---- test API ---- */

	/** Starts running the loaded scripts (when autoRun is off). */
	public static void run(Proc p) {
		post(p.app.thread::advance, 0);
	}

	/** The user closes the browser. */
	public static void closeBrowser(Proc p) {
		exit(p, 0);
	}

	/** Breakpoint state (0 none, 1 disabled, 2 enabled) at a 0-based line of a loaded document. */
	public static int breakpoint(Proc p, String url, int line) {
		for (Pdm.Node n : p.app.root.children)
			if (url.equals(n.url)) {
				Integer s = n.doc.bp.get(line);
				return s == null ? 0 : s;
			}
		return -1;
	}
}
