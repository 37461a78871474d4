/*
 * Represents one node of a debugger application tree as a document provider with a parent and
 * lazily loaded children. The parent is either another node or the RemoteDebugApplication at the
 * root, which getApplication reaches by walking upward. prepare enumerates the COM children once,
 * on first use by hasChildren, getChildren or addListener; getNodes, find, findDocument, add and
 * remove only see children already loaded. addListener subscribes an event sink on this node and
 * its whole subtree, and dispose removes that subscription before disposing the subtree.
 */
package com.rallemex.js.debug.ie;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IConnectionPoint;
import org.eclipse.swt.internal.ole.win32.IConnectionPointContainer;

public class DebugApplicationNode extends DebugDocumentProvider
{
    public static final GUID IID_IDebugApplicationNodeEvents = new GUID();
    static {
		// Identifier of the node event connection point used by addListener and disconnect.
		COM.IIDFromString("{51973C35-CB0C-11d0-B5C9-00A0244A0E7A}\0".toCharArray(), IID_IDebugApplicationNodeEvents);
    }
    
    final static DebugApplicationNode[] NO_CHILDREN = new DebugApplicationNode[0];

    /**
     * Advise cookie; nonzero while this node is subscribed.
     */
    private int dwCookie;
    /**
     * Event sink pointer, AddRef'd while subscribed and released by disconnect.
     */
    private int listener;
    private Unknown fParent;
    /**
     * Null until prepare runs and again after dispose; an empty list means the children were
     * loaded and there are none.
     */
    private List children;
    
    public DebugApplicationNode(int pUnk)
    {
        super(pUnk);
    }
    
    void setParent(Unknown parent)
    {
        fParent = parent;
    }

    public DebugApplicationNode getParent()
    {
        if (fParent instanceof DebugApplicationNode)
            return (DebugApplicationNode)fParent;
        return null;
    }

    public RemoteDebugApplication getApplication()
    {
        if (fParent instanceof RemoteDebugApplication)
            return (RemoteDebugApplication)fParent;
        // Recurses up the parent chain until it reaches the application at the root.
        return ((DebugApplicationNode)fParent).getApplication();
    }

    public boolean hasChildren()
    {
        prepare();
        return children.size() > 0;
    }

    /**
     * Unlike getChildren, this never triggers enumeration, so it returns NO_CHILDREN for a node
     * whose children are not loaded yet.
     */
    DebugApplicationNode[] getNodes()
    {
        if (children != null && children.size()>0) {
            DebugApplicationNode[] nodes = new DebugApplicationNode[children.size()];
            children.toArray(nodes);
            return nodes;
        }
        return NO_CHILDREN;
    }

    public DebugApplicationNode[] getChildren()
    {
        prepare();
        if (children.size()>0) {
            DebugApplicationNode[] nodes = new DebugApplicationNode[children.size()];
            children.toArray(nodes);
            return nodes;
        }
        return NO_CHILDREN;
    }
    
    /**
     * Checks the direct children by address first and only then searches each child's subtree, so
     * a direct child wins over any deeper match.
     */
    DebugApplicationNode find(int pUnk)
    {
        if (children != null) {
            for (int i=0; i<children.size(); i++) {
                DebugApplicationNode node = (DebugApplicationNode)children.get(i);
                if (node.getAddress() == pUnk) return node;
            }
            for (int i=0; i<children.size(); i++) {
                DebugApplicationNode node = (DebugApplicationNode)children.get(i);
                node = node.find(pUnk);
                if (node != null) return node;
            }
        }
        return null;
    }
    
    DebugApplicationNode findDocument(int pUnk)
    {
        if (isDisposed())
            return null;

        checkHanlde();

        int[] ppDocument = new int[1];
        // IDebugApplicationNode::GetDocument
        if (COM.VtblCall(5, getAddress(), ppDocument) == COM.S_OK) {
        	// The returned reference is released at once; only its address is compared.
        	ActiveDBG.Release(ppDocument[0]);
            if (ppDocument[0] == pUnk)
                return this;
        }
        if (children != null) {
            for (int i=0; i<children.size(); i++) {
                DebugApplicationNode node = (DebugApplicationNode)children.get(i);
                node = node.findDocument(pUnk);
                if (node != null) return node;
            }
        }
        return null;
    }

