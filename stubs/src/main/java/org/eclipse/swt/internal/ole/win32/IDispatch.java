/* Stand-in for SWT's win32 IDispatch wrapper. */
package org.eclipse.swt.internal.ole.win32;

public class IDispatch extends IUnknown {
	public IDispatch(int address) {
		super(address);
	}
}
