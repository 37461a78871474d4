package com.rallemex.js.model;

/**
 * JavaScript scope object. It's composite of local object & global object.
 * Local object gets priority than global object in find object.
 */
public class Scope implements JSObject {

	/**
	 * Constructor
	 * @param local				local scope
	 * @param global			global scope
	 */
	public Scope(JSObject local, JSObject global) {
		this.local = local;
		this.global = global;
	}

	/*
	 * @see com.rallemex.js.model.JSObject#prototype()
	 */
	public int prototype() {
		// Code 0 gives ObjectWrapper.getBase no base to delegate to.
		return 0;
	}

	/*
	 * @see com.rallemex.js.model.JSObject#getClassName()
	 */
	public String getClassName() {
		return null;
	}

	/*
	 * @see com.rallemex.js.model.JSObject#setClassName(java.lang.String)
	 */
	public void setClassName(String cls) {
	}

	/*
	 * @see com.rallemex.js.model.JSObject#getValue()
	 */
	public Object getValue() {
		// The value always comes from global; setValue is ignored.
		return global.getValue();
	}

	/*
	 * @see com.rallemex.js.model.JSObject#setValue(java.lang.Object)
	 */
	public void setValue(Object value) {
	}

	/**
	 * Local and global scope objects
	 */
	private JSObject local, global;
	
	/*
	 * @see com.rallemex.js.model.JSObject#getSlot(java.lang.String)
	 */
	public ISlot getSlot(String key) {
		// Local wins. Global is consulted only when it is a different object, so the same scope is
		// not searched twice.
		ISlot slot = local.getSlot(key);
		if (slot == null && local != global) {
			slot = global.getSlot(key);
		}
		return slot;
	}

	/*
	 * @see com.rallemex.js.model.JSObject#getLocalSlot(java.lang.String)
	 */
	public ISlot getLocalSlot(String key) {
		// Uses local's full getSlot, so local's prototype chain is included.
		return local.getSlot(key);
	}

	/*
	 * @see com.rallemex.js.model.JSObject#getParentScope()
	 */
	public JSObject getParentScope() {
		// Always global; setParentScope is a no-op.
		return global;
	}

	/*
	 * @see com.rallemex.js.model.JSObject#setParentScope(com.rallemex.js.model.JSObject)
	 */
	public void setParentScope(JSObject parent) {
	}

	/*
	 * @see com.rallemex.js.model.JSObject#getProperty(java.lang.String)
	 */
	public JSObject getProperty(String key) {
		ISlot slot = getSlot(key);
		return slot == null ? null : slot.getObject();
	}

	/*
	 * @see com.rallemex.js.model.JSObject#createProperty(com.rallemex.js.model.JSObject, java.lang.String)
	 */
	public JSObject createProperty(JSObject scope, String name) {
		JSObject obj = local.createProperty(scope, name);
		if (obj == null && local != global) {
			obj = global.createProperty(scope, name);
		}
		return obj;
	}

	/*
	 * @see com.rallemex.js.model.JSObject#hasProperty(java.lang.String)
	 */
	public boolean hasProperty(String key) {
		return getSlot(key) != null;
	}

	/*
	 * @see com.rallemex.js.model.JSObject#setProperty(java.lang.String, com.rallemex.js.model.JSObject)
	 */
	public void setProperty(String key, JSObject property) {
		// Writes go to local unless the name exists only in global. For example, "x" defined only
		// in global is updated in global.
		if (local == global || local.hasProperty(key) || !global.hasProperty(key)) {
			local.setProperty(key, property);
		} else {
			global.setProperty(key, property);
		}
	}

	/**
	 * Set property to local scope.
	 * @param key		property name
	 * @param property	property value
	 */
	public void setLocalProperty(String key, JSObject property) {
		local.setProperty(key, property);
	}

	/*
	 * @see com.rallemex.js.model.JSObject#getPrototype()
	 */
	public JSObject getPrototype() {
		return local.getPrototype();
	}

	/*
	 * @see com.rallemex.js.model.JSObject#setPrototype(com.rallemex.js.model.JSObject)
	 */
	public void setPrototype(JSObject prototype) {
	}

	public void codeComplete(ICompletionRequestor requestor) {
		codeComplete(requestor, 0);
	}

	/*
	 * @see com.rallemex.js.model.JSObject#codeComplete(com.rallemex.js.model.ICompletionRequestor, int)
	 */
	public void codeComplete(ICompletionRequestor requestor, int flags) {
		// Local entries are reported before global ones, and global is skipped when it is the same
		// object.
		local.codeComplete(requestor, flags);

		if (local != global) {
			global.codeComplete(requestor, flags);
		}
	}
}