    /**
     * Has no effect when the children are not loaded yet; otherwise the new child is also
     * subscribed to the current listener.
     */
    void add(DebugApplicationNode child)
    {
        if (children != null) {
            child.setParent(this);
            children.add(child);
            if (listener != 0)
                child.addListener(listener);
        }
    }
    
    boolean remove(DebugApplicationNode child)
    {
        if (children == null) return false;
        return children.remove(child);
    }

    private void prepare()
    {
        if (children == null) {
            checkHanlde();
            children = new ArrayList();
            // IDebugApplicationNode::EnumChildren
            int[] ppChildren = ActiveDBG.list(6, getAddress());
            if (ppChildren != null) {
                for (int i=0; i<ppChildren.length; i++) {
                    DebugApplicationNode child = new DebugApplicationNode(ppChildren[i]);
                    child.setParent(this);
                    children.add(child);
                }
            }
        }
    }
    
    public void dispose()
    {
        // Unsubscribes first, while this node's pointer is still usable for QueryInterface, and
        // only then disposes the children and this node.
        disconnect();
        if (children != null) {
            if (children.size() > 0) {
                for (int i=0; i<children.size(); i++) {
                    ((DebugApplicationNode)children.get(i)).dispose();
                }
                children.clear();
            }
            children = null;
        }
        super.dispose();
    }
    
    void addListener(int pAppIte)
    {
        // A node subscribes at most once; a repeated call returns here without visiting its
        // children either.
        if (dwCookie != 0)
            return;

        checkHanlde();

        int[] ppUnk = new int[1];
        if (QueryInterface(COM.IIDIConnectionPointContainer, ppUnk) == COM.S_OK) {
            IConnectionPointContainer pPoints = new IConnectionPointContainer(ppUnk[0]);
            if (pPoints.FindConnectionPoint(IID_IDebugApplicationNodeEvents, ppUnk) == COM.S_OK) {
                IConnectionPoint pPoint = new IConnectionPoint(ppUnk[0]);
                if (pPoint.Advise(pAppIte, ppUnk) == COM.S_OK) {
                    dwCookie = ppUnk[0];
                    // The sink is AddRef'd only when Advise returned a nonzero cookie.
                    if (dwCookie != 0) {
                        listener = pAppIte;
                        ActiveDBG.AddRef(listener);
                    }
                }
                pPoint.Release();
            }
            pPoints.Release();
        }

        // The children are loaded and subscribed even when this node's own subscription failed.
        prepare();
        if (children.size() > 0) {
            for (int i=0; i<children.size(); i++)
                ((DebugApplicationNode)children.get(i)).addListener(pAppIte);
        }
    }
    
    private void disconnect()
    {
        if (dwCookie != 0) {
            checkHanlde();

            int[] ppUnk = new int[1];
            if (QueryInterface(COM.IIDIConnectionPointContainer, ppUnk) == COM.S_OK) {
                IConnectionPointContainer pPoints = new IConnectionPointContainer(ppUnk[0]);
                if (pPoints.FindConnectionPoint(IID_IDebugApplicationNodeEvents, ppUnk) == COM.S_OK) {
                    IConnectionPoint pPoint = new IConnectionPoint(ppUnk[0]);
                    pPoint.Unadvise(dwCookie);
                    pPoint.Release();
                }
                pPoints.Release();
            }
            if (listener != 0) {
                ActiveDBG.Release(listener);
                listener = 0;
            }
            // The cookie is cleared even if the connection point could not be reached, so the node
            // counts as unsubscribed afterwards.
            dwCookie = 0;
        }
    }
}
