/*
 * Holds a code context pointer: getDocumentContext maps it to a document context, and delete and
 * setEnable set the breakpoint state there through a single native call.
 */
package com.rallemex.js.debug.ie;

import org.eclipse.swt.internal.ole.win32.COM;

public class DebugCodeContext extends Unknown
{
    private static final int BREAKPOINT_DELETED = 0;
    private static final int BREAKPOINT_DISABLED = 1;
    private static final int BREAKPOINT_ENABLED = 2;
    
    public DebugCodeContext(int pUnk)
    {
        super(pUnk);
    }
    
    public DebugDocumentContext getDocumentContext()
    {
        checkHanlde();

        int[] ppContext = new int[1];
        // IDebugCodeContext::GetDocumentContext
        if (COM.VtblCall(3, getAddress(), ppContext) == COM.S_OK) {
            return new DebugDocumentContext(ppContext[0]);
        }
        return null;
    }

    /**
     * Passes one of the three state constants and returns the raw HRESULT; the public methods
     * report true only for S_OK.
     */
    private int SetBreakPoint(int state)
    {
        checkHanlde();
        // IDebugCodeContext::SetBreakPoint
        return COM.VtblCall(4, getAddress(), state);
    }
   
    public boolean delete()
    {
    	return COM.S_OK == SetBreakPoint(BREAKPOINT_DELETED);
    }

    public boolean setEnable(boolean b)
    {
    	return COM.S_OK == SetBreakPoint(b ? BREAKPOINT_ENABLED : BREAKPOINT_DISABLED);
    }
}
