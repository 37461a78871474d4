/*
 * Connects the Eclipse debug model to one remote debug application. It builds a JSThread for each
 * of the application's threads, indexes document nodes whose URLs map to local files, and installs
 * matching line breakpoints as enabled or disabled code contexts. It listens to
 * MachineDebugManager for node, thread and application events, and to the breakpoint manager,
 * whose changes are replayed through JSDebugModel.run. fLocals and fBreaks let removal, disconnect
 * and termination find what was indexed and installed. terminated ends the threads, releases the
 * records and removes the listeners, and it runs at most once.
 */
package com.rallemex.js.debug.model;

import com.rallemex.js.debug.JSDPlugin;
import com.rallemex.js.debug.ie.ApplicationQueue;
import com.rallemex.js.debug.ie.DebugApplicationNode;
import com.rallemex.js.debug.ie.DebugCodeContext;
import com.rallemex.js.debug.ie.DebugDocument;
import com.rallemex.js.debug.ie.DebugDocumentContext;
import com.rallemex.js.debug.ie.IDebugListener;
import com.rallemex.js.debug.ie.MachineDebugManager;
import com.rallemex.js.debug.ie.RemoteDebugApplication;
import com.rallemex.js.debug.ie.RemoteDebugApplicationThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.IBreakpointManagerListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.ILineBreakpoint;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStepFilters;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.swt.widgets.Display;

/**
 * Debug target for one browser application. Remote documents are matched to local files through
 * the path mapper, and breakpoints on those files are installed as code-context breakpoints.
 * Everything that touches COM runs on the UI thread.
 */
public class JSDebugTarget extends JSDebugElement implements IDebugTarget, IStepFilters, IDebugListener, IBreakpointManagerListener
{
    /**
     * Timer delay in milliseconds for Display.timerExec, also given to the queue as the quiet
     * period.
     */
    private static final int TICK = 200;

    private ILaunch fLaunch;
    private JSProcess fProcess;
    private ScriptDebugger fDebugger;
    private RemoteDebugApplication fApp;
    private PathMapper fMapper;
    private String fName;
    private List fThreads = new ArrayList();
    /**
     * BreakInfo records, each tying one breakpoint to one node and the code context set on it; a
     * file loaded by two nodes gets two records for the same breakpoint.
     */
    private List fBreaks = new ArrayList();
    /**
     * Maps a node to its LocalInfo; only nodes whose URL maps to a local file become keys.
     */
    private Map fLocals = new HashMap();
    private ApplicationQueue fQueue = new ApplicationQueue();
    /**
     * True while a timer is pending, so a burst of content events schedules just one timer.
     */
    private boolean fTicking;
    private boolean fTerminated;
    private boolean fDisconnected;

    public JSDebugTarget(ILaunch launch, JSProcess process, ScriptDebugger debugger)
    {
        super(null);
        fLaunch = launch;
        fProcess = process;
        fDebugger = debugger;
        fApp = debugger.getApplication();
        // The process needs getLaunch and the debugger needs getProcess, so both come after the
        // fields are set.
        process.setTarget(this);
        debugger.setDebugTarget(this);
        MachineDebugManager.getDefault().addDebugListener(this);
        // Without DebugPlugin no breakpoint listeners are registered, and addNode installs
        // nothing.
        if (DebugPlugin.getDefault() != null)
        {
            IBreakpointManager manager = DebugPlugin.getDefault().getBreakpointManager();
            manager.addBreakpointListener(this);
            manager.addBreakpointManagerListener(this);
            // Breakpoints are ignored from the start when the manager's global switch is off.
            debugger.setIgnoreBreakpoints(!manager.isEnabled());
        }
        fName = fApp.getName();
        // Threads are created while they still run, so their first suspend fetches frames.
        RemoteDebugApplicationThread[] threads = fApp.getThreads();
        for (int i = 0; i < threads.length; i++)
        {
            fThreads.add(new JSThread(this, threads[i]));
        }
        // Indexing starts with the root's children because the root itself has no URL.
        DebugApplicationNode root = fApp.getRootNode();
        if (root != null)
        {
            index(root.getChildren());
        }
        // The creation event fires only after the threads and the first breakpoints exist.
        fireCreationEvent();
    }

    public PathMapper getPathMapper()
    {
        // Built from the launch configuration on first use and kept.
        if (fMapper == null)
        {
            fMapper = JSDebugModel.createPathMapper(fLaunch.getLaunchConfiguration());
        }
        return fMapper;
    }

