/* Stand-in for SWT's win32 IConnectionPointContainer wrapper. */
package org.eclipse.swt.internal.ole.win32;

public class IConnectionPointContainer extends IUnknown {
	public IConnectionPointContainer(int address) {
		super(address);
	}

	public int FindConnectionPoint(GUID riid, int[] ppCP) {
		return COM.VtblCall(4, address, riid, ppCP);
	}
}
