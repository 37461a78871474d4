/*
 * Holds a document context: getDocument resolves its document through DebugDocument.create, and
 * both context methods drain the code context enumerator with ActiveDBG.list.
 */
package com.rallemex.js.debug.ie;

import org.eclipse.swt.internal.ole.win32.COM;

public class DebugDocumentContext extends Unknown
{
    public DebugDocumentContext(int pUnk)
    {
        super(pUnk);
    }
    
    public DebugDocument getDocument()
    {
        checkHanlde();
        int[] document = new int[1];
        // IDebugDocumentContext::GetDocument
        if (COM.VtblCall(3, getAddress(), document) == COM.S_OK)
            return DebugDocument.create(document[0]);
        return null;
    }
    
    public DebugCodeContext getFirstContext()
    {
        checkHanlde();
        // IDebugDocumentContext::EnumCodeContexts
        int[] ppUnk = ActiveDBG.list(4, getAddress());
        if (ppUnk != null) {
        	DebugCodeContext context = new DebugCodeContext(ppUnk[0]);
        	// Only the first code context is wrapped, so the references to the rest are released
        	// here.
        	if (ppUnk.length > 1) {
        		for (int i=1; i<ppUnk.length; i++)
        			ActiveDBG.Release(ppUnk[i]);
        	}
        	return context;
        }
        return null;
    }
    
    public DebugCodeContext[] getContexts()
    {
        checkHanlde();
        // IDebugDocumentContext::EnumCodeContexts
        int[] ppUnk = ActiveDBG.list(4, getAddress());
        if (ppUnk != null) {
        	// Each enumerated pointer goes to its own wrapper; null means the enumeration failed
        	// or was empty.
        	DebugCodeContext[] contexts = new DebugCodeContext[ppUnk.length];
        	for (int i=0; i<contexts.length; i++)
        		contexts[i] = new DebugCodeContext(ppUnk[i]);
        	return contexts;
        }
        return null;
    }
}
