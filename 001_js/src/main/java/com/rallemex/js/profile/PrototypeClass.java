/*
 * A FunctionImpl subclass used for classes made by Class.create; construction delegates unchanged
 * to FunctionImpl.
 */
package com.rallemex.js.profile;

import com.rallemex.js.model.Context;
import com.rallemex.js.model.FunctionImpl;
import com.rallemex.js.model.JSObject;

public class PrototypeClass extends FunctionImpl {

	public PrototypeClass(String name){
		super(name);
	}
	
	public JSObject construct(Context ctx, JSObject target, Object[] args){
		return super.construct(ctx, target, args);
	}
}
