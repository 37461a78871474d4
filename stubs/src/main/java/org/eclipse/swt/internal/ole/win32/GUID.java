/* Stand-in for SWT's win32 GUID (the Windows host is not here; see the README's "Stand-ins"). */
package org.eclipse.swt.internal.ole.win32;

public class GUID {
	public int Data1;
	public short Data2;
	public short Data3;
	public byte[] Data4 = new byte[8];
	public static final int sizeof = 16;
}
