package com.rallemex.js.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A function or class. It owns a "prototype" object, whose members the instances built by
 * construct inherit.
 */
public class FunctionImpl extends ObjectImpl implements JSFunction {
	private static final String PROTOTYPE = "prototype"; //$NON-NLS-1$

	protected int count;
	protected Param[] parameters;

	private JSDoc document;

	/**
	 * Config options (name -> ISlot) of a class, filled by the ExtJS visitor.
	 */
	private Map configs;

	public FunctionImpl(String name) {
		super(name);
		ISlot slot = new Slot();
		slot.setFlag(Flags.PROTOTYPE, true);
		slot.setObject(new ObjectImpl(name));
		defineProperty(PROTOTYPE, slot);
	}

	public String getFunctionName() {
		return getClassName();
	}

	public boolean isClass() {
		return true;
	}

	public int prototype() {
		return JSObject.FUNCTION;
	}

	public int getNumberOfParameters() {
		return count;
	}

	public Param[] getParameters() {
		return parameters;
	}

	public void addParameter(String name, String type) {
		addParameter(name, type, 0);
	}

	public void addParameter(String name, String type, int flags) {
		addParameter(new Param(name, type, flags));
	}

	public void addParameter(Param param) {
		if (parameters == null) {
			parameters = new Param[4];
		} else if (count >= parameters.length) {
			Param[] temp = new Param[count + 4];
			System.arraycopy(parameters, 0, temp, 0, count);
			parameters = temp;
		}
		parameters[count++] = param;
	}

	public JSDoc getDocument() {
		return document;
	}

	public void setDocument(JSDoc document) {
		this.document = document;
	}

	public Map getConfigs() {
		return configs;
	}

	public void setConfigs(Map configs) {
		this.configs = configs;
	}

	public Object getConfig(String name) {
		return configs == null ? null : configs.get(name);
	}

	public void addConfig(String name, ISlot slot) {
		if (configs == null) {
			configs = new HashMap();
		}
		configs.put(name, slot);
	}

	/**
	 * The own "prototype" object.
	 */
	public JSObject getClassPrototype() {
		ISlot slot = getLocalSlot(PROTOTYPE);
		return slot == null ? null : slot.getObject();
	}

	/**
	 * A superclass is set as the function's prototype. Its "prototype" object also becomes the
	 * prototype of this function's own one, so instances find the inherited members.
	 */
	public void setPrototype(JSObject prototype) {
		super.setPrototype(prototype);
		if (prototype instanceof JSFunction && prototype != this) {
			JSObject own = getClassPrototype();
			JSObject base = prototype.getProperty(PROTOTYPE);
			if (own != null && base != null && own != base) {
				own.setPrototype(base);
			}
		}
	}

	/**
	 * The documented return types.
	 */
	public JSObject invoke(Context context, JSObject thisObj, Object[] args) {
		JSDoc doc = getDocument();
		if (doc != null) {
			String[] types = doc.getTypes();
			if (types != null) {
				return ScriptFunction.resolve(context, thisObj, types, doc.getNamespace());
			}
		}
		return null;
	}

	/**
	 * A new instance named after this function, inheriting from its "prototype".
	 */
	public JSObject construct(Context context, JSObject thisObj, Object[] args) {
		JSObject instance = new ObjectImpl(getClassName());
		instance.setPrototype(getProperty(PROTOTYPE));
		JSObject scope = getParentScope();
		instance.setParentScope(scope == null ? thisObj : scope);
		return instance;
	}
}
