/*
 * Adapts the objects this factory is registered for to a breakpoint toggle target, so the debug UI
 * can add and remove breakpoints through them.
 */
package com.rallemex.js.debug.ui.actions;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTarget;

public class JSBreakpointAdapterFactory implements IAdapterFactory {
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.runtime.IAdapterFactory#getAdapter(java.lang.Object,
     *      java.lang.Class)
     */
    public Object getAdapter(Object adaptableObject, Class adapterType) {
        // Each request for a toggle target gets a new adapter, and every other adapter type yields
        // null.
        if (IToggleBreakpointsTarget.class == adapterType)
        {
            return new ToggleBreakpointAdapter();
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.runtime.IAdapterFactory#getAdapterList()
     */
    public Class[] getAdapterList() {
        return new Class[] { IToggleBreakpointsTarget.class };
    }
}
