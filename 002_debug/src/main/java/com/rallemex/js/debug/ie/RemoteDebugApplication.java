/*
 * Wraps one application pointer and lazily caches what it hands out: its name, its root node and
 * one wrapper per thread pointer, matched by address. getThreads enumerates the threads and either
 * reuses a cached wrapper, releasing the duplicate reference from the enumeration, or keeps the
 * enumerated reference in a new wrapper. findThread checks the cache first, then enumerates again,
 * and only then wraps the borrowed pointer with an extra AddRef. Thread creation and destruction
 * are reported through MachineDebugManager. dispose releases the root and every cached thread
 * before the application's own reference.
 */
package com.rallemex.js.debug.ie;

import com.rallemex.internal.win32.Lib;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.internal.ole.win32.COM;

/**
 * Wraps IRemoteDebugApplication. The root node and the thread wrappers are cached, so the same
 * objects come back on each call.
 */
public class RemoteDebugApplication extends Unknown
{
    /**
     * Created by the first getRootNode call and kept until dispose; null while the call fails.
     */
    private DebugApplicationNode root;
    /**
     * Wrappers for the application's threads, found by address through cached; each one owns a
     * reference.
     */
    private List threads = new ArrayList();
    /**
     * Stays null, and GetName is asked again on the next call, until a call succeeds.
     */
    private String name;

    public RemoteDebugApplication(int pApp)
    {
        super(pApp);
    }

    /**
     * Static so a thread can resume with raw pointers alone; bra and era are passed through
     * unchanged.
     */
    public static int ResumeFromBreakPoint(int pApp, int pThread, int bra, int era)
    {
        // IRemoteDebugApplication::ResumeFromBreakPoint
        return COM.VtblCall(3, pApp, pThread, bra, era);
    }

    /**
     * Returns 0 when the server process cannot be told.
     */
    public int getProcessId()
    {
        checkHanlde();
        int[] pid = new int[1];
        if (Lib.CoGetServerPID(getAddress(), pid) == COM.S_OK)
            return pid[0];
        return 0;
    }

    public String getName()
    {
        if (name == null) {
            checkHanlde();
            int[] pbstrName = new int[1];
            // IRemoteDebugApplication::GetName
            if (COM.VtblCall(11, getAddress(), pbstrName) == COM.S_OK)
                name = ActiveDBG.toString(pbstrName[0]);
        }
        return name;
    }

    public DebugApplicationNode getRootNode()
    {
        // After dispose, root is null and the isDisposed test makes this return null instead of
        // raising the error that checkHanlde would raise.
        if (root == null && !isDisposed()) {
            checkHanlde();
            int[] ppNode = new int[1];
            // IRemoteDebugApplication::GetRootNode
            if (COM.VtblCall(12, getAddress(), ppNode) == COM.S_OK) {
                root = new DebugApplicationNode(ppNode[0]);
                // The parent is set before the node is returned to any caller.
                root.setParent(this);
            }
        }
        return root;
    }

    public DebugApplicationNode findDocument(int pDocument)
    {
        DebugApplicationNode node = getRootNode();
        // Returns null when the root node cannot be fetched.
        return node == null ? null : node.findDocument(pDocument);
    }

    private RemoteDebugApplicationThread cached(int pThread)
    {
        for (int i = 0; i < threads.size(); i++) {
            RemoteDebugApplicationThread thread = (RemoteDebugApplicationThread)threads.get(i);
            if (thread.getAddress() == pThread)
                return thread;
        }
        return null;
    }

    /**
     * Enumerates the threads; known ones keep their wrappers and the extra references are
     * released.
     */
    public RemoteDebugApplicationThread[] getThreads()
    {
        checkHanlde();
        // IRemoteDebugApplication::EnumThreads
        int[] ppThreads = ActiveDBG.list(10, getAddress());
        // A null list from ActiveDBG.list gives an empty array, not null.
        RemoteDebugApplicationThread[] result = new RemoteDebugApplicationThread[ppThreads == null ? 0 : ppThreads.length];
        for (int i = 0; i < result.length; i++) {
            // Example: if the enumeration returns pointers A and B and only A is cached, A's extra
            // reference is released and its old wrapper is returned, while B's reference goes into
            // a new wrapper.
            result[i] = cached(ppThreads[i]);
            if (result[i] == null) {
                result[i] = new RemoteDebugApplicationThread(ppThreads[i], this);
                threads.add(result[i]);
            } else {
                ActiveDBG.Release(ppThreads[i]);
            }
        }
        return result;
    }

    /**
     * pThread is borrowed from a callback, so a new wrapper takes its own reference.
     */
    public RemoteDebugApplicationThread findThread(int pThread)
    {
        RemoteDebugApplicationThread thread = cached(pThread);
        if (thread == null) {
            // Enumerating again may add the thread with a reference of its own, which is used
            // before falling back to borrowing.
            getThreads();
            thread = cached(pThread);
        }
        if (thread == null) {
            // Reached only when the enumeration did not report the thread; the AddRef balances the
            // release that the wrapper's dispose will do.
            ActiveDBG.AddRef(pThread);
            thread = new RemoteDebugApplicationThread(pThread, this);
            threads.add(thread);
        }
        return thread;
    }

    void threadCreated(int pThread)
    {
        // findThread has already put the wrapper in the cache before listeners hear ADDED.
        MachineDebugManager.getDefault().fireEvent(IDebugListener.ADDED, findThread(pThread), this);
    }

    void threadDestroyed(int pThread)
    {
        // Only cached threads are reported; an unknown pointer is ignored.
        RemoteDebugApplicationThread thread = cached(pThread);
        if (thread != null) {
            threads.remove(thread);
            // Listeners get the wrapper before dispose zeroes its address, so they can still match
            // it by pointer.
            MachineDebugManager.getDefault().fireEvent(IDebugListener.REMOVED, thread, this);
            thread.dispose();
        }
    }

    /**
     * Children are released first, then the application's own reference through Unknown.dispose.
     */
    public void dispose()
    {
        if (root != null) {
            root.dispose();
            root = null;
        }
        for (int i = 0; i < threads.size(); i++)
            ((RemoteDebugApplicationThread)threads.get(i)).dispose();
        threads.clear();
        super.dispose();
    }
}
