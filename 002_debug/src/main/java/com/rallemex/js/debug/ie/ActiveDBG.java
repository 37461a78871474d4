/*
 * Static helpers for raw COM interface pointers held as ints: reference counting, draining
 * enumerators into arrays, and turning BSTRs and GUIDs into Java strings. The reference-counting,
 * enumerating and BSTR helpers first call checkThread, so they must run on a thread that owns an
 * SWT Display. Ownership of pointers returned by list, and of BSTRs passed to toString, moves
 * between caller and helper as noted on each.
 */
package com.rallemex.js.debug.ie;

import com.rallemex.internal.win32.Lib;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.internal.win32.TCHAR;
import org.eclipse.swt.widgets.Display;

public class ActiveDBG
{
    public static final GUID IIDFromString(String string)
    {
        int len = string.length();
        // The extra slot stays '\0' and serves as the terminator for the native parser.
        char[] chars = new char[len+1];
        string.getChars(0, len, chars, 0);
        GUID guid = new GUID();
        // Returns null when COM.IIDFromString rejects the string.
        if (COM.IIDFromString(chars, guid) == COM.S_OK)
            return guid;
        return null;
    }
    
    public static final int Release(int pUnk)
    {
        checkThread();
        // IUnknown::Release
        return COM.VtblCall(2, pUnk);
    }
    
    public static final int AddRef(int pUnk)
    {
        checkThread();
        // IUnknown::AddRef
        return COM.VtblCall(1, pUnk);
    }

    public static final void checkThread() {
        // Display.getCurrent is null on a non-UI thread, and SWT.error then throws an
        // SWTException.
        if (Display.getCurrent() == null)
            SWT.error(SWT.ERROR_THREAD_INVALID_ACCESS);
    }

    /**
     * Calls the method at vtable slot index on pUnk to get an enumerator, then fetches items one
     * at a time until Next stops returning S_OK, reusing ppEnum for each item. Returns a trimmed
     * array of item pointers that the caller now owns, or null when the call fails or yields no
     * items.
     */
    public static int[] list(int index, int pUnk)
    {
        checkThread();
        int[] ppEnum = new int[1];
        if (COM.VtblCall(index, pUnk, ppEnum) == COM.S_OK) {
            int pEnum = ppEnum[0];
            int[] fetched = new int[1];
            int[] items = new int[2];
            int count = 0;
            // IEnumXXX::Next, one item at a time
            while (Lib.VtblCall(3, pEnum, 1, ppEnum, fetched) == COM.S_OK) {
                if (fetched[0] == 1) {
                    if (count == items.length) {
                        // Grows by half plus one, so capacity goes 2, 4, 7, 11.
                        int[] newItems = new int[(count * 3 / 2) + 1];
                        System.arraycopy(items, 0, newItems, 0, count);
                        items = newItems;
                    }
                    items[count++] = ppEnum[0];
                }
            }
            // Only the enumerator is released here; the collected item references are handed back
            // unreleased.
            Release(pEnum);
            if (count > 0) {
                if (count == items.length)
                    return items;
                int[] newItems = new int[count];
                System.arraycopy(items, 0, newItems, 0, count);
                return newItems;
            }
        }
        return null;
    }
    
    public static String toString(int pBstr)
    {
        checkThread();
        String string = null;
        if (pBstr != 0)
        {
            int bytes = COM.SysStringByteLen(pBstr);
            if (bytes > 0)
            {
            	// Rounds up so that an odd byte count still fits: 5 bytes give 3 chars.
            	int chars = (bytes + 1) / 2;
                char[] value = new char[chars];
                COM.MoveMemory(value, pBstr, bytes);
                // Trailing NULs are trimmed; a string made only of NULs yields null.
                while (chars > 0  &&  value[chars-1] == '\0')
                    chars--;
                if (chars > 0)
                    string = new String(value, 0, chars);
            }
            // The BSTR is freed here, so the caller must neither use nor free pBstr afterwards.
            COM.SysFreeString(pBstr);
        }
        return string;
    }

    public static String toString(GUID guid)
    {
        return toString(guid, true);
    }
    
    /**
     * Formats the GUID as its braced string. When name is true, it reads the default value of
     * HKEY_CLASSES_ROOT\Interface\<guid> and returns that instead, falling back to the braced
     * string if the key or value is missing or empty. Returns null only if StringFromCLSID fails.
     */
    public static String toString(GUID guid, boolean name)
    {
        String string = null;
        int[] ppString = new int[1];
        if (COM.StringFromCLSID(guid, ppString) == COM.S_OK) {
            int pString = ppString[0];
            int size = COM.GlobalSize(pString);
            char[] chars = new char[size];
            COM.MoveMemory(chars, pString, size);
            COM.CoTaskMemFree(pString);
            string = new String(chars);
            // Keeps only the text before the first NUL in the copied buffer.
            string = string.substring(0, string.indexOf("\0"));
            
            if (name) {
                int[] ppSubKey = new int[1];
                if (OS.RegOpenKeyEx(OS.HKEY_CLASSES_ROOT,
                        new TCHAR(0, "Interface\\" + string, true), 0, OS.KEY_READ, ppSubKey) == 0)
                {
                    int keyClass = ppSubKey[0];
                    // The first query passes no buffer so that it learns the value's size in
                    // bytes; that size sets the TCHAR buffer for the second query.
                    if (OS.RegQueryValueEx(keyClass, null, 0, null, (TCHAR)null, ppSubKey) == 0) {
                        TCHAR tszValue = new TCHAR(0, ppSubKey[0] / TCHAR.sizeof);
                        if (OS.RegQueryValueEx(keyClass, null, 0, null, tszValue, ppSubKey) == 0) {
                            int length = tszValue.strlen();
                            if (length > 0) {
                                string = tszValue.toString(0, length);
                            }
                        }
                    }
                    OS.RegCloseKey(keyClass);
                }
            }
        }
        return string;
    }
}
