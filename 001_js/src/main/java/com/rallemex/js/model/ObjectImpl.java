/*
 * Models a script object as a lazily created map of named slots plus an optional prototype, a
 * wrapped value and a class name. Lookups search the object's own map first and then recurse up
 * the prototype chain, while setProperty and defineProperty write only to the own map. The static
 * create and resolve pair turn a slot's declared type, or its JSDoc types, into a fresh instance:
 * resolve finds a constructor by dotted path or through the TYPES aliases, and create calls it,
 * wrapping the result in an Array for "type[]".
 */
package com.rallemex.js.model;

import com.rallemex.util.Debug;
import com.rallemex.util.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * JavaScript object implementation.
 */
public class ObjectImpl implements JSObjectExt {
	/**
	 * Maps lowercase type names to the built-in constructor resolve falls back to; resolve
	 * lowercases first, so "Int" and "INT" both reach "Number".
	 */
	protected static final Map TYPES = new HashMap();
	static {
		TYPES.put("bool", "Boolean");
		TYPES.put("int", "Number");
		TYPES.put("uint", "Number");
		TYPES.put("integer", "Number");
		TYPES.put("long", "Number");
		TYPES.put("float", "Number");
		TYPES.put("double", "Number");
		TYPES.put("any", "Object");
	}

	/**
	 * Create instance of object.
	 * @param scope			global scope
	 * @param context		current execution context
	 * @param owner			owner object holding the slot
	 * @param name			property name
	 * @return JSObject instance or <code>null</code>
	 */
	public static JSObject create(JSObject scope, JSObject context,
			JSObject owner, String name) {
		// getSlot also searches the prototype chain; a slot that already holds an object yields
		// null rather than a second instance.
		ISlot slot = owner.getSlot(name);
		if (slot == null) {
			return null;
		}
		JSObject obj = slot.getObject();
		if (obj != null) {
			return null;
		}
		Object type = slot.getData(ISlot.P_TYPE);
		// Without an explicit type, the first JSDoc-listed types are resolved against the context,
		// or the global scope when there is none, and returned directly without the array handling
		// below.
		if (type == null) {
			Object comment = slot.getData(ISlot.P_COMMENT);
			if (comment instanceof JSDoc) {
				String[] types = ((JSDoc) comment).getTypes();
				if (types != null && types.length > 0) {
					return ScriptFunction.resolve(null,
							context == null ? scope : context, types);
				}
			}
		}
		if (!(type instanceof String)) {
			return null;
		}

		// resolve type
		obj = null;
		boolean array = false;
		String cls = (String) type;
		// Only a '[' after at least one character marks an array: "Node []" gives element class
		// "Node", while a name starting with '[' is looked up as is.
		int a = cls.indexOf('[');
		if (a > 0) {
			array = true;
			cls = cls.substring(0, a);
			if (cls != null) {
				cls = cls.trim();
			}
		}
		// The context is searched before the global scope, and the scope is skipped when it is the
		// same object, so a local constructor shadows a global one.
		if (context == null) {
			owner = resolve(scope, cls);
		} else {
			owner = resolve(context, cls);
			if (owner == null && scope != context) {
				owner = resolve(scope, cls);
			}
		}
		if (owner instanceof JSFunction) {
			obj = ((JSFunction) owner).construct(null, scope, null);
		}
		if (!array) {
			return obj;
		}
		// support type[] by wrapping the element object in an Array
		owner = scope.getProperty("Array");
		JSObject array2 = null;
		// The Array constructor comes from the global scope only; the element instance, possibly
		// null, becomes the array's value, and without an Array function or instance the call
		// yields null.
		if (owner instanceof JSFunction) {
			array2 = ((JSFunction) owner).construct(null, scope, null);
			if (array2 != null) {
				array2.setValue(obj);
				return array2;
			}
		}
		return null;
	}

