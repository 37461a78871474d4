/* Stand-in for SWT's win32 IConnectionPoint wrapper. */
package org.eclipse.swt.internal.ole.win32;

public class IConnectionPoint extends IUnknown {
	public IConnectionPoint(int address) {
		super(address);
	}

	public int Advise(int pUnk, int[] pdwCookie) {
		return COM.VtblCall(5, address, pUnk, pdwCookie);
	}

	public int Unadvise(int dwCookie) {
		return COM.VtblCall(6, address, dwCookie);
	}
}
