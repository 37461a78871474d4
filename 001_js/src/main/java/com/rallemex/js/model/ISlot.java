package com.rallemex.js.model;

/**
 * One property cell: an object, flag bits (see Flags) and key/value data.
 */
public interface ISlot {
	/**
	 * Doc of the member: a JSDoc, a String or an IDocumentation.
	 */
	public static final String P_COMMENT = "comment"; //$NON-NLS-1$

	/**
	 * Declared type: a String or a String[].
	 */
	public static final String P_TYPE = "type"; //$NON-NLS-1$

	/**
	 * Source range as a Point, x..y inclusive.
	 */
	public static final String P_RANGE = "range"; //$NON-NLS-1$

	/**
	 * Path or url of the defining file; null means the current file.
	 */
	public static final String P_SOURCE = "source"; //$NON-NLS-1$

	/**
	 * Boolean.TRUE for a config option (@cfg).
	 */
	public static final String P_CONFIG = "config"; //$NON-NLS-1$

	/**
	 * Boolean.TRUE for @hide, or a String[].
	 */
	public static final String P_VALUE = "value"; //$NON-NLS-1$

	public int getFlags();

	public void setFlags(int flags);

	public void setFlag(int mask, boolean set);

	public JSObject getObject();

	public void setObject(JSObject object);

	public Object getData(Object key);

	/**
	 * A null value is ignored.
	 */
	public void setData(Object key, Object value);

	public void removeData(Object key);

	public void clearData();
}
