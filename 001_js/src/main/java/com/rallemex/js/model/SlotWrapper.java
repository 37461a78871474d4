/*
 * Read-only view of another slot: flags, data and getPrototype read through to the wrapped slot.
 * Its own object is stored separately.
 */
package com.rallemex.js.model;

public class SlotWrapper implements ISlot
{
	private JSObject object;
	private ISlot slot;

	public SlotWrapper(ISlot slot)
	{
		this.slot = slot;
	}

	public int getFlags()
	{
		return slot.getFlags();
	}

	/**
	 * Writes to flags and data are dropped, so the wrapped slot never changes through this view.
	 */
	public void setFlags(int flags)
	{
	}

	public void setFlag(int mask, boolean set)
	{
	}
	
	public JSObject getObject()
	{
		return object;
	}
	
	public void setObject(JSObject object)
	{
		this.object = object;
	}

	public JSObject getPrototype()
	{
		return slot.getObject();
	}

	public Object getData(Object key)
	{
		return slot.getData(key);
	}

	public void clearData()
	{
	}

	public void removeData(Object key)
	{
	}

	public void setData(Object key, Object value)
	{
	}
}
