/* Stand-in for SWT's win32 OS class: only the members the debugger calls, backed by the emulated host. */
package org.eclipse.swt.internal.win32;

import com.rallemex.internal.win32.Host;

public class OS {
	public static final boolean IsUnicode = true;
	public static final int HEAP_ZERO_MEMORY = 0x8;
	public static final int HKEY_CLASSES_ROOT = 0x80000000;
	public static final int KEY_READ = 0x20019;

	/**
	 * Unlike Windows, which expands every %VAR%, this stub replaces only %PROGRAMFILES% and also
	 * turns backslashes into slashes.
	 */
	public static int ExpandEnvironmentStrings(TCHAR lpSrc, TCHAR lpDst, int nSize) {
		String s = lpSrc.toString(0, lpSrc.strlen()).replace("%PROGRAMFILES%", Host.programFiles()).replace('\\', '/');
		if (lpDst != null && nSize > s.length())
			s.getChars(0, s.length(), lpDst.chars, 0);
		return s.length() + 1;
	}

	public static int GetProcessHeap() {
		return 1;
	}

	/**
	 * dwFlags is ignored here, unlike Windows, where HEAP_ZERO_MEMORY requests zeroed memory.
	 */
	public static int HeapAlloc(int hHeap, int dwFlags, int dwBytes) {
		return Host.alloc(dwBytes);
	}

	public static boolean HeapFree(int hHeap, int dwFlags, int lpMem) {
		Host.free(lpMem);
		return true;
	}

	public static void MoveMemory(int Destination, TCHAR Source, int Length) {
		for (int i = 0; i * 2 < Length; i++)
			Host.writeChar(Destination + i * 2, Source.chars[i]);
	}

	public static void MoveMemory(TCHAR Destination, int Source, int Length) {
		for (int i = 0; i * 2 < Length; i++)
			Destination.chars[i] = Host.readChar(Source + i * 2);
	}

	public static int wcslen(int string) {
		int n = 0;
		while (Host.readChar(string + n * 2) != 0)
			n++;
		return n;
	}

	public static int strlen(int string) {
		int n = 0;
		while (Host.read(string + n, 1)[0] != 0)
			n++;
		return n;
	}

	/** No registry here: every key is missing (ERROR_FILE_NOT_FOUND). */
	public static int RegOpenKeyEx(int hKey, TCHAR lpSubKey, int ulOptions, int samDesired, int[] phkResult) {
		return 2;
	}

	public static int RegQueryValueEx(int hKey, TCHAR lpValueName, int lpReserved, int[] lpType, TCHAR lpData, int[] lpcbData) {
		return 2;
	}

	public static int RegCloseKey(int hKey) {
		return 0;
	}

	public static int GetWindowThreadProcessId(int hWnd, int[] lpdwProcessId) {
		return Host.windowProcess(hWnd, lpdwProcessId);
	}
}