	/**
	 * Resolve given property path in the holder object.
	 * @param holder		owner object
	 * @param cls			property path
	 * @return resolved object, <code>null</code> means not found
	 */
	protected static JSObject resolve(JSObject holder, String cls) {
		JSObject base;
		// A dotted name is followed one property at a time, e.g. "a.b.C" reads holder.a, then its
		// b, then its C; a missing step gives null, and TYPES aliases are not applied.
		if (cls.indexOf('.') > 0) {
			String[] clses = StringUtils.split(cls, '.', false);
			base = holder;
			for (int i = 0; i < clses.length; i++) {
				base = base.getProperty(clses[i]);
				if (base == null) {
					break;
				}
			}
		} else {
			base = holder.getProperty(cls);
			// A plain name that is missing or not a function falls back to its alias, e.g.
			// "Double" becomes "double" and resolves to "Number"; otherwise the direct lookup
			// result, possibly a non-function, is returned.
			if (base == null || !(base instanceof JSFunction)) {
				cls = (String) TYPES.get(cls.toLowerCase());
				if (cls != null) {
					JSObject obj = holder.getProperty(cls);
					if (obj instanceof JSFunction) {
						base = obj;
					}
				}
			}
		}
		return base;
	}

	/**
	 * Simple object wrap up value
	 */
	protected Object value;

	/**
	 * Constructor
	 */
	public ObjectImpl() {
	}

	/**
	 * Construct JS object with given class name
	 * @param clsName		class name
	 */
	public ObjectImpl(String clsName) {
		this.clsName = clsName;
	}

	/**
	 * Class name
	 */
	protected String clsName;

	protected boolean isEmpty() {
		return properties == null || properties.isEmpty();
	}

