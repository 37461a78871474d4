/*
 * Resolves a class name by walking its stored namespace path from the global object, one property
 * per segment, then reading the class name from the object reached.
 */
package com.rallemex.js.profile;

import com.rallemex.js.model.Context;
import com.rallemex.js.model.JSNamespace;
import com.rallemex.js.model.JSObject;

public class YUINamespace implements JSNamespace {

	private String[] fNamespaces;

	public YUINamespace(String[] nss) {
		super();
		fNamespaces = new String[nss.length];
		System.arraycopy(nss,0,fNamespaces,0,nss.length);
	}

	/**
	 * @see com.rallemex.js.model.JSNamespace#resolve(com.rallemex.js.model.Context,
	 *      com.rallemex.js.model.JSObject, java.lang.String)
	 */
	public JSObject resolve(Context ctx, JSObject globalObj, String clsName) {
		JSObject currentObj = globalObj;
		for (int i = 0; i < fNamespaces.length; i++) {
			currentObj = currentObj.getProperty(fNamespaces[i]);
			if (currentObj == null) {
				break;
			}
		}
		// E.g. path {"YAHOO","util"} and "Dom" yields global.YAHOO.util.Dom; a missing segment
		// gives null.
		return currentObj != null ? currentObj.getProperty(clsName) : null;
	}

}
