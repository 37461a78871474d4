/*
 * invoke derives a subclass of the receiver as a fresh anonymous FunctionImpl in this function's
 * parent scope, given the receiver's prototype link. Its own "prototype" object is chained to the
 * receiver's "prototype" property, and the first argument's slots are defined on that object.
 */
package com.rallemex.js.profile.mootools;

import com.rallemex.js.model.Context;
import com.rallemex.js.model.FunctionImpl;
import com.rallemex.js.model.ISlot;
import com.rallemex.js.model.JSFunctionExt;
import com.rallemex.js.model.JSObject;
import com.rallemex.js.model.JSObjectExt;
import com.rallemex.js.model.NativeFunction;

import java.util.Iterator;
import java.util.Map;

public class MTExtendClass extends NativeFunction implements JSFunctionExt {
	public final static String NAME = "extend";

	public MTExtendClass() {
		super(NAME);
	}

	public JSObject invoke(Context ctx, JSObject target, Object[] args) {
		FunctionImpl clsfn = new FunctionImpl(null);
		clsfn.setParentScope(getParentScope());
		clsfn.setPrototype(target.getPrototype());
		// The cast needs the new function to already hold a JSObjectExt "prototype" property; a
		// null there would make the next line throw.
		JSObjectExt proto = (JSObjectExt)clsfn.getProperty("prototype");
		proto.setPrototype(target.getProperty("prototype"));
		if (args != null && args.length > 0) {
			Object arg = args[0];
			if (arg instanceof JSObjectExt) {
				Map slots = ((JSObjectExt)arg).getSlots();
				if (slots != null && slots.size() > 0) {
					for (Iterator it = slots.entrySet().iterator(); it.hasNext();) {
						Map.Entry me = (Map.Entry) it.next();
						proto.defineProperty((String)me.getKey(),(ISlot)me.getValue());
					}
				}
			}
		}
		return clsfn;
	}

}
