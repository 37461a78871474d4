/*
 * Resolves short type names by following a stored property path down from the global object.
 * registerShortHand keys each path by its last element, and resolve walks that path one property
 * at a time.
 */
package com.rallemex.js.profile;

import com.rallemex.js.model.Context;
import com.rallemex.js.model.JSNamespace;
import com.rallemex.js.model.JSObject;
import com.rallemex.util.Debug;

import java.util.HashMap;
import java.util.Map;

/**
 * Default namespace
 */
public class ExtNamespace implements JSNamespace {

	/**
	 * List of short hands (type, prefix)
	 */
	private Map shortHands = new HashMap();//<String, String[]>
	
	/**
	 * Add namespace
	 * @param namespace
	 */
	public void registerShortHand(String[] namespace) {
		// Paths shorter than two elements are ignored. The first registration of a key wins and
		// later ones only log a warning. The array is copied, so later changes to the caller's
		// array have no effect.
		int len = namespace.length;
		if (len > 1) {
			String key = namespace[namespace.length-1];
			if (shortHands.containsKey(key)) {
				Debug.warn(new StringBuffer().append("Type exists: ").append(key).toString());
			} else {
				String[] value = new String[len];
				System.arraycopy(namespace, 0, value, 0, len);
				shortHands.put(key, value);
			}
		}
	}
	
	public JSObject resolve(Context ctx, JSObject global, String name) {
		JSObject result = null;
		String[] prefix = (String[])shortHands.get(name);
		if (prefix != null && prefix.length > 0) {
			result = global;
			// For example, {"Ext","data","Store"} stored under "Store" walks global, then Ext,
			// then data, then Store; any missing step yields null.
			for (int i=0; i < prefix.length; i++) {
				result = result.getProperty(prefix[i]);
				if (result == null) break;
			}
		}
		return result;
	}
	
}
