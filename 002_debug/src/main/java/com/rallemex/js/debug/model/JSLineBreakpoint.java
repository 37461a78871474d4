package com.rallemex.js.debug.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.LineBreakpoint;

public class JSLineBreakpoint extends LineBreakpoint implements
		IJSBreakpoint
{
    /**
     * Marker type created for every breakpoint of this class; it must match the marker declared
     * for the plug-in.
     */
    protected static final String JS_LINE_BREAKPOINT = "com.rallemex.js.debug.jsBreakpointMarker"; //$NON-NLS-1$
    protected static final String HIT_COUNT = "com.rallemex.js.debug.hitCount"; //$NON-NLS-1$

	/**
	 * Constructs an empty line breakpoint.
	 */
	public JSLineBreakpoint()
	{
		super();
	}

	/**
	 * Constructs a line breakpoint on the given resource at the given
	 * line number. The line number is 1-based (i.e. the first line of a
	 * file is line number 1).
	 * 
	 * @param resource file on which to set the breakpoint
	 * @param lineNumber 1-based line number of the breakpoint
	 * @throws DebugException if unable to create the breakpoint
	 */
	public JSLineBreakpoint(final IResource resource,
    Map attributes,
    final int lineNumber)
		throws DebugException
	{
		this(resource, attributes, lineNumber, true);
	}

	/**
	 * Constructs a line breakpoint on the given resource at the given
	 * line number. The line number is 1-based (i.e. the first line of a
	 * file is line number 1).
	 * 
	 * @param resource file on which to set the breakpoint
	 * @param lineNumber 1-based line number of the breakpoint
	 * @param add whether to add this breakpoint to the breakpoint manager
	 * @throws DebugException if unable to create the breakpoint
	 */
	public JSLineBreakpoint(final IResource resource,
    final Map attributes,
    final int lineNumber,
    final boolean add)
		throws DebugException
	{
		IWorkspaceRunnable runnable = new IWorkspaceRunnable() {
			public void run(IProgressMonitor monitor)
				throws CoreException
			{
				// create the marker
                setMarker(resource.createMarker(JS_LINE_BREAKPOINT));

                // initialize
				Map map = attributes;
				// The shared empty map is immutable, so a new map is used. Any other map passed in
				// is written into directly.
				if ((attributes == null) || (attributes == Collections.EMPTY_MAP))
					map = new HashMap();

				// These three keys override whatever the caller put in the map, so the breakpoint
				// always starts enabled at lineNumber.
				map.put(IBreakpoint.ID, getModelIdentifier());
				map.put(IBreakpoint.ENABLED, Boolean.TRUE);
				map.put(IMarker.LINE_NUMBER, new Integer(lineNumber));

				ensureMarker().setAttributes(map);

                // Registration runs only after the marker and its attributes are set, so the
                // manager receives a complete breakpoint.
                register(add);
			}
		};

		// Marker creation, attribute setup and registration run as one workspace operation under
		// the resource's marker rule.
		run(getMarkerRule(resource), runnable);
	}

	/**
	 * @see IBreakpoint#getModelIdentifier()
	 */
	public String getModelIdentifier()
	{
		return "com.rallemex.js.debug"; //$NON-NLS-1$
	}

	/**
	 * @see IJSBreakpoint#getHitCount()
	 */
	public int getHitCount()
		throws CoreException
	{
		IMarker marker = getMarker();
		// -1 means no marker or no hit count stored.
		if (marker != null)
			return marker.getAttribute(HIT_COUNT, -1);

		return -1;
	}

	/**
	 * @see IJSBreakpoint#setHitCount(int)
	 */
	public void setHitCount(int count)
		throws CoreException
	{
		IMarker marker = getMarker();
		// Skips the write when the value is unchanged, so no needless marker change is made.
		if ((marker != null) && (getHitCount() != count))
			marker.setAttribute(HIT_COUNT, new Integer(count));
	}

	/**
	 * Registers this breakpoint with the breakpoint manager if requested,
	 * otherwise marks it as not registered.
	 * 
	 * @exception CoreException if unable to register the breakpoint
	 */
	protected void register(boolean add)
		throws CoreException
	{
        DebugPlugin plugin = DebugPlugin.getDefault();
        // Without a running DebugPlugin, or when add is false, the breakpoint stays unregistered.
        if (plugin != null && add)
		    plugin.getBreakpointManager().addBreakpoint(this);
        else setRegistered(false);
	}
}
