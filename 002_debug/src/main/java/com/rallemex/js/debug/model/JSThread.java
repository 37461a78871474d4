/*
 * Adapts a remote debug application thread to the Eclipse debug thread model. Two flags, running
 * and terminated, decide state, and the thread counts as suspended only when both are false.
 * Resume and step requests act only while suspended, and they run on the SWT display thread:
 * directly when the caller is already on it, otherwise through a Task passed to syncExec. Each
 * request marks the thread running, fires a resume event, drops cached frames and then calls the
 * remote thread. Stack frames are cached and rebuilt from the remote thread when setRunning has
 * flagged a change.
 */
package com.rallemex.js.debug.model;

import com.rallemex.js.debug.ie.DebugStackFrame;
import com.rallemex.js.debug.ie.RemoteDebugApplicationThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.swt.widgets.Display;

public class JSThread extends JSDebugElement implements IThread
{	
	/**
	 * Operation codes shared by step() and Task.run(): T_RESUME leads to doResume, and the three
	 * step codes lead to doStep.
	 */
	private static final int T_RESUME = 1;
	private static final int T_STEP_OVER = 2;
	private static final int T_STEP_INTO = 3;
	private static final int T_STEP_OUT = 4;
	
	private boolean fRunning;
	private boolean fTerminated;

	private List fStackFrames;
	/**
	 * Set by setRunning only when the running flag really changes, and cleared after a refetch, so
	 * frames are rebuilt at most once per state change.
	 */
	private boolean fRefreshChildren;
	
	private RemoteDebugApplicationThread fThread;
	
	public JSThread(IDebugTarget target, RemoteDebugApplicationThread thread)
	{
		super(target);
		fThread = thread;
		fStackFrames = new ArrayList();
		// Any remote state other than THREAD_STATE_RUNNING is treated as not running.
		setRunning(thread.getState() == RemoteDebugApplicationThread.THREAD_STATE_RUNNING);
	}

	public RemoteDebugApplicationThread getUnderlyingThread()
	{
		return fThread;
	}
	
	public boolean canStepInto()
	{
		return isSuspended();
	}
	
	public boolean canStepOver()
	{
		return isSuspended();
	}
	
	public boolean canStepReturn()
	{
		return isSuspended();
	}
	
	public boolean isStepping()
	{
		return false;
	}

	public void stepInto() throws DebugException
	{
		step(T_STEP_INTO);
	}
	
	public void stepOver() throws DebugException
	{
		step(T_STEP_OVER);
	}
	
	public void stepReturn() throws DebugException
	{
		step(T_STEP_OUT);
	}
	
	public boolean canResume()
	{
		return isSuspended();
	}
	
	public boolean canSuspend()
	{
		return false;
	}
	
	public boolean isSuspended()
	{
		return !fRunning && !fTerminated;
	}

	public void resume() throws DebugException
	{
		if (!isSuspended())
		{
			return;
		}
		
		// When the caller is not on the display thread, syncExec blocks it until the Task has run
		// there.
		Display display = Display.getDefault();
		if (display.getThread() == Thread.currentThread())
		{
			doResume();
		}
		else
		{
			Task task = new Task(T_RESUME);
			display.syncExec(task);
			if (task.getException() != null)
			{
				throw task.getException();
			}
		}
	}

	public void suspend() throws DebugException
	{
	}

	public IBreakpoint[] getBreakpoints()
	{
		return new IBreakpoint[0];
	}

	public String getName() throws DebugException
	{
		return fThread.getDescription();
	}

	public int getPriority() throws DebugException
	{
		return 0;
	}

	public IStackFrame[] getStackFrames() throws DebugException
	{
		synchronized (this)
		{
			// The returned array is a copy, so later changes to the cache do not affect it.
			List list = computeStackFrames();
			IStackFrame[] frames = new IStackFrame[list.size()];
			list.toArray(frames);
			return frames;
		}
	}

	/**
	 * Returns null when not suspended or when the remote thread gave no frames; index 0 is the
	 * first frame in the remote thread's order.
	 */
	public IStackFrame getTopStackFrame() throws DebugException
	{
		synchronized (this)
		{
			List list = computeStackFrames();
			if (list.isEmpty())
			{
				return null;
			}
			return (IStackFrame)list.get(0);
		}
	}

