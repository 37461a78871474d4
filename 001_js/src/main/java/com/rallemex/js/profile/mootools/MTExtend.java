/*
 * invoke copies the slots of a source object onto a destination and returns the destination. With
 * one argument the receiver is extended by it; with two or more, args[0] is extended by args[1]
 * and the rest are ignored. With no arguments it defers to NativeFunction.
 */
package com.rallemex.js.profile.mootools;

import com.rallemex.js.model.Context;
import com.rallemex.js.model.ISlot;
import com.rallemex.js.model.JSFunctionExt;
import com.rallemex.js.model.JSObject;
import com.rallemex.js.model.JSObjectExt;
import com.rallemex.js.model.NativeFunction;

import java.util.Iterator;
import java.util.Map;

public class MTExtend  extends NativeFunction implements JSFunctionExt{

	public final static String NAME = "$extend";

	public MTExtend() {
		super(NAME);
	}

	public JSObject invoke(Context ctx, JSObject target, Object[] args) {
		if (args != null && args.length > 0) {
			JSObject obj = null;
			int idx = 0;
			if (args.length == 1) {
				obj = target;
			} else if (args.length > 1) {
				// idx becomes 1 so args[idx] below reads the second argument; for $extend(a, b),
				// b's slots go onto a.
				Object arg = args[idx++];
				if (arg instanceof JSObject) {
					obj = (JSObject)arg;
				}
			}
			if (obj instanceof JSObjectExt) {
				Object arg = args[idx];
				if (arg instanceof JSObjectExt) {
					Map slots = ((JSObjectExt)arg).getSlots();
					if (slots != null && slots.size() > 0) {
						JSObjectExt eobj = (JSObjectExt)obj;
						for (Iterator it = slots.entrySet().iterator(); it.hasNext();) {
							Map.Entry me = (Map.Entry) it.next();
							eobj.defineProperty((String)me.getKey(),(ISlot)me.getValue());
						}
					}
				}
			}
			// A destination that isn't a JSObjectExt is returned without copying, and a
			// non-JSObject first argument gives null.
			return obj;
		}
		return super.invoke(ctx,target,args);
	}

}