    private void index(DebugApplicationNode[] nodes)
    {
        // Depth first, each parent before its children, so every reachable node is offered to
        // addNode.
        for (int i = 0; i < nodes.length; i++)
        {
            addNode(nodes[i]);
            index(nodes[i].getChildren());
        }
    }

    /**
     * A node whose URL maps to no local file is not indexed; the root has no URL.
     */
    private void addNode(DebugApplicationNode node)
    {
        // For a known node the lookup is skipped but breakpoints are offered again; the duplicate
        // check in install makes repeated re-indexing harmless.
        LocalInfo info = (LocalInfo) fLocals.get(node);
        if (info == null)
        {
            String url = node.getURL();
            if (url == null)
            {
                return;
            }
            info = JSDebugModel.getLocal(url, getPathMapper());
            if (info == null)
            {
                return;
            }
            info.addNode(node);
            fLocals.put(node, info);
        }
        // Every breakpoint of this model is offered; install filters out non-line breakpoints and
        // other files.
        if (DebugPlugin.getDefault() != null)
        {
            IBreakpoint[] breakpoints = DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(getModelIdentifier());
            for (int i = 0; i < breakpoints.length; i++)
            {
                install(breakpoints[i], node, info);
            }
        }
    }

    private void install(IBreakpoint breakpoint, DebugApplicationNode node, LocalInfo info)
    {
        try
        {
            // Only line breakpoints on a file that belongs to this node's LocalInfo go further.
            if (!(breakpoint instanceof ILineBreakpoint) || !info.contains(JSDebugModel.getLocalFile(breakpoint)))
            {
                return;
            }
            // One record per breakpoint and node pair, so a repeated call does nothing.
            for (int i = 0; i < fBreaks.size(); i++)
            {
                BreakInfo b = (BreakInfo) fBreaks.get(i);
                if (b.breakpoint == breakpoint && b.node == node)
                {
                    return;
                }
            }
            DebugDocument doc = node.getDocument();
            if (doc == null)
            {
                return;
            }
            // Marker lines are 1-based, document lines 0-based.
            int pos = doc.getPositionOfLine(((ILineBreakpoint) breakpoint).getLineNumber() - 1);
            if (pos == -1)
            {
                return;
            }
            // Asks for the context of one character at the line start; it is disposed once its
            // first code context has been taken.
            DebugDocumentContext context = doc.getContextOfPosition(pos, 1);
            if (context == null)
            {
                return;
            }
            DebugCodeContext dcc = context.getFirstContext();
            context.dispose();
            if (dcc != null)
            {
                // Enablement follows the marker; a disabled breakpoint still gets a record so
                // later changes and removal can find it.
                dcc.setEnable(breakpoint.isEnabled());
                BreakInfo b = new BreakInfo();
                b.breakpoint = breakpoint;
                b.dcc = dcc;
                b.node = node;
                fBreaks.add(b);
            }
        }
        catch (CoreException e)
        {
            // A failed marker read is logged, and the breakpoint is skipped on this node.
            JSDPlugin.log(e.getStatus());
        }
    }

    public JSThread findThread(RemoteDebugApplicationThread thread)
    {
        for (int i = 0; i < fThreads.size(); i++)
        {
            JSThread t = (JSThread) fThreads.get(i);
            // Matched by pointer value, not by wrapper identity.
            if (t.getUnderlyingThread().getAddress() == thread.getAddress())
            {
                return t;
            }
        }
        // An unknown thread of this application gets a new JSThread marked running, and a CONTENT
        // event tells views the list grew; a thread of any other application gives null.
        if (thread.getApplication() == fApp)
        {
            JSThread t = new JSThread(this, thread);
            t.setRunning(true);
            fThreads.add(t);
            fireChangeEvent(DebugEvent.CONTENT);
            return t;
        }
        return null;
    }