	public String getClassName() {
		return clsName;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.rallemex.js.model.JSObject#setClassName(java.lang.String)
	 */
	public void setClassName(String name) {
		// Only an unset or generic "Object" name is replaced, so the first specific class name
		// sticks.
		if (clsName == null || "Object".equals(clsName)) {
			clsName = name;
		}
	}

	public void clear() {
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.rallemex.js.model.JSObject#getValue()
	 */
	public Object getValue() {
		return value;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.rallemex.js.model.JSObject#setValue(java.lang.Object)
	 */
	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * Parent scope
	 */
	protected JSObject parentScope;

	/*
	 * (non-Javadoc)
	 *
	 * @see com.rallemex.js.model.JSObject#getParentScope()
	 */
	public JSObject getParentScope() {
		return parentScope;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.rallemex.js.model.JSObject#setParentScope(com.rallemex.js.model.JSObject)
	 */
	public void setParentScope(JSObject scope) {
		parentScope = scope;
	}

	/**
	 * Variables & functions
	 */
	protected Map properties;

	/*
	 * (non-Javadoc)
	 *
	 * @see com.rallemex.js.model.JSObject#defineProperty(java.lang.String, java.lang.Object)
	 */
	public void defineProperty(String key, Object value) {
		// getLocalSlot, setProperty and codeComplete cast stored values to ISlot, so values stored
		// here should be slots.
		if (properties == null) {
			properties = new HashMap();
		}
		properties.put(key, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.rallemex.js.model.JSObject#getSlot(java.lang.String)
	 */
	public ISlot getSlot(String key) {
		// Own slots shadow inherited ones; the self check stops a prototype pointing back at this
		// object from recursing forever.
		ISlot slot = getLocalSlot(key);
		if (slot != null) {
			return slot;
		}
		JSObject prototype = getPrototype();
		if (prototype != null && prototype != this) {
			return prototype.getSlot(key);
		}

		return null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.rallemex.js.model.JSObject#getSlots()
	 */
	public Map getSlots() {
		// Returns the live map, so changes through it alter this object; with no slots the shared
		// immutable empty map comes back.
		return properties == null ? Collections.EMPTY_MAP : properties;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.rallemex.js.model.JSObject#getLocalSlot(java.lang.String)
	 */
	public ISlot getLocalSlot(String key) {
		if (isEmpty()) {
			return null;
		}
		return (ISlot) properties.get(key);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.rallemex.js.model.JSObject#setSlots(java.util.Map)
	 */
	public void setSlots(Map slots) {
		// Null or empty input is ignored; incoming entries replace existing ones with the same
		// key, and the first merge copies the given map.
		if (slots != null && slots.size() != 0) {
			if (properties != null
					&& properties != Collections.EMPTY_MAP) {
				properties.putAll(slots);
			} else {
				properties = new HashMap(slots);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.rallemex.js.model.JSObject#createProperty(com.rallemex.js.model.JSObject,
	 *      java.lang.String)
	 */
	public JSObject createProperty(JSObject scope, String name) {
		// A key owned here goes through create, which declines when the slot already holds an
		// object; then null is returned with no prototype fallback.
		if (properties != null && properties.containsKey(name)) {
			return create(scope, null, this, name);
		}

		JSObject prototype = getPrototype();
		if (prototype != null) {
			return prototype.createProperty(scope, name);
		}

		return null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.rallemex.js.model.JSObject#getProperty(java.lang.String)
	 */
	public JSObject getProperty(String name) {
		ISlot slot = getSlot(name);
		return slot == null ? null : slot.getObject();
	}

	/**
	 * Prototype object
	 */
	protected JSObject proto;

	/*
	 * (non-Javadoc)
	 *
	 * @see com.rallemex.js.model.JSObject#getPrototype()
	 */
	public JSObject getPrototype() {
		return proto;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.rallemex.js.model.JSObject#setPrototype(com.rallemex.js.model.JSObject)
	 */
	public void setPrototype(JSObject prototype) {
		// A self-reference is refused with a warning because getSlot, createProperty and
		// codeComplete recurse into the prototype.
		if (prototype == this) {
			proto = null;
			Debug.warn("Prototype is same as this object!");
		} else {
			proto = prototype;
		}
	}

	public final boolean hasProperty(String name) {
		return getSlot(name) != null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.rallemex.js.model.JSObject#setProperty(java.lang.String,
	 *      com.rallemex.js.model.JSObject)
	 */
	public void setProperty(String name, JSObject value) {
		// Only the own map is consulted, so assigning an inherited name creates an own slot that
		// shadows it; an existing own slot keeps its other data.
		ISlot slot = null;
		if (!isEmpty()) {
			slot = (ISlot) properties.get(name);
		}
		if (slot == null) {
			slot = new Slot();
			if (properties == null) {
				properties = new HashMap();
			}
			properties.put(name, slot);
		}
		slot.setObject(value);
	}

	/*
	 * (non-Javadoc)
	 * @see com.rallemex.js.model.JSObject#prototype()
	 */
	public int prototype() {
		// ObjectWrapper.getBase reads code 1 as "delegate to the Object prototype"; code 2 there
		// means the Function prototype.
		return 1;
	}

	/*
	 * (non-Javadoc)
	 * @see com.rallemex.js.model.JSObject#codeComplete(com.rallemex.js.model.ICompletionRequestor)
	 */
	public void codeComplete(ICompletionRequestor requestor) {
		codeComplete(requestor, 0);
	}

	/*
	 * (non-Javadoc)
	 * @see com.rallemex.js.model.JSObject#codeComplete(com.rallemex.js.model.ICompletionRequestor, int)
	 */
	public void codeComplete(ICompletionRequestor requestor, int depth) {
		JSObject obj;
		// Own slots are offered only when the requestor accepts this object, but the prototype
		// chain is visited regardless, with depth passed down unchanged.
		if (!isEmpty() && requestor.accept(this)) {
			String key;
			ISlot slot;
			for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				key = entry.getKey().toString();
				slot = (ISlot) entry.getValue();
				requestor.accept(this, key, slot);
			}
		}

		obj = getPrototype();
		if (obj != null) {
			obj.codeComplete(requestor, depth);
		}
	}
}
