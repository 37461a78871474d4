/*
 * Wraps a browser automation object held as a raw COM address. Simple properties go through direct
 * vtable calls and navigation goes through OLE automation. getHWND, isBusy, navigate and quit
 * first check the calling thread through ActiveDBG.
 */
package com.rallemex.js.debug.ie;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.internal.win32.TCHAR;
import org.eclipse.swt.ole.win32.OLE;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.Variant;

public class InternetExplorer {
	
	public static final String BLANK = "about:blank";
	
    private static String gPath;
	
    /**
     * The expansion result is cached in gPath on the first call, including failure. An empty
     * cached value is returned as null.
     */
    public static final String getPath() {
    	if (gPath == null) {
            TCHAR lpSrc = new TCHAR(0, "%PROGRAMFILES%\\Internet Explorer\\iexplore.exe", true);
        		// The first call, with no buffer, returns the needed size; the second fills a
        		// buffer of that size, and strlen trims at the terminator.
        		int size = OS.ExpandEnvironmentStrings(lpSrc, null, 0);
        		if (size == 0) {
        			gPath = "";
        		} else {
        			TCHAR lpDst = new TCHAR(0, size);
        			OS.ExpandEnvironmentStrings(lpSrc, lpDst, size);
        			gPath = lpDst.toString(0, lpDst.strlen());
        		}
        	}
    	return gPath.length() == 0 ? null : gPath;
    }
    
    private int address;
    private OleAutomation auto;
    
    /**
     * The address is kept for vtable calls and is also wrapped in an OleAutomation for dispatch
     * calls.
     */
    InternetExplorer(int address) {
    	this.address = address;
    	IDispatch iDispatch = new IDispatch(address);
		auto = new Variant(iDispatch).getAutomation();
    }
    
    public int getHWND() {
    	
    	ActiveDBG.checkThread();

    	int[] hwnd = new int[1];
    	int hr = COM.VtblCall(37, address, hwnd); // get_HWND
		if (hr != COM.S_OK) {
			return 0;
		}
		return hwnd[0];
    }
    
    public boolean isBusy() {

    	ActiveDBG.checkThread();

    	int[] busy = new int[1];
    	int hr = COM.VtblCall(31, address, busy); // get_Busy
		if (hr != COM.S_OK) {
			return false;
		}
		return busy[0] != 0;
    }
    
    /**
     * Passes url as the named URL argument of Navigate, and null becomes about:blank. Returns true
     * only when the result is an empty variant; a null result is false.
     */
    public boolean navigate(String url) {
    	
    	ActiveDBG.checkThread();

    	if (url == null) {
    		url = BLANK;
    	}
    	
		int[] names = auto.getIDsOfNames(new String[] {"Navigate", "URL"});
		Variant[] rgvarg = new Variant[1];
		rgvarg[0] = new Variant(url);
		int[] rgdispidNamedArgs = new int[1];
		rgdispidNamedArgs[0] = names[1];
		Variant result = auto.invoke(names[0], rgvarg, rgdispidNamedArgs);
		rgvarg[0].dispose();
		if (result == null) {
			return false;
		}
		boolean ok = (result.getType() == OLE.VT_EMPTY);
		result.dispose();
		return ok;
    }
    
    /**
     * Throws the SWT disposed error once disposed. The address is saved before dispose clears it,
     * so Quit still reaches the object, and S_OK gives true.
     */
    public boolean quit() {

    	if (address == 0) {
    		SWT.error(SWT.ERROR_WIDGET_DISPOSED);
    	}

        ActiveDBG.checkThread();
        
        int hwnd = address;
        dispose();
        
        return 0 == COM.VtblCall(32, hwnd); // Quit
    }
    
    /**
     * A repeated call does nothing because auto is already null.
     */
    public void dispose() {
    	if (auto != null) {
        	address = 0;
        	auto.dispose();
        	auto = null;
    	}
    }
}
