/*
 * Holds a slot's object, its flag bits and a small metadata store kept as alternating keys and
 * values in one array.
 */
package com.rallemex.js.model;

public class Slot implements ISlot
{
	private int flags;
	private JSObject object;
	private int count;
	/**
	 * Keys sit at even indexes with their values right after, and count is the number of used
	 * entries, twice the number of pairs.
	 */
	private Object[] datas;
	
	public Slot()
	{
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public void setFlag(int mask, boolean set)
	{
		if(set)
		{
			flags |= mask;
		}
		else
		{
			flags &= ~mask;
		}
	}
	
	public JSObject getObject()
	{
		return object;
	}
	
	public void setObject(JSObject object)
	{
		this.object = object;
	}

	public Object getData(Object key)
	{
		if(datas == null)
		{
			return null;
		}

		// Keys are compared with equals, so the key must not be null.
		for(int i = 0; i < count; i += 2)
		{
			if(key.equals(datas[i]))
			{
				return datas[i + 1];
			}
		}

		return null;
	}
	
	public void clearData()
	{
		count = 0;
		datas = null;
	}

	public void removeData(Object key)
	{
		if(datas == null)
		{
			return;
		}

		for(int i = 0; i < count; i += 2)
		{
			if(key.equals(datas[i]))
			{
				// Later pairs shift left by two and the freed tail is nulled; with count 6,
				// removing the pair at 2 moves entries 4–5 to 2–3 and leaves count 4.
				int length = count - i - 2;
				if(length > 0)
				{
					System.arraycopy(datas, i + 2, datas, i, length);
				}
				datas[--count] = null;
				datas[--count] = null;
				return;
			}
		}
	}

	public void setData(Object key, Object data)
	{
		// Null data is ignored, so only removeData can clear a key.
		if(data == null)
		{
			return;
		}

		int i = 0;
		// The i++ in the test and the loop's own step move by two, checking keys only; on a match
		// i points at the value.
		for(; i < count; i++)
		{
			if(key.equals(datas[i++]))
			{
				datas[i] = data;
				return;
			}
		}

		if(datas == null)
		{
			datas = new Object[2];
		}
		else if(i == datas.length)
		{
			Object[] temp = new Object[count + 2];
			if(count > 0)
			{
				System.arraycopy(datas, 0, temp, 0, count);
			}
			datas = temp;
		}

		datas[count++] = key;
		datas[count++] = data;
	}
}
