/* Stand-in for SWT's win32 COM class: only the members the debugger calls; everything reaches the emulated host. */
package org.eclipse.swt.internal.ole.win32;

import com.rallemex.internal.win32.Host;

public class COM {
	public static final int S_OK = 0;
	public static final int E_INVALIDARG = 0x80070057;
	public static final int E_NOINTERFACE = 0x80004002;
	public static final int E_NOTIMPL = 0x80004001;

	public static final GUID IIDIUnknown = Host.guid("{00000000-0000-0000-C000-000000000046}");
	public static final GUID IIDIConnectionPointContainer = Host.guid("{B196B284-BAB4-101A-B69C-00AA00341D07}");

	public static int IIDFromString(char[] lpsz, GUID lpiid) {
		int n = 0;
		while (n < lpsz.length && lpsz[n] != 0)
			n++;
		GUID g = Host.guid(new String(lpsz, 0, n));
		if (g == null)
			return 0x800401F4; // CO_E_IIDSTRING
		lpiid.Data1 = g.Data1;
		lpiid.Data2 = g.Data2;
		lpiid.Data3 = g.Data3;
		lpiid.Data4 = g.Data4;
		return S_OK;
	}

	public static boolean IsEqualGUID(GUID a, GUID b) {
		return a.Data1 == b.Data1 && a.Data2 == b.Data2 && a.Data3 == b.Data3 && java.util.Arrays.equals(a.Data4, b.Data4);
	}

	public static void MoveMemory(GUID dst, int src, int n) {
		byte[] b = Host.read(src, n);
		java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		dst.Data1 = bb.getInt();
		dst.Data2 = bb.getShort();
		dst.Data3 = bb.getShort();
		bb.get(dst.Data4);
	}

	public static void MoveMemory(int dst, int[] src, int n) {
		for (int i = 0; i * 4 < n; i++)
			Host.writeInt(dst + i * 4, src[i]);
	}

	public static void MoveMemory(char[] dst, int src, int n) {
		byte[] b = Host.read(src, n);
		for (int i = 0; i < n; i += 2)
			dst[i / 2] = (char) ((b[i] & 0xFF) | (i + 1 < n ? (b[i + 1] & 0xFF) << 8 : 0));
	}

	public static int SysAllocString(char[] sz) {
		int n = 0;
		while (n < sz.length && sz[n] != 0)
			n++;
		return Host.bstr(new String(sz, 0, n));
	}

	public static int SysStringByteLen(int bstr) {
		return Host.readInt(bstr - 4);
	}

	public static void SysFreeString(int bstr) {
		Host.free(bstr);
	}

	public static int StringFromCLSID(GUID rclsid, int[] lplpsz) {
		lplpsz[0] = Host.wstr(Host.toString(rclsid));
		return S_OK;
	}

	public static int GlobalSize(int hMem) {
		return Host.size(hMem);
	}

	public static void CoTaskMemFree(int pv) {
		Host.free(pv);
	}

	public static int CoCreateInstance(GUID rclsid, int pUnkOuter, int dwClsContext, GUID riid, int[] ppv) {
		return Host.create(rclsid, ppv);
	}

	public static int VtblCall(int fnNumber, int ppVtbl) {
		return Host.vtbl(fnNumber, ppVtbl);
	}

	public static int VtblCall(int fnNumber, int ppVtbl, int arg0) {
		return Host.vtbl(fnNumber, ppVtbl, arg0);
	}

	public static int VtblCall(int fnNumber, int ppVtbl, int[] arg0) {
		return Host.vtbl(fnNumber, ppVtbl, arg0);
	}

	public static int VtblCall(int fnNumber, int ppVtbl, int arg0, int[] arg1) {
		return Host.vtbl(fnNumber, ppVtbl, arg0, arg1);
	}

	public static int VtblCall(int fnNumber, int ppVtbl, GUID arg0) {
		return Host.vtbl(fnNumber, ppVtbl, arg0);
	}

	public static int VtblCall(int fnNumber, int ppVtbl, GUID arg0, int[] arg1) {
		return Host.vtbl(fnNumber, ppVtbl, arg0, arg1);
	}

	public static int VtblCall(int fnNumber, int ppVtbl, int arg0, int arg1) {
		return Host.vtbl(fnNumber, ppVtbl, arg0, arg1);
	}

	public static int VtblCall(int fnNumber, int ppVtbl, int arg0, int arg1, int[] arg2) {
		return Host.vtbl(fnNumber, ppVtbl, arg0, arg1, arg2);
	}

	public static int VtblCall(int fnNumber, int ppVtbl, int arg0, int arg1, int arg2) {
		return Host.vtbl(fnNumber, ppVtbl, arg0, arg1, arg2);
	}
}
