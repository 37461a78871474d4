/*
 * A line breakpoint that also carries a hit count, whose accessors may fail with CoreException.
 */
package com.rallemex.js.debug.model;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.ILineBreakpoint;

public interface IJSBreakpoint  extends ILineBreakpoint
{
    public int getHitCount() throws CoreException;

    public void setHitCount(int hitCount) throws CoreException;
}
