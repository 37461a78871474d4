/*
 * Plain holder pairing a profile visitor with its id, name and class name.
 */
package com.rallemex.js.profile;

public class JSLoader {
	public String id;
	public ProfileVisitor visitor;
	public String name;
	public String className;
}
