/* Stand-in for SWT's win32 COMObject: a Java object the emulated host calls back by handle. */
package org.eclipse.swt.internal.ole.win32;

import com.rallemex.internal.win32.Host;

public class COMObject {
	private int address;

	/**
	 * argCounts is ignored in this stub, unlike SWT, which sizes the native callback vtable from
	 * it.
	 */
	public COMObject(int[] argCounts) {
		address = Host.register(this);
	}

	public int getAddress() {
		return address;
	}

	public void dispose() {
		Host.unregister(address);
		address = 0;
	}

	public int method0(int[] args) { return COM.E_NOTIMPL; }
	public int method1(int[] args) { return COM.E_NOTIMPL; }
	public int method2(int[] args) { return COM.E_NOTIMPL; }
	public int method3(int[] args) { return COM.E_NOTIMPL; }
	public int method4(int[] args) { return COM.E_NOTIMPL; }
	public int method5(int[] args) { return COM.E_NOTIMPL; }
	public int method6(int[] args) { return COM.E_NOTIMPL; }
	public int method7(int[] args) { return COM.E_NOTIMPL; }
	public int method8(int[] args) { return COM.E_NOTIMPL; }
	public int method9(int[] args) { return COM.E_NOTIMPL; }
	public int method10(int[] args) { return COM.E_NOTIMPL; }
	public int method11(int[] args) { return COM.E_NOTIMPL; }
	public int method12(int[] args) { return COM.E_NOTIMPL; }
}
