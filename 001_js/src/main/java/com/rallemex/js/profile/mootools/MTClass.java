/*
 * construct builds a fresh anonymous FunctionImpl in this function's parent scope and defines on
 * it every slot of the class prototype, so those members become its own properties. When the first
 * argument is a JSObject, that object is set as the new function's "prototype" property. A null or
 * empty slot map copies nothing.
 */
package com.rallemex.js.profile.mootools;

import com.rallemex.js.model.Context;
import com.rallemex.js.model.FunctionImpl;
import com.rallemex.js.model.ISlot;
import com.rallemex.js.model.JSFunctionExt;
import com.rallemex.js.model.JSObject;
import com.rallemex.js.model.JSObjectExt;

import java.util.Iterator;
import java.util.Map;

public class MTClass extends FunctionImpl implements JSFunctionExt {

	public final static String NAME = "Class";

	public MTClass() {
		super(NAME);
	}

	public JSObject construct(Context ctx, JSObject target, Object[] args) {
		FunctionImpl clsfn = new FunctionImpl(null);
		clsfn.setParentScope(getParentScope());
		JSObject clazz = getClassPrototype();
		if (clazz instanceof JSObjectExt) {
			Map slots = ((JSObjectExt)clazz).getSlots();
			if (slots != null && slots.size() > 0) {
				for (Iterator it =slots.entrySet().iterator(); it.hasNext();) {
					Map.Entry me = (Map.Entry)it.next();
					clsfn.defineProperty((String)me.getKey(),(ISlot)me.getValue());
				}	
			}
		}		
		if (args != null && args.length > 0) {
			Object arg0 = args[0];
			if (arg0 instanceof JSObject) {
				clsfn.setProperty("prototype",(JSObject)arg0);
			}
		}

		return clsfn;
	}

}
