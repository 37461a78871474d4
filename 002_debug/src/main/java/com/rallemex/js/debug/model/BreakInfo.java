/*
 * Pairs an Eclipse breakpoint with its debug code context and application node. dispose only
 * releases the context, while remove deletes it first; both clear the field, so repeat calls do
 * nothing.
 */
package com.rallemex.js.debug.model;

import com.rallemex.js.debug.ie.DebugApplicationNode;
import com.rallemex.js.debug.ie.DebugCodeContext;

import org.eclipse.debug.core.model.IBreakpoint;

public class BreakInfo
{
    public IBreakpoint breakpoint;
    public DebugCodeContext dcc;
    public DebugApplicationNode node;

    public BreakInfo()
    {
        super();
    }

    public void dispose()
    {
        if (dcc != null)
        {
            dcc.dispose();
            dcc = null;
        }
    }

    public void remove()
    {
        if (dcc != null)
        {
            dcc.delete();
            dcc.dispose();
            dcc = null;
        }
    }
}
