package com.rallemex.js.model;

/**
 * Symbol represents the JavaScript object in the model.
 * This is the root JavaScript model. Most of autocomplete
 * is based on the symbol table.
 *
 */
public interface JSObject {
	/**
	 * Shared zero-length result, so objects without children need not allocate one.
	 */
	public static final JSObject[] NO_CHILDREN = new JSObject[0];
	
	/**
	 * Kinds returned by prototype(). OBJECT and FUNCTION are distinct bits, and NONE has no bit
	 * set.
	 */
	public static final int NONE = 0;
	public static final int OBJECT = 1;
	public static final int FUNCTION = 1 << 1;
	
	/**
	 * Returns one of the kind constants above; JSPackage answers NONE.
	 */
	public int prototype();
	
	/**
	 * Return the class name if it exists.
	 * 
	 * @return
	 */
	public String getClassName();

	public void setClassName(String className);
	
	/**
	 * This value of the slot. This value may be a 
	 * native JavaScript Java object or other.
	 * 
	 * @return
	 */
	public Object getValue();
	
	/**
	 * NativeFunction stores a type name here and reads it back in invoke. For an array result, the
	 * value is the element instance.
	 */
	public void setValue(Object value);
	
	/**
	 * Return the prototype of this object instance.
	 * 
	 * @return
	 */
	public JSObject getPrototype();
	
	/** 
	 * Set the prototype of this object instance.
	 */
	public void setPrototype(JSObject object);
	
	/**
	 * NativeFunction looks names up here before falling back to the this-object, so it must be set
	 * before invoke.
	 */
	public JSObject getParentScope();
	
	public void setParentScope(JSObject object);
	
	/**
	 * Get the slot which matches the name by searching the scope chain.
	 * 
	 * @param name
	 * @return
	 */
	public ISlot getSlot(String name);
	
	/**
	 * Get the slot from this object.
	 * 
	 * @param name
	 * @return
	 */
	public ISlot getLocalSlot(String name);
	
	/**
	 * See getProperty for why the "virtual" is not included.
	 * 
	 * @param name
	 * @return
	 */
	public boolean hasProperty(String name);
	
	/**
	 * Return the property associated with this object. If there are
	 * multiple declarations, the first added slot will be used as
	 * the property. "virtual" is not considered as a part of the 
	 * expression, which means getProperty(obj.vproperty) will get 
	 * the real property instead of the virtual one.
	 * 
	 * @param name
	 * @return Return null if it doesn't exist.
	 */
	public JSObject getProperty(String name);
	
	/**
	 * Create or update a property. If the property exists,
	 * "object" will overwrite the existing property and set 
	 * it as the first frame. If it doesn't exist, it will
	 * add the "object" as a new slot.
	 * 
	 * @param name Name for the property.
	 * @param object If null, the property will be set to undefined.
	 */
	public void setProperty(String name, JSObject object);
	
	/**
	 * Create/update the property. If it exist, the original one will
	 * be used with the value overridden. If it doesn't exist, this
	 * will create a JSOBject with the prototype the object. If the
	 * prototype is null and it's not a function, it will be created 
	 * as the Object instance.
	 * 
	 * @param object The prototype for the property.
	 * @param name Name of the property.
	 * @return The property which has been created/updated.
	 */
	public JSObject createProperty(JSObject object, String name);
	
	/**
	 * Get the code complete at the end of the JSObject. Ended with the dot operator.
	 * Something like obj.obj.method[1].|
	 * 
	 * @param requestor
	 */
	public void codeComplete(ICompletionRequestor requestor);
	
	/**
	 * Get the code complete at the end of a prefix. Which doesn't end with the dot operator.
	 * Something like obj.obj.Prefix| 
	 * 
	 * @param requestor
	 * @param start Start offset of this object. The prefix position should be after all the property operation. eg. obj.|
	 */
	public void codeComplete(ICompletionRequestor requestor, int start);
}
