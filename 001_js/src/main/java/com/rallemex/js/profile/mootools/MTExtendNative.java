/*
 * invoke adds members to the receiver both as prototype members and as static helpers. Every slot
 * of each JSObjectExt argument is defined on the receiver's "prototype" object, which is created
 * as an ObjectImpl when missing. Each function-valued slot also gets a receiver-level
 * NativeFunction of the same name whose parameters are "bind" followed by the original ones. The
 * result is always that of NativeFunction's invoke.
 */
package com.rallemex.js.profile.mootools;

import com.rallemex.js.model.Context;
import com.rallemex.js.model.ISlot;
import com.rallemex.js.model.JSFunction;
import com.rallemex.js.model.JSFunctionExt;
import com.rallemex.js.model.JSObject;
import com.rallemex.js.model.JSObjectExt;
import com.rallemex.js.model.NativeFunction;
import com.rallemex.js.model.ObjectImpl;
import com.rallemex.js.model.Param;
import com.rallemex.js.model.Slot;

import java.util.Iterator;
import java.util.Map;

public class MTExtendNative  extends NativeFunction implements JSFunctionExt{

	public final static String NAME = "extend";

	public MTExtendNative() {
		super(NAME);
	}

	public JSObject invoke(Context ctx, JSObject target, Object[] args) {
		if (args != null && args.length > 0) {
			JSObjectExt clsObj = null;
			JSObjectExt protoObj = null;
			if (target instanceof JSObjectExt) {
				clsObj = (JSObjectExt) target;
			}
			// The prototype is created even when the receiver isn't a JSObjectExt, though nothing
			// is copied then; an existing prototype that isn't a JSObjectExt also blocks all
			// copying.
			JSObject proto = target.getProperty("prototype");
			if (proto == null) {
				protoObj = new ObjectImpl();
				target.setProperty("prototype",protoObj);
			} else if (proto instanceof JSObjectExt) {
				protoObj = (JSObjectExt) proto;
			}
			if (clsObj != null && protoObj != null) {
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
								if (clsObj != null) {
									JSObject vo = value.getObject();
									if (vo instanceof JSFunction) {
										// static variant takes the bound object as its first parameter
										ISlot slot = new Slot();
										JSFunction vf = (JSFunction) vo;
										// Example: a method push(item) gets a static push(bind,
										// item) on the receiver.
										NativeFunction fn = new NativeFunction(vf.getFunctionName());
										fn.addParameter("bind",null);
										int pcnt = vf.getNumberOfParameters();
										if (pcnt > 0) {
											Param[] argus = vf.getParameters();
											for (int j = 0; j < pcnt; j++) {
												Param pi = argus[j];
												fn.addParameter(pi.getName(),pi.getType());
											}
										}
										// Source and range data are carried over so the static
										// variant points at the same source location as the
										// method.
										slot.setData(ISlot.P_RANGE,value.getData(ISlot.P_RANGE));
										slot.setData(ISlot.P_SOURCE,value.getData(ISlot.P_SOURCE));
										slot.setObject(fn);
										// The key thus ends up both on the prototype and on the
										// receiver itself.
										clsObj.defineProperty(key,slot);
									}
								}
							}
						}
					}
				}
			}
		}
		return super.invoke(ctx,target,args);
	}
}
