/*
 * Callback that receives a profile's content as a string.
 */
package com.rallemex.js.profile;

public interface ProfileVisitor {

	public void visit(String content);
}
