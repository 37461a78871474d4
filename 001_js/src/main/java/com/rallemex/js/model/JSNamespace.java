package com.rallemex.js.model;

/**
 * JavaScript namespace, e.g.
 * var namespace FooBax = Bax;
 * namespace Quux = FooBax; 
 * Quux.func();
 */
public interface JSNamespace {
	/**
	 * Resolves name through this namespace for the object thiz.
	 */
	public JSObject resolve(Context context, JSObject thiz, String name);
}
