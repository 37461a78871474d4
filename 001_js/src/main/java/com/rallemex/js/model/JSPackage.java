/*
 * ObjectImpl whose prototype() reports JSObject.NONE, neither OBJECT nor FUNCTION.
 */
package com.rallemex.js.model;

public class JSPackage extends ObjectImpl {
	
	public int prototype() {
		return JSObject.NONE;
	}
}
