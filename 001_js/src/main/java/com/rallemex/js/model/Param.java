package com.rallemex.js.model;

import java.util.Collection;

/**
 * Function parameter.
 */
public class Param {
	/**
	 * Parameter name.
	 */
	private String name;

	/**
	 * Parameter flags
	 */
	private int flags;

	/**
	 * Parameter types
	 */
	private String[] types;

	/**
	 * Parameter comment
	 */
	private String comment;

	/**
	 * Constructor of parameter
	 * @param name		parameter name
	 * @param type		parameter type
	 * @param flags		parameter flags
	 */
	public Param(String name, String type, int flags) {
		this.name = name;
		this.flags = flags;
		setType(type);
	}

	/**
	 * Constructor of parameter
	 * @param name		parameter name
	 * @param types		parameter types
	 * @param flags		parameter flags
	 */
	public Param(String name, Collection types, int flags) {
		this.name = name;
		this.flags = flags;
		// A null or empty collection leaves types null, so getTypeCount() is 0 and getType() is
		// null.
		if (types != null && types.size() > 0) {
			this.types = new String[types.size()];
			types.toArray(this.types);
		}
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * @return number of parameter types
	 */
	public int getTypeCount() {
		return types == null ? 0 : types.length;
	}

	/**
	 * Getter of parameter type.
	 * @return parameter type or <code>null</code>
	 */
	public String getType() {
		// Only the first of possibly several types is returned.
		if (types != null && types.length > 0) {
			return types[0];
		}
		return null;
	}

	/**
	 * @return the types
	 */
	public String[] getTypes() {
		// Returns the internal array, so changes made by the caller affect this parameter.
		return types;
	}

	/**
	 * Setter of parameter type.
	 * @param type		parameter type
	 */
	public void setType(String type) {
		// Replaces the whole type list with one entry, or with none for null.
		if (type == null) {
			types = null;
		} else {
			types = new String[1];
			types[0] = type;
		}
	}

	/**
	 * Getter of parameter comment.
	 * @return parameter comment or <code>null</code>
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * Setter of parameter comment.
	 * @param comment	parameter comment
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * Getter of parameter flags.
	 * @return parameter flags
	 */
	public int getFlags() {
		return flags;
	}

	/**
	 * Setter of parameter flags.
	 * @param flags		parameter flags
	 */
	public void setFlags(int flags) {
		this.flags = flags;
	}

}
