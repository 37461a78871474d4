/*
 * Shows one debug property as both an Eclipse variable and its value, so getValue returns the
 * object itself and values cannot be changed. Child members are fetched lazily through
 * RetrieveValueTask and wrapped by createValues, and the result is cached per variable. Static
 * helpers build the top-level variables of a stack frame the same way.
 */
package com.rallemex.js.debug.model;

import com.rallemex.js.debug.ie.DebugProperty;
import com.rallemex.js.debug.ie.DebugStackFrame;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;

public class JSVariable extends JSDebugElement implements IVariable, IValue
{
	private IVariable[] fVariables;	
	private DebugProperty fProperty;
		
	public static JSVariable[] retrieveValues(IDebugTarget target, DebugStackFrame frame)
	{
		RetrieveValueTask task = new RetrieveValueTask(frame);
		return createValues(target, task.retrieveValues());
	}

	public static JSVariable[] retrieveValues(IDebugTarget target, DebugProperty property)
	{
		RetrieveValueTask task = new RetrieveValueTask(property);
		return createValues(target, task.retrieveValues());
	}

	/**
	 * Returns null, not an empty array, for null or empty input, so callers must check for it.
	 */
	private static JSVariable[] createValues(IDebugTarget target, DebugProperty[] properties)
	{
		if (properties != null && properties.length > 0)
		{
			JSVariable[] vars = new JSVariable[properties.length];
			for (int i = 0; i < properties.length; i++)
			{
				vars[i] = new JSVariable(target, properties[i]);
			}
			return vars;
		}
		return null;
	}

	public JSVariable(IDebugTarget target, DebugProperty property)
	{
		super(target);
		fProperty = property;
	}
	
	public String getName() throws DebugException
	{		
		return fProperty.getName();
	}
	
	public String getReferenceTypeName() throws DebugException
	{
		return fProperty.getType();
	}
	
	public IValue getValue() throws DebugException
	{
		return this;
	}
	
	public boolean hasValueChanged() throws DebugException
	{
		return false;
	}
	
	public void setValue(IValue value) throws DebugException
	{
	}
	
	public void setValue(String expression) throws DebugException
	{
	}
	
	public boolean supportsValueModification()
	{
		return false;
	}
	
	public boolean verifyValue(IValue value) throws DebugException
	{
		return true;
	}
	
	public boolean verifyValue(String expression) throws DebugException
	{
		return true;
	}
	
	public String getValueString() throws DebugException
	{
		return fProperty.getValue();
	}
	
	public IVariable[] getVariables() throws DebugException
	{
		// The first call fetches and caches the members. A null result is replaced by NO_VARS, so
		// later calls do not fetch again.
		if (fVariables == null)
		{
			fVariables = retrieveValues(getDebugTarget(), fProperty);
			if (fVariables == null)
			{
				fVariables = NO_VARS;
			}
		}
		return fVariables;
	}
		
	public boolean hasVariables() throws DebugException
	{
		// Read from the property without fetching, so it can be true while getVariables still ends
		// up empty.
		return fProperty.hasMembers();
	}
		
	public boolean isAllocated() throws DebugException
	{
		return fProperty.isValid();
	}
	
	/**
	 * Holds either a frame or a property; members carries the result out of run().
	 */
	private static class RetrieveValueTask implements Runnable
	{
		private DebugStackFrame frame;
		private DebugProperty property;
		private DebugProperty[] members;
		
		public RetrieveValueTask(DebugStackFrame frame)
		{
			this.frame = frame;
		}
		
		public RetrieveValueTask(DebugProperty property)
		{
			this.property = property;
		}

		public void run()
		{
			getValues();
		}
		
		/**
		 * Tries the Safe accessors first and returns null at once if the property has no members.
		 * If those accessors give nothing, it passes this task to JSDebugModel.run and returns
		 * members as run leaves it, which is null if getValues never ran or found no property.
		 */
		public DebugProperty[] retrieveValues()
		{
			if (property == null)
			{
				property = frame.getDebugPropertySafe();
			}
			
			if(property != null) 
			{
				if (!property.hasMembers())
				{
					return null;
				}
					
				members = property.getMembersSafe();
				if (members != null)
				{
					return members;
				}
			}
			
			JSDebugModel.run(this);
			return members;
		}
		
		private void getValues()
		{
			// property may already be set by the Safe lookup in retrieveValues, so the frame
			// lookup repeats only when that lookup returned null.
			if (property == null)
			{
				property = frame.getDebugProperty();
				if (property == null)
				{
					return;
				}		
			}
			
			members = property.getMembers();
		}
	}	
}