	public boolean hasStackFrames() throws DebugException
	{
		// Answers without fetching, so the frame list may still turn out empty.
		return isSuspended();
	}

	public boolean canTerminate()
	{
		return getDebugTarget().canTerminate();
	}


	public boolean isTerminated()
	{
		return fTerminated;
	}

	public void terminate() throws DebugException
	{
		getDebugTarget().terminate();
	}
	
	protected void setRunning(boolean running)
	{
		if (fRunning != running)
		{
			fRunning = running;
			fRefreshChildren = true;
		}
	}

	/**
	 * Marks the thread suspended and notifies listeners with BREAKPOINT detail; execBreakpoint is
	 * ignored and the result is always true.
	 */
	public boolean handleSuspendForBreakpoint(boolean execBreakpoint)
	{
		setRunning(false);
		fireEvent(new DebugEvent(this, DebugEvent.SUSPEND, DebugEvent.BREAKPOINT));
		return true;
	}
	
	protected void setTerminated(boolean b)
	{
		fTerminated = b;
	}

	protected void terminated()
	{
		// The terminated flag is set before the event fires, so listeners already see
		// isSuspended() as false.
		setTerminated(true);
		setRunning(false);
		fireTerminateEvent();
	}
	
	private void doResume()
	{
		setRunning(true);
		// The resume event fires before the remote call, so listeners see the thread as running
		// first.
		fireResumeEvent(DebugEvent.CLIENT_REQUEST);
		if (fStackFrames.size() > 0)
		{
			// A new list replaces the old one instead of clearing it, so a list earlier returned
			// by computeStackFrames keeps its frames.
			fStackFrames = new ArrayList();
		}
		fThread.resume();
	}
	
	private void step(int ops)
	{
		if (!isSuspended())
		{
			return;
		}
		
		Display display = Display.getDefault();
		if (display.getThread() == Thread.currentThread())
		{
			doStep(ops);
		}
		else
		{
			display.syncExec(new Task(ops));
		}
	}
	
	private void doStep(int ops)
	{
		setRunning(true);
		fireResumeEvent(DebugEvent.CLIENT_REQUEST);
		if (fStackFrames.size() > 0)
		{
			fStackFrames = new ArrayList();
		}

		// ops here is always a step code, because only the step methods and Task pass one in.
		switch (ops)
		{
			case T_STEP_OVER:
				fThread.stepOver();
				break;
			case T_STEP_INTO:
				fThread.stepInto();
				break;
			case T_STEP_OUT:
				fThread.stepOut();
				break;
		}
	}

	protected synchronized List computeStackFrames()
	{
		return computeStackFrames(fRefreshChildren);
	}

	/**
	 * Returns the shared immutable empty list unless suspended; otherwise returns the cache
	 * itself. Example: after a resume and then a breakpoint, fRefreshChildren is true, so the
	 * first call fetches N frames and clears the flag, and later calls reuse those N.
	 */
	protected synchronized List computeStackFrames(boolean refetch)
	{
		if (isSuspended())
		{
			if (isTerminated())
			{
				if (fStackFrames.size() > 0)
				{
					fStackFrames.clear();
				}
			}
			else
			{
				if (refetch)
				{
					if (fStackFrames.size() > 0)
					{
						fStackFrames.clear();
					}
					// A null array from the remote thread leaves the list empty but still clears
					// the refresh flag.
					DebugStackFrame[] frames = fThread.getStackFrames();
					if (frames != null)
					{
						for (int i = 0; i < frames.length; i++)
						{
							fStackFrames.add(new JSStackFrame(this, frames[i]));
						}								
					}
					fRefreshChildren = false;
				}
			}
			return fStackFrames;
		}
		return Collections.EMPTY_LIST;
	}
	
	/**
	 * Runnable handed to Display.syncExec that replays a resume or step on the display thread
	 * through the enclosing thread's methods.
	 */
	private class Task implements Runnable
	{
		private int task;
		private DebugException exception;
		
		public Task(int task)
		{
			this.task = task;
		}
		
		public void run()
		{
			switch (task)
			{
				case T_RESUME:
					doResume();
					break;
				case T_STEP_OVER:
				case T_STEP_INTO:
				case T_STEP_OUT:
					doStep(task);
					break;
			}
		}
		
		public DebugException getException()
		{
			return exception;
		}
	}
}
