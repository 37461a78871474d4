package com.rallemex.js.model;

/**
 * Edit-time view of a shared profile function: writes stay in the view, calls go to the function.
 */
public class FunctionWrapper extends ObjectWrapper implements JSFunction {

	public FunctionWrapper(JSObject function) {
		super(function);
	}

	private JSFunction getFunction() {
		return (JSFunction) unwrap();
	}

	public boolean isClass() {
		return getFunction().isClass();
	}

	public String getFunctionName() {
		return getFunction().getFunctionName();
	}

	public int getNumberOfParameters() {
		return getFunction().getNumberOfParameters();
	}

	public Param[] getParameters() {
		return getFunction().getParameters();
	}

	public JSObject invoke(Context context, JSObject thisObj, Object[] parameters) {
		return wrap(getFunction().invoke(context, thisObj, parameters));
	}

	/**
	 * The instance inherits from this view's "prototype", so members added in the editor are seen.
	 */
	public JSObject construct(Context context, JSObject thisObj, Object[] args) {
		JSObject instance = getFunction().construct(context, thisObj, args);
		if (instance != null && !(instance instanceof ObjectWrapper)) {
			JSObject prototype = instance.getPrototype();
			if (prototype != null && prototype == unwrap().getProperty("prototype")) { //$NON-NLS-1$
				JSObject view = getProperty("prototype"); //$NON-NLS-1$
				if (view != null) {
					instance.setPrototype(view);
				}
			}
		}
		return instance;
	}
}
