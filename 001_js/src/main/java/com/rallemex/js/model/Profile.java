/*
 * Holds a profile's id, display name, custom flag and Context as plain mutable fields; nothing is
 * checked or derived.
 */
package com.rallemex.js.model;

/**
 * A named library profile and its context.
 */
public class Profile {
	private String id;
	private String name;
	private boolean custom;
	/**
	 * Null until setContext is called, since the no-argument constructor leaves every field at its
	 * default.
	 */
	private Context context;

	public Profile() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isCustom() {
		return custom;
	}

	public void setCustom(boolean custom) {
		this.custom = custom;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
}
