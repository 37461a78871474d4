/*
 * Global object that answers the name "window" with itself in property lookups, slot lookups and
 * code completion, ahead of its ordinary properties.
 */
package com.rallemex.js.model;

public class Window extends ObjectImpl
{
	/**
	 * Fixed slot holding this window, returned for both local and inherited lookups of "window".
	 */
	private ISlot window = new Slot();
	
	public Window()
	{
		window.setObject(this);
	}
	
	public JSObject getProperty(String name)
	{
		if("window".equals(name))
		{
			return this;
		}
		return super.getProperty(name);
	}
	
	public ISlot getLocalSlot(String name)
	{
		if("window".equals(name))
		{
			return window;
		}
		return super.getLocalSlot(name);
	}
	
	public ISlot getSlot(String name)
	{
		if("window".equals(name))
		{
			return window;
		}
		return super.getSlot(name);
	}
	
	public void codeComplete(ICompletionRequestor requestor, int max)
	{
		requestor.accept(this, "window", window);
		super.codeComplete(requestor, max);
	}
	
	public void codeComplete(ICompletionRequestor requestor)
	{
		requestor.accept(this, "window", window);
		super.codeComplete(requestor);
	}
}
