/*
 * invoke defines every slot of each JSObjectExt argument on the receiver's "prototype" object,
 * processing arguments in order, and returns null. With no arguments the receiver is left
 * untouched.
 */
package com.rallemex.js.profile.mootools;

import com.rallemex.js.model.Context;
import com.rallemex.js.model.ISlot;
import com.rallemex.js.model.JSFunctionExt;
import com.rallemex.js.model.JSObject;
import com.rallemex.js.model.JSObjectExt;
import com.rallemex.js.model.NativeFunction;
import com.rallemex.js.model.ObjectImpl;

import java.util.Iterator;
import java.util.Map;

public class MTImplement extends NativeFunction implements JSFunctionExt {

	public final static String NAME = "implement";

	public MTImplement() {
		super(NAME);
	}

	public JSObject invoke(Context ctx, JSObject target, Object[] args) {
		if (args != null && args.length > 0) {
			JSObjectExt protoObj = null;
			JSObject proto = target.getProperty("prototype");
			if (proto instanceof JSObjectExt) {
				protoObj = (JSObjectExt) proto;
			}
			// A missing prototype, or one that isn't a JSObjectExt, is replaced by a new
			// ObjectImpl before copying, so an existing value of another kind is discarded.
			if (protoObj == null) {
				protoObj = new ObjectImpl();
				target.setProperty("prototype",protoObj);
			}
			// A key present in several arguments is defined again for each, in argument order.
			for (int i = 0; i < args.length; i++) {
				Object arg = args[i];
				if (arg instanceof JSObjectExt) {
					Map slots = ((JSObjectExt)arg).getSlots();
					if (slots != null && slots.size() > 0) {
						for (Iterator it = slots.entrySet().iterator(); it.hasNext();) {
							Map.Entry me = (Map.Entry) it.next();
							String key = (String) me.getKey();
							ISlot value = (ISlot) me.getValue();
							if (protoObj != null) {
								protoObj.defineProperty(key,value);
							}
						}
					}
				}
			}
		}
		return null;
	}
}
