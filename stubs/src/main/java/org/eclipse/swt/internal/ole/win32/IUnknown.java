/* Stand-in for SWT's win32 IUnknown wrapper; calls reach the emulated host. */
package org.eclipse.swt.internal.ole.win32;

public class IUnknown {
	protected int address;

	public IUnknown(int address) {
		this.address = address;
	}

	public int getAddress() {
		return address;
	}

	public int AddRef() {
		return COM.VtblCall(1, address);
	}

	public int QueryInterface(GUID riid, int[] ppvObject) {
		return COM.VtblCall(0, address, riid, ppvObject);
	}

	public int Release() {
		return COM.VtblCall(2, address);
	}
}
