/*
 * Wraps one thread of a RemoteDebugApplication. It reads state, description and stack frames
 * through the thread's vtable and resumes the thread through the application's static
 * ResumeFromBreakPoint. Reading the description and the frames is handed to JSDebugModel.run,
 * while getState and resume check the calling thread themselves through checkHanlde. The suspended
 * and error flags are set by callers and cleared on every resume.
 */
package com.rallemex.js.debug.ie;

import com.rallemex.internal.win32.Lib;
import com.rallemex.js.debug.model.JSDebugModel;

import org.eclipse.swt.internal.ole.win32.COM;

/**
 * Wraps IRemoteDebugApplicationThread. Step and resume requests go through the owning
 * application's ResumeFromBreakPoint.
 */
public class RemoteDebugApplicationThread extends Unknown
{
    /**
     * Compared against getState's result; getState returns 0 when the call fails, which matches
     * neither.
     */
    public static final int THREAD_STATE_RUNNING = 1;
    public static final int THREAD_STATE_SUSPENDED = 2;

    /**
     * BREAKRESUMEACTION values.
     */
    private static final int CONTINUE = 1;
    private static final int STEP_INTO = 2;
    private static final int STEP_OVER = 3;
    private static final int STEP_OUT = 4;

    /**
     * The owning application, whose pointer ResumeFromBreakPoint needs; this class never releases
     * it.
     */
    private RemoteDebugApplication app;
    /**
     * Set through suspended() and cleared by every resume.
     */
    private boolean suspended;
    /**
     * Set through setError and cleared by every resume.
     */
    private boolean error;
    /**
     * Null until GetDescription succeeds; after that it is kept, so later calls from any thread
     * return it without touching COM.
     */
    private String description;

    public RemoteDebugApplicationThread(int address, RemoteDebugApplication app)
    {
        super(address);
        this.app = app;
    }

    /**
     * The caller releases the returned pointer; 0 on failure.
     */
    public static int getApplication(int pThread)
    {
        // Static form for a raw pointer; on success the reference in ppApp[0] belongs to the
        // caller.
        int[] ppApp = new int[1];
        // IRemoteDebugApplicationThread::GetApplication
        if (COM.VtblCall(4, pThread, ppApp) == COM.S_OK)
            return ppApp[0];
        return 0;
    }

    public RemoteDebugApplication getApplication()
    {
        return app;
    }

    public int getState()
    {
        checkHanlde();
        int[] state = new int[1];
        // IRemoteDebugApplicationThread::GetState
        if (COM.VtblCall(8, getAddress(), state) == COM.S_OK)
            return state[0];
        return 0;
    }

    /**
     * Read once on the UI thread; label jobs call this from other threads.
     */
    public String getDescription()
    {
        if (description == null) {
            // A disposed thread or a failed call leaves description null, so the next call tries
            // again.
            JSDebugModel.run(new Runnable() {
                public void run() {
                    if (isDisposed())
                        return;
                    int[] desc = new int[1];
                    int[] state = new int[1];
                    // IRemoteDebugApplicationThread::GetDescription
                    if (Lib.VtblCall(6, getAddress(), desc, state) == COM.S_OK) {
                        description = ActiveDBG.toString(desc[0]);
                        ActiveDBG.toString(state[0]);
                    }
                }
            });
        }
        return description;
    }

    /**
     * Null when the frames cannot be enumerated.
     */
    public DebugStackFrame[] getStackFrames()
    {
        // A one-slot array lets the runnable hand out its result; it stays null if the thread is
        // disposed or EnumStackFrames fails.
        final DebugStackFrame[][] result = new DebugStackFrame[1][];
        JSDebugModel.run(new Runnable() {
            public void run() {
                if (isDisposed())
                    return;
                int[] ppEnum = new int[1];
                // IRemoteDebugApplicationThread::EnumStackFrames
                if (COM.VtblCall(5, getAddress(), ppEnum) != COM.S_OK)
                    return;
                java.util.List frames = new java.util.ArrayList();
                // DebugStackFrameDescriptor {pdsf, dwMin, dwLim, fFinal, punkFinal}
                int[] descriptor = new int[5];
                int[] fetched = new int[1];
                while (Lib.VtblCall(3, ppEnum[0], 1, descriptor, fetched) == COM.S_OK && fetched[0] == 1) {
                    // Slot 4 is released right away because only the frame pointer in slot 0 is
                    // kept.
                    if (descriptor[4] != 0)
                        ActiveDBG.Release(descriptor[4]);
                    // The frame pointer goes to the new DebugStackFrame without a further AddRef.
                    frames.add(new DebugStackFrame(descriptor[0], RemoteDebugApplicationThread.this));
                }
                // The enumerator is released after the loop, however the loop ended.
                ActiveDBG.Release(ppEnum[0]);
                result[0] = (DebugStackFrame[])frames.toArray(new DebugStackFrame[frames.size()]);
            }
        });
        return result[0];
    }

    private void resume(int bra)
    {
        checkHanlde();
        // Both flags are cleared right after the call, so the thread counts as running again.
        RemoteDebugApplication.ResumeFromBreakPoint(app.getAddress(), getAddress(), bra, 1);
        suspended = false;
        error = false;
    }

    /**
     * CONTINUE and the three step constants are passed straight to ResumeFromBreakPoint as the
     * resume action.
     */
    public void resume()
    {
        resume(CONTINUE);
    }

    public void stepInto()
    {
        resume(STEP_INTO);
    }

    public void stepOver()
    {
        resume(STEP_OVER);
    }

    public void stepOut()
    {
        resume(STEP_OUT);
    }

    public void suspended()
    {
        suspended = true;
    }

    public void setError(boolean error)
    {
        this.error = error;
    }
}
