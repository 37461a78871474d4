/*
 * Base for the JavaScript debug model's elements: it reports the plugin identifier as its model id
 * and forwards every disconnect query and request to its debug target. getAdapter answers with the
 * element itself for IDebugElement, and with the debug target for IStepFilters, IDebugTarget and
 * ITerminate, deferring all other types to DebugElement. The four interface classes are looked up
 * by name on first use and cached in static fields.
 */
package com.rallemex.js.debug.model;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IDisconnect;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IVariable;

@SuppressWarnings("unchecked")
public abstract class JSDebugElement extends DebugElement implements IDisconnect
{

    protected static final IVariable[] NO_VARS = new IVariable[0];
    protected static final IRegisterGroup[] NO_GROUPS = new IRegisterGroup[0];
    /**
     * Lazily filled caches for getAdapter; a null field means the class is not loaded yet, and the
     * fields are written without synchronization.
     */
    static Class debugElementClass;
    static Class stepFiltersClass;
    static Class debugTargetClass;
    static Class terminateClass;

    public JSDebugElement(IDebugTarget target)
    {
        super(target);
    }

    public String getModelIdentifier()
    {
        return JSDebugModel.getPluginIdentifier();
    }

    public boolean canDisconnect()
    {
        return getDebugTarget().canDisconnect();
    }

    public void disconnect() throws DebugException
    {
        getDebugTarget().disconnect();
    }

    public boolean isDisconnected()
    {
        return getDebugTarget().isDisconnected();
    }

    @SuppressWarnings("deprecation")
    public Object getAdapter(Class adapter)
    {
        // Adapter types are matched by Class identity, so a subinterface of one of these types
        // falls through to the superclass.
        if (adapter == (debugElementClass != null ? debugElementClass : (debugElementClass = loadClass("org.eclipse.debug.core.model.IDebugElement"))))
        {
            return this;
        }
        if (adapter == (stepFiltersClass != null ? stepFiltersClass : (stepFiltersClass = loadClass("org.eclipse.debug.core.model.IStepFilters"))))
        {
            return getDebugTarget();
        }
        if (adapter == (debugTargetClass != null ? debugTargetClass : (debugTargetClass = loadClass("org.eclipse.debug.core.model.IDebugTarget"))))
        {
            return getDebugTarget();
        }
        if (adapter == (terminateClass != null ? terminateClass : (terminateClass = loadClass("org.eclipse.debug.core.model.ITerminate"))))
        {
            return getDebugTarget();
        }
        return super.getAdapter(adapter);
    }

    @SuppressWarnings("javadoc")
    static Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            // An absent class is rethrown as an Error, so callers need not handle a checked
            // exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
