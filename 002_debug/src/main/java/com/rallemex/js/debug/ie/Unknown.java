/*
 * Wraps a raw 32-bit COM pointer and owns one reference on it. dispose releases that reference and
 * zeroes the address, so isDisposed, checkHanlde and later dispose calls all treat the object as
 * gone.
 */
package com.rallemex.js.debug.ie;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;

/**
 * Owns one reference on a COM interface pointer; dispose gives it back.
 */
public class Unknown
{
    private int address;

    public Unknown(int address)
    {
        this.address = address;
    }

    public int getAddress()
    {
        return address;
    }

    /**
     * Checks the calling thread through ActiveDBG.checkThread, then raises SWT's disposed-widget
     * error if the address is zero.
     */
    protected void checkHanlde()
    {
        ActiveDBG.checkThread();
        if (address == 0)
            SWT.error(SWT.ERROR_WIDGET_DISPOSED);
    }

    public boolean isDisposed()
    {
        return address == 0;
    }

    public void dispose()
    {
        if (address != 0) {
            ActiveDBG.Release(address);
            address = 0;
        }
    }

    public int QueryInterface(GUID riid, int[] ppv)
    {
        // A reference returned in ppv belongs to the caller.
        checkHanlde();
        // IUnknown::QueryInterface
        return COM.VtblCall(0, address, riid, ppv);
    }
}
