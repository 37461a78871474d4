package com.rallemex.js.model;

import java.util.Map;

/**
 * Interface which provide extension. Basically all
 * implementation can implement this, but not desired.
 * This is design for native JavaScript objects.
 * 
 */
public interface JSObjectExt extends JSObject {
	
	/**
	 * Direct access to this object's own slots, without the scope-chain search of getSlot.
	 */
	public Map getSlots();
	
	/**
	 * Create and define a property (JSSlot) directly instead of updating 
	 * it if it exists as with setProperty.
	 * 
	 * @param name
	 * @param value
	 */
	public void defineProperty(String name, Object value);
}
