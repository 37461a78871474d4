/*
 * Reads a debugger document's names by name type and its document class identifier, returning null
 * on any failed call. getURL fetches the URL once and caches it.
 */
package com.rallemex.js.debug.ie;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;

public class DebugDocumentInfo extends Unknown
{
    public static final int DOCUMENTNAMETYPE_APPNODE     = 0;
    public static final int DOCUMENTNAMETYPE_TITLE       = 1;
    public static final int DOCUMENTNAMETYPE_FILE_TAIL   = 2;
    public static final int DOCUMENTNAMETYPE_URL         = 3;

    /**
     * Bit in states that marks the URL as already queried.
     */
    private static final int S_URL     = 1;
    
    private String url;
    private int states;

    public DebugDocumentInfo(int pUnk)
    {
        super(pUnk);
    }
    
    public String GetName(int dnt)
    {
        checkHanlde();
        
        // ActiveDBG.toString frees the returned BSTR and gives null for an empty name.
        int[] pbstrName = new int[1];
        // IDebugDocumentInfo::GetName
        if (COM.VtblCall(3, getAddress(), dnt, pbstrName) == COM.S_OK)
            return ActiveDBG.toString(pbstrName[0]);
       
        return null;
    }
    
    public GUID getDocumentClassId()
    {
        checkHanlde();
        
        GUID pDocumentClassId = new GUID();
        // IDebugDocumentInfo::GetDocumentClassId
        if (COM.VtblCall(4, getAddress(), pDocumentClassId) == COM.S_OK)
            return pDocumentClassId;
        
        return null;
    }
        
    public String getName()
    {
        return GetName(DOCUMENTNAMETYPE_APPNODE);
    }
    
    public String getTitle()
    {
        return GetName(DOCUMENTNAMETYPE_TITLE);
    }
    
    public String getFileName()
    {
        return GetName(DOCUMENTNAMETYPE_FILE_TAIL);
    }
    
    public String getURL()
    {
        // The state bit also caches a null result, so a document without a URL is queried only
        // once.
        if (url == null && (states & S_URL) == 0) {
            states |= S_URL;
            url = GetName(DOCUMENTNAMETYPE_URL);
        }
        return url;
    }
}
