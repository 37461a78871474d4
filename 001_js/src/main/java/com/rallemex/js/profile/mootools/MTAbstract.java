/*
 * Returns its first argument itself when that is a JSObject, adding an "extend" property bound to
 * the top-level scope's $extend slot if one exists and the object is a JSObjectExt. Otherwise it
 * defers to FunctionImpl's construct, and invoking it as a function does the same as constructing.
 */
package com.rallemex.js.profile.mootools;

import com.rallemex.js.model.Context;
import com.rallemex.js.model.FunctionImpl;
import com.rallemex.js.model.ISlot;
import com.rallemex.js.model.JSFunctionExt;
import com.rallemex.js.model.JSObject;
import com.rallemex.js.model.JSObjectExt;

public class MTAbstract extends FunctionImpl implements JSFunctionExt{

	public static final String NAME = "Abstract";

	public MTAbstract() {
		super(NAME);
	}

	public JSObject construct(Context ctx, JSObject target, Object[] args) {
		if (args != null && args.length > 0) {
			Object arg0 = args[0];
			if (arg0 instanceof JSObject) {
				JSObject obj = (JSObject)arg0;
				ISlot extend = Context.getTopLevelScope(target).getLocalSlot(MTExtend.NAME);
				if (extend != null && obj instanceof JSObjectExt) {
					((JSObjectExt)obj).defineProperty("extend",extend);
				}
				return obj;
			}
		}
		return super.construct(ctx,target,args);
	}
	public JSObject invoke(Context ctx, JSObject target, Object[] args) {
		return construct(ctx,target,args);
	}

}
