/*
 * Works with the text interface of a debugger document: size, text ranges, and conversions between
 * lines, character positions and document contexts. It also keeps a link to an application tree
 * node that is set from outside. create turns a generic document pointer into this type. Each
 * accessor checks the handle first and turns a failed call into -1, null or an empty string.
 */
package com.rallemex.js.debug.ie;

import com.rallemex.internal.win32.Lib;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;

public class DebugDocument extends DebugDocumentInfo
{
    public static final GUID IID_IDebugDocumentText = new GUID();
    static {
		COM.IIDFromString("{51973C22-CB0C-11d0-B5C9-00A0244A0E7A}\0".toCharArray(), IID_IDebugDocumentText);
    }
    
    /**
     * Queries pUnk for the text interface and releases pUnk in every case, so the caller's
     * reference is consumed even when null comes back for a document without text support.
     */
    public static DebugDocument create(int pUnk)
    {
        DebugDocument document = null;
        int[] ppUnk = new int[1];
        // IUnknown::QueryInterface
        if (COM.VtblCall(0, pUnk, IID_IDebugDocumentText, ppUnk) == COM.S_OK)
            document = new DebugDocument(ppUnk[0]);
    	ActiveDBG.Release(pUnk);
        return document;
    }

    /**
     * Null until setDebugApplicationNode is called, and getApplication returns null in that case.
     */
    private DebugApplicationNode node;
    
    public DebugDocument(int pUnk)
    {
        super(pUnk);
    }
    
    public DebugApplicationNode getDebugApplicationNode()
    {
        return node;
    }
        
    public RemoteDebugApplication getApplication()
    {
        if (node == null) return null;
        return node.getApplication();
    }
    
    public void setDebugApplicationNode(DebugApplicationNode node)
    {
        this.node = node;
    }
    
    /**
     * Second value reported by getSize; -1 when the size call fails.
     */
    public int getLength()
    {
        return getSize().y;
    }

    /**
     * First value reported by getSize; -1 when the size call fails.
     */
    public int getNumberOfLines()
    {
        return getSize().x;
    }

    public Point getSize()
    {
        checkHanlde();

        int[] p1 = new int[1];
        int[] p2 = new int[1];
        if (Lib.VtblCall(GetSize, getAddress(), p1, p2) == COM.S_OK)
            return new Point(p1[0], p2[0]);
        
        // Unlike the other accessors, a failure here yields (-1, -1) instead of null.
        return new Point(-1, -1);
    }
    
    public String getText(int offset, int length)
    {
        checkHanlde();

        // The buffer holds at most length characters, and the native call reports how many it
        // filled; "" comes back when the call fails or fills none.
        char[] chars = new char[length];
        int[] actualLength = new int[1];
        if (Lib.VtblCall(GetText, getAddress(), offset, chars, null, actualLength, length) == COM.S_OK) {
        	length = actualLength[0];
        	if (length > 0)
        		return new String(chars, 0, length);
        }
        return "";
    }

    public int getPositionOfLine(int line)
    {
        checkHanlde();
        
        int[] result = new int[1];
        // IDebugDocumentText::GetPositionOfLine
        if (COM.VtblCall(7, getAddress(), line, result) == COM.S_OK)
            return result[0];
        
        return -1;
    }
    
    public Point getLineOfPosition(int position)
    {
        checkHanlde();
        
        int[] p1 = new int[1];
        int[] p2 = new int[1];
        if (Lib.VtblCall(GetLineOfPosition, getAddress(), position, p1, p2) == COM.S_OK)
            return new Point(p1[0], p2[0]);
        
        return null;
    }
    
    public Point getPositionOfContext(DebugDocumentContext context)
    {
        checkHanlde();

        int[] p1 = new int[1];
        int[] p2 = new int[1];
        // IDebugDocumentText::GetPositionOfContext
        if (Lib.VtblCall(10, getAddress(), context.getAddress(), p1, p2) == COM.S_OK)
            return new Point(p1[0], p2[0]);

        return null;
    }

    public DebugDocumentContext getContextOfPosition(int position, int length)
    {
        checkHanlde();

        int[] ppContext = new int[1];
        // IDebugDocumentText::GetContextOfPosition
        if (COM.VtblCall(11, getAddress(), position, length, ppContext) == COM.S_OK)
            return new DebugDocumentContext(ppContext[0]);

        return null;
    }
    
    /**
     * Vtable slots used by getSize, getText and getLineOfPosition.
     */
    private static final int GetSize = 6;
    private static final int GetText = 9;
    private static final int GetLineOfPosition = 8;
}
