/*
 * A function model whose result and class status come from the first doc comment attached to it.
 * invoke resolves the doc's types in the doc's namespace through ScriptFunction.resolve. isClass
 * falls back to the first letter of the name when the doc says nothing.
 */
package com.rallemex.js.profile;

import com.rallemex.js.model.Context;
import com.rallemex.js.model.FunctionImpl;
import com.rallemex.js.model.JSDoc;
import com.rallemex.js.model.JSObject;
import com.rallemex.js.model.ScriptFunction;

/**
 * Extended function
 */
public class ExtFunction extends FunctionImpl {

	/*
	 * JSDoc
	 */
	private JSDoc jsDoc;
	
	/**
	 * Constructor
	 * @param name
	 */
	public ExtFunction(String name) {
		super(name);
	}

	public JSDoc getDocument() {
		return jsDoc;
	}

	public void setDocument(JSDoc doc) {
		/*
		 * Only the first document is kept
		 */
		if (jsDoc == null)
			jsDoc = doc;
	}
	
	/**
	 * Returns null when there is no document, no types or nothing resolves; the arguments are not
	 * used.
	 */
	public JSObject invoke(Context ctx, JSObject thisobject, Object[] args) {
		JSObject result = null;
		if (jsDoc != null) {
			String[] types = jsDoc.getTypes();
			if (types != null) {
				result = ScriptFunction.resolve(ctx, thisobject, types, jsDoc.getNamespace());
				if (result != null)
					return result;
			}
		}
		return result;
	}
	
	/**
	 * A class tag wins, and a doc with types but no class tag means not a class. Otherwise an
	 * uppercase first letter, as in "Point", counts as a class.
	 */
	public boolean isClass() {
		boolean isClass = false;
		if (jsDoc != null) {
			isClass = jsDoc.hasClassTag();
			if (!isClass && jsDoc.getTypes() != null)
				return false;
		}
		if (!isClass) {
			String name = getFunctionName();
			if (name != null && name.length() > 0)
				isClass = Character.isUpperCase(name.charAt(0));
		}
		return isClass;
	}
}
