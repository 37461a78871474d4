/*
 * Adds a mapping from a directory path to an array of strings.
 */
package com.rallemex.js.profile;

public interface ProfileVisitorExt extends ProfileVisitor {

	public String[] handleDirectory(String path);
}