    public void handle(int kind, Object src, Object data)
    {
        // Once terminated, every event is dropped.
        if (fTerminated)
        {
            return;
        }
        if (src instanceof DebugApplicationNode)
        {
            DebugApplicationNode node = (DebugApplicationNode) src;
            // Events from nodes of other applications are ignored.
            if (node.getApplication() != fApp)
            {
                return;
            }
            if (kind == ADDED)
            {
                addNode(node);
            }
            else if (kind == REMOVED)
            {
                // Records on the removed node are released and dropped, then the node leaves the
                // index and its LocalInfo.
                for (Iterator it = fBreaks.iterator(); it.hasNext();)
                {
                    BreakInfo b = (BreakInfo) it.next();
                    if (b.node == node)
                    {
                        b.dispose();
                        it.remove();
                    }
                }
                LocalInfo info = (LocalInfo) fLocals.remove(node);
                if (info != null)
                {
                    info.remove(node);
                }
            }
            else if (kind == CONTENT)
            {
                // Content changes are queued, and tick handles them after the page has been quiet.
                fQueue.add(fApp);
                tick();
            }
        }
        else if (src == fApp && kind == REMOVED)
        {
            terminated();
        }
        else if (src instanceof RemoteDebugApplicationThread && data == fApp)
        {
            if (kind == ADDED)
            {
                // ADDED creates and announces a JSThread if the thread is new.
                findThread((RemoteDebugApplicationThread) src);
            }
            else if (kind == REMOVED)
            {
                // findThread can create a wrapper here for a thread never seen before, which is
                // then terminated at once.
                JSThread t = findThread((RemoteDebugApplicationThread) src);
                if (t != null)
                {
                    fThreads.remove(t);
                    t.terminated();
                }
            }
        }
    }

    /**
     * Text keeps arriving while a page loads; once an application has been quiet for the
     * queue's delay, its documents are indexed again.
     */
    private void tick()
    {
        if (fTicking)
        {
            return;
        }
        fTicking = true;
        // Display.getCurrent is only non-null on the UI thread, so tick must be called there; the
        // timer runnable runs there too.
        Display.getCurrent().timerExec(TICK, new Runnable() {
            public void run()
            {
                // Cleared first so that a tick call later in this run can schedule the next timer.
                fTicking = false;
                if (fTerminated)
                {
                    return;
                }
                // A null array or a null slot ends the loop, and only this target's own
                // application is re-indexed.
                RemoteDebugApplication[] apps = fQueue.getApplications(TICK);
                for (int i = 0; apps != null && i < apps.length && apps[i] != null; i++)
                {
                    DebugApplicationNode root = apps[i] == fApp ? fApp.getRootNode() : null;
                    if (root != null)
                    {
                        index(root.getChildren());
                    }
                }
                // Reschedules while applications are still waiting, such as a page still receiving
                // text.
                if (!fQueue.isEmpty())
                {
                    tick();
                }
            }
        });
    }

    /**
     * The application is gone: threads end, breakpoint records are released without deleting.
     */
    public void terminated()
    {
        if (fTerminated)
        {
            return;
        }
        fTerminated = true;
        for (int i = 0; i < fThreads.size(); i++)
        {
            ((JSThread) fThreads.get(i)).terminated();
        }
        for (int i = 0; i < fBreaks.size(); i++)
        {
            ((BreakInfo) fBreaks.get(i)).dispose();
        }
        // Cleared after release so later code cannot reach released contexts.
        fBreaks.clear();
        MachineDebugManager manager = MachineDebugManager.getDefault();
        if (manager != null)
        {
            manager.removeDebugListener(this);
        }
        if (DebugPlugin.getDefault() != null)
        {
            DebugPlugin.getDefault().getBreakpointManager().removeBreakpointListener(this);
            DebugPlugin.getDefault().getBreakpointManager().removeBreakpointManagerListener(this);
        }
        fireTerminateEvent();
    }

    public boolean isDisconnected()
    {
        return fDisconnected;
    }

    /**
     * Deletes the installed breakpoints and detaches; the browser keeps running.
     */
    public void doDisconnect() throws DebugException
    {
        // Uses remove where terminated uses dispose, so disconnecting takes the breakpoints out of
        // the running application rather than just dropping the records.
        fDisconnected = true;
        for (int i = 0; i < fBreaks.size(); i++)
        {
            ((BreakInfo) fBreaks.get(i)).remove();
        }
        fBreaks.clear();
        fDebugger.disconnect();
    }

    public boolean canDisconnect()
    {
        return !fTerminated && !fDisconnected;
    }

    public void disconnect() throws DebugException
    {
        final DebugException[] error = new DebugException[1];
        // A DebugException from doDisconnect is caught so that terminated still runs, and it is
        // rethrown once run returns.
        JSDebugModel.run(new Runnable() {
            public void run()
            {
                try
                {
                    doDisconnect();
                }
                catch (DebugException e)
                {
                    error[0] = e;
                }
                terminated();
            }
        });
        if (error[0] != null)
        {
            throw error[0];
        }
    }

