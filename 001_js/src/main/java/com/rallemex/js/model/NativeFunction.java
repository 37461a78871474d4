/*
 * Model function whose string value names a type. invoke() returns a new instance of that type
 * rather than running code, construct() returns null, isClass() is false, and property setters do
 * nothing.
 */
package com.rallemex.js.model;

/**
 * This is designed for native functions which don't have prototype property.
 *
 */
public class NativeFunction extends FunctionImpl {

	public NativeFunction(String name) {
		super(name);
	}
	
	public boolean isClass() {
		return false;
	}
	
	public JSObject construct(Context context, JSObject thisObj, Object[] args) {
		return null;
	}
	
	/**
	 * A value "Foo[]" gives an Array instance whose value is a constructed Foo, "Foo" gives a
	 * constructed Foo, and a dotted name goes to ScriptFunction.resolve. A non-string value gives
	 * null.
	 */
	public JSObject invoke(Context context, JSObject thisObj, Object[] parameters) {
		JSObject result = null;
		Object value = getValue();
		if (value instanceof String) {
			String name = (String) value;
			if (name.indexOf('.') == -1) {
				int pos = name.indexOf('[');
				boolean wrapped = false;
				if (pos > 0) {//Array type like Foo[]
					wrapped = true;
					name = name.substring(0, pos);
					if (null != name) {
						name = name.trim();
					}
				}
				if (wrapped) {
					result = create(context, thisObj, "Array");
					if (null != result) {
						result.setValue(create(context, thisObj, name));
					}
				} else {
					result = create(context, thisObj, name);
				}
			} else {//Qualified name, try to resolve it
				result = ScriptFunction.resolve(context, thisObj, new String[]{name});
			}
		}
		return result;
	}
	
	/**
	 * Looks the name up in the parent scope, then on thisObj, and constructs it with null
	 * arguments; returns null when the property found is not a JSFunction.
	 */
	protected JSObject create(Context context, JSObject thisObj, String name) {
		JSObject object = getParentScope().getProperty(name);
		if (null == object) {//Fall back to this object
			object = thisObj.getProperty(name);
		}
		if (object instanceof JSFunction) {
			return ((JSFunction) object).construct(context, thisObj, null);
		}
		return null;
	}
	
	/**
	 * Not designed to be modified.
	 */
	public void setProperty(String name, JSObject object) {}
	
	public void setProperty(int index, JSObject object) {}
}
