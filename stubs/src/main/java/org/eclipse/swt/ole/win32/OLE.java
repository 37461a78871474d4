/* Stand-in for SWT's win32 OLE constants. */
package org.eclipse.swt.ole.win32;

public class OLE {
	public static final short VT_EMPTY = 0;
	public static final short VT_BSTR = 8;
	public static final short VT_DISPATCH = 9;
}