    public IProcess getProcess()
    {
        return fProcess;
    }

    public ILaunch getLaunch()
    {
        return fLaunch;
    }

    public IDebugTarget getDebugTarget()
    {
        return this;
    }

    public boolean canTerminate()
    {
        // Also false once the process can no longer be ended.
        return !fTerminated && fProcess.canTerminate();
    }

    public boolean isTerminated()
    {
        return fTerminated;
    }

    /**
     * Ends the browser process; its close and exit then end this target.
     */
    public void terminate() throws DebugException
    {
        final DebugException[] error = new DebugException[1];
        JSDebugModel.run(new Runnable() {
            public void run()
            {
                try
                {
                    fProcess.terminate();
                }
                catch (DebugException e)
                {
                    error[0] = e;
                }
            }
        });
        if (error[0] != null)
        {
            throw error[0];
        }
    }

    public IThread[] getThreads() throws DebugException
    {
        // Returns a copy, so later changes to the list do not affect it.
        return (IThread[]) fThreads.toArray(new IThread[fThreads.size()]);
    }

    public boolean hasThreads() throws DebugException
    {
        // A terminated target reports no threads even if the list still holds some.
        return !fTerminated && fThreads.size() > 0;
    }

    public String getName() throws DebugException
    {
        // A failed GetName leaves fName null, which shows as an empty name.
        return fName == null ? "" : fName;
    }

    public boolean supportsBreakpoint(IBreakpoint breakpoint)
    {
        return getModelIdentifier().equals(breakpoint.getModelIdentifier());
    }

    public boolean canResume()
    {
        // Resume is offered while any thread is suspended.
        return isSuspended();
    }

    public void resume() throws DebugException
    {
        // Resumes each thread in turn; a DebugException from one thread stops the rest.
        for (int i = 0; i < fThreads.size(); i++)
        {
            ((JSThread) fThreads.get(i)).resume();
        }
    }

    public boolean canSuspend()
    {
        // Suspending the whole target is not offered, so suspend does nothing.
        return false;
    }

    public void suspend() throws DebugException
    {
    }

    public boolean isSuspended()
    {
        for (int i = 0; i < fThreads.size(); i++)
        {
            if (((JSThread) fThreads.get(i)).isSuspended())
            {
                return true;
            }
        }
        return false;
    }

    public void breakpointAdded(final IBreakpoint breakpoint)
    {
        // Breakpoints of other models are filtered out before anything is posted.
        if (!supportsBreakpoint(breakpoint))
        {
            return;
        }
        JSDebugModel.run(new Runnable() {
            public void run()
            {
                Iterator it = fLocals.entrySet().iterator();
                // fTerminated is checked at each step, so installing stops if the target ends in
                // between.
                while (!fTerminated && it.hasNext())
                {
                    Map.Entry entry = (Map.Entry) it.next();
                    install(breakpoint, (DebugApplicationNode) entry.getKey(), (LocalInfo) entry.getValue());
                }
            }
        });
    }

    public void breakpointRemoved(final IBreakpoint breakpoint, IMarkerDelta delta)
    {
        JSDebugModel.run(new Runnable() {
            public void run()
            {
                for (Iterator it = fBreaks.iterator(); it.hasNext();)
                {
                    BreakInfo b = (BreakInfo) it.next();
                    if (b.breakpoint == breakpoint)
                    {
                        b.remove();
                        it.remove();
                    }
                }
            }
        });
    }

    /**
     * The line or the enablement may have changed, so the breakpoint is installed afresh.
     */
    public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta)
    {
        if (supportsBreakpoint(breakpoint))
        {
            breakpointRemoved(breakpoint, delta);
            breakpointAdded(breakpoint);
        }
    }

    public void breakpointManagerEnablementChanged(boolean enabled)
    {
        // The global switch goes to the debugger; installed records are left as they are.
        fDebugger.setIgnoreBreakpoints(!enabled);
    }

    public boolean supportsStepFilters()
    {
        return false;
    }

    public boolean isStepFiltersEnabled()
    {
        return false;
    }

    public void setStepFiltersEnabled(boolean enabled)
    {
    }

    public boolean supportsStorageRetrieval()
    {
        return false;
    }

    public IMemoryBlock getMemoryBlock(long startAddress, long length) throws DebugException
    {
        notSupported("Memory blocks are not supported", null);
        return null;
    }
}
