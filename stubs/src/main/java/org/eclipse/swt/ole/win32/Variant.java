/* Stand-in for SWT's win32 Variant: holds a string or an IDispatch address. */
package org.eclipse.swt.ole.win32;

import org.eclipse.swt.internal.ole.win32.IDispatch;

public class Variant {
	private short type;
	private String string;
	private int dispatch;

	Variant() {
		type = OLE.VT_EMPTY;
	}

	public Variant(String string) {
		type = OLE.VT_BSTR;
		this.string = string;
	}

	public Variant(IDispatch idispatch) {
		type = OLE.VT_DISPATCH;
		dispatch = idispatch.getAddress();
	}

	public short getType() {
		return type;
	}

	public String getString() {
		return string;
	}

	public OleAutomation getAutomation() {
		return new OleAutomation(dispatch);
	}

	/**
	 * Empty here; SWT's dispose releases a held IDispatch reference.
	 */
	public void dispose() {
	}
}
