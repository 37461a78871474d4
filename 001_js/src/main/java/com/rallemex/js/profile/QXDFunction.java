/*
 * A function whose invocation result comes from its JSDoc, keeping the first document set. invoke
 * resolves the document's types through ScriptFunction.resolve with the document's namespace, and
 * returns null when there is no document, no types or no resolved type.
 */
package com.rallemex.js.profile;

import com.rallemex.js.model.Context;
import com.rallemex.js.model.FunctionImpl;
import com.rallemex.js.model.JSDoc;
import com.rallemex.js.model.JSObject;
import com.rallemex.js.model.ScriptFunction;

public class QXDFunction extends FunctionImpl {

	private JSDoc jsDoc;

	public QXDFunction(String name){
		super(name);
	}

	public JSDoc getDocument() {
		return jsDoc;
	}
	
	public void setDocument(JSDoc doc) {
		if(this.jsDoc == null){
			this.jsDoc = doc;
		}
	}
	
	public JSObject invoke(Context ctx, JSObject receiver, Object[] args){
		if(this.jsDoc != null){
			String[] types = jsDoc.getTypes();
			if(types != null){
				JSObject type = ScriptFunction.resolve(ctx, receiver, types, jsDoc.getNamespace());
				if(type != null){
					return type;
				}
			}
		}
		return null;
	}
	
	public boolean isClass(){
		return false;
	}
}
