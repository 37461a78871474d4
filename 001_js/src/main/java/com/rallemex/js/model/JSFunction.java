package com.rallemex.js.model;

/**
 * Definition for a function. 
 *
 */
public interface JSFunction extends JSObject {
	
	/**
	 * NativeFunction always answers false here.
	 */
	public boolean isClass();
	
	public String getFunctionName();

	public int getNumberOfParameters();
	
	/**
	 * Get the parameters of this function.
	 * 
	 * @return
	 */
	public Param[] getParameters();
	
	/**
	 * Call this function with the specified parameter and "this" object.
	 * 
	 * @param thisObj Call the function tranformed to the prototype of thisObj if it's not null.
	 * @param parameters Parameters for the call. 
	 * @return Return the result object if it's not void. Otherwise return null.
	 */
	public JSObject invoke(Context context, JSObject thisObj, Object[] parameters);
	
	/**
	 * By calling a function (function F() {}) as a constructor (that is, by using the "new" keyword), 
	 * a new Object is created with the internal [[Prototype]] property set to F.protoype 
	 * and * "this" is transformed from ThisResolution(thisArg) to this new object.
	 * 
	 * @param args
	 * @return
	 */
	public JSObject construct(Context context, JSObject thisObj, Object[] args);
}
