/* Stand-in for SWT's win32 TCHAR (always Unicode here). */
package org.eclipse.swt.internal.win32;

public class TCHAR {
	public int codePage;
	public char[] chars;
	public static final int sizeof = 2;

	public TCHAR(int codePage, int length) {
		this.codePage = codePage;
		chars = new char[length];
	}

	public TCHAR(int codePage, String string, boolean terminate) {
		this(codePage, string.length() + (terminate ? 1 : 0));
		string.getChars(0, string.length(), chars, 0);
	}

	public int length() {
		return chars.length;
	}

	public int strlen() {
		int n = 0;
		while (n < chars.length && chars[n] != 0)
			n++;
		return n;
	}

	public String toString(int start, int length) {
		return new String(chars, start, length);
	}
}
