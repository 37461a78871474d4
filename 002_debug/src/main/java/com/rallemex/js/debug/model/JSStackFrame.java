package com.rallemex.js.debug.model;

import com.rallemex.js.debug.ie.DebugStackFrame;

import java.util.List;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;

public class JSStackFrame extends JSDebugElement implements IStackFrame
{
	/**
	 * The thread in which this stack frame exists
	 */
	private JSThread fThread;

	// The variables are lazily initialized
    private IVariable[] fVariables = null;

    private DebugStackFrame fStackFrame;

    /**
	 * Creates a stack frame in the given thread for the given
	 * underlying stack frame.
	 * 
	 * @param thread the thread
	 */
	public JSStackFrame(JSThread thread, DebugStackFrame stackFrame) {
		super(thread.getDebugTarget());
		fThread = thread;
        fStackFrame = stackFrame;
	}

    public DebugStackFrame getUnderlyingStackFrame()
    {
        return fStackFrame;
    }

	/**
	 * @see ITerminate#canTerminate()
	 */
	public boolean canTerminate() {
		return getThread().canTerminate() || getDebugTarget().canTerminate();
	}
	
	/**
	 * @see ITerminate#isTerminated()
	 */
	public boolean isTerminated() {
		return getThread().isTerminated();
	}

	/**
	 * @see ITerminate#terminate()
	 */
	public void terminate() throws DebugException {
		// When the thread cannot terminate, the whole debug target is terminated instead.
		if (getThread().canTerminate())
			getThread().terminate();
		else getDebugTarget().terminate();
	}

    /**
     * @see IStackFrame#getCharEnd()
     */
    @Override
	public int getCharEnd() throws DebugException {
		preparePosition();

        // -1 means the position is unknown, and the end is then -1 as well. Example: offset 120,
        // length 15 gives end 135.
        int start = fStackFrame.getOffset();
        if (start != -1)
		    return start + fStackFrame.getLength();
		else return -1;
	}

    /**
     * @see IStackFrame#getCharStart()
     */
    @Override
	public int getCharStart() throws DebugException {
		preparePosition();

        return fStackFrame.getOffset();
	}

    /**
     * @see IStackFrame#getLineNumber()
     */
    @Override
	public int getLineNumber() throws DebugException {
		preparePosition();

        return fStackFrame.getLineNumber();
	}

	/**
	 * Called before every position query, so a subclass can fill in offset and line first.
	 */
	protected void preparePosition()
	{
		// does nothing by default
	}

	/**
	 * @see IStackFrame#getName()
	 */
	public String getName() throws DebugException {
        String name = fStackFrame.getName();
        // A null name is shown as an empty string.
        return (name == null) ? "" : name; //$NON-NLS-1$
  }

	/**
	 * @see IStackFrame#hasRegisterGroups()
	 */
	public boolean hasRegisterGroups() throws DebugException {
		return false;
	}
	
	/**
	 * @see IStackFrame#getRegisterGroups()
	 */
	public IRegisterGroup[] getRegisterGroups() throws DebugException {
		return NO_GROUPS;
	}

	/**
	 * @see IStackFrame#getThread()
	 */
	public IThread getThread() {
		return fThread;
	}

	/**
	 * @see IStackFrame#hasVariables()
	 */
	public boolean hasVariables() throws DebugException {
		// This triggers the variable retrieval and caching in getVariables.
		return getVariables().length > 0;
	}

	/**
	 * @see IStackFrame#getVariables()
	 */
	public IVariable[] getVariables() throws DebugException {
		// The result is cached after the first call, including NO_VARS. A frame already disposed
		// at that point never retries.
		if (fVariables == null)
		{
            if (!fStackFrame.isDisposed())
                fVariables = JSVariable.retrieveValues(getDebugTarget(), fStackFrame);
            // A null result from retrieveValues is also replaced by the empty array.
            if (fVariables == null)
                fVariables = NO_VARS;
		}
		return fVariables;
	}
	
	/**
	 * @see ISuspendResume#canResume()
	 */
	public boolean canResume() {
		return getThread().canResume();
	}

	/**
	 * @see ISuspendResume#canSuspend()
	 */
	public boolean canSuspend() {
		return getThread().canSuspend();
	}
	
	/**
	 * @see ISuspendResume#isSuspended()
	 */
	public boolean isSuspended() {
		return getThread().isSuspended();
	}

	/**
	 * @see ISuspendResume#resume()
	 */
	public void resume() throws DebugException {
		getThread().resume();
	}
	
	/**
	 * @see ISuspendResume#suspend()
	 */
	public void suspend() throws DebugException {
		getThread().suspend();
	}
	
	/**
	 * @see IStep#canStepInto()
	 */
	public boolean canStepInto() {
		return getThread().canStepInto();
	}

	/**
	 * @see IStep#canStepOver()
	 */
	public boolean canStepOver() {
		return getThread().canStepOver();
	}
	
	/**
	 * @see IStep#canStepReturn()
	 */
	public boolean canStepReturn() {
		if (getThread().canStepReturn()) {
			List sf = ((JSThread)getThread()).computeStackFrames();
			if (sf == null || sf.isEmpty()) {
				return false;
			}
			// Step return is refused for the last frame in the computed list and when the list is
			// null or empty.
			return !equals(sf.get(sf.size() - 1));
		}
		return false;
	}
	
	/**
	 * @see IStep#isStepping()
	 */
	public boolean isStepping() {
		return getThread().isStepping();
	}

    /**
     * @see IStep#stepInto()
     */
    @Override
	public void stepInto() throws DebugException {
		// Each step method returns silently when the step is not allowed.
		if (!canStepInto())
			return;
		getThread().stepInto();
	}
    
    /**
     * Returns whether this frame is the top stack frame on its thread.
     * 
     * @return whether this frame is the top stack frame
     * @exception DebugException if the top stack frame cannot be retrieved
     */
    protected boolean isTopStackFrame() throws DebugException {
		IStackFrame topFrame = getThread().getTopStackFrame();
		if (topFrame != null && topFrame.equals(this)) {
		    return true;
		}
	    return false;
	}
	
	/**
	 * @see IStep#stepOver()
	 */
	public void stepOver() throws DebugException {
		if (!canStepOver())
			return;
		getThread().stepOver();
	}

	/**
	 * @see IStep#stepReturn()
	 */
	public void stepReturn() throws DebugException {
		if (!canStepReturn())
			return;
		getThread().stepReturn();
	}
}
