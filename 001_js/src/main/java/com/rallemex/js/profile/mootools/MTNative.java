/*
 * invoke gives each JSObject argument an "extend" member backed by one MTExtendNative, shared by
 * all arguments of the call, and returns null. JSObjectExt arguments receive the whole slot;
 * others receive only its function through setProperty, without the source data.
 */
package com.rallemex.js.profile.mootools;

import com.rallemex.js.model.Context;
import com.rallemex.js.model.ISlot;
import com.rallemex.js.model.JSFunctionExt;
import com.rallemex.js.model.JSObject;
import com.rallemex.js.model.JSObjectExt;
import com.rallemex.js.model.NativeFunction;
import com.rallemex.js.model.Slot;

public class MTNative extends NativeFunction implements JSFunctionExt {

	public final static String NAME = "$native";

	public MTNative() {
		super(NAME);
	}

	public JSObject invoke(Context ctx, JSObject target, Object[] args) {
		if (args != null && args.length > 0) {
			ISlot slot = makeExtend(target);
			for (int i = 0; i < args.length; i++) {
				Object arg = args[i];
				if (arg instanceof JSObject) {
					JSObject obj = (JSObject) arg;
					if (obj instanceof JSObjectExt) {
						((JSObjectExt) obj).defineProperty(
								MTExtendNative.NAME, slot);
					} else {
						obj.setProperty(MTExtendNative.NAME, slot.getObject());
					}
				}
			}
		}
		return null;
	}

	protected ISlot makeExtend(JSObject target) {
		ISlot pi = target.getLocalSlot(NAME);
		ISlot extendSlot = new Slot();
		extendSlot.setObject(new MTExtendNative());
		// Source and range are copied only when the receiver's own $native slot holds this very
		// instance, so a different MTNative or another value yields a bare slot.
		if (pi != null && pi.getObject() == this) {
			extendSlot.setData(ISlot.P_SOURCE,pi.getData(ISlot.P_SOURCE));
			extendSlot.setData(ISlot.P_RANGE,pi.getData(ISlot.P_RANGE));
		}

		return extendSlot;
	}
}
