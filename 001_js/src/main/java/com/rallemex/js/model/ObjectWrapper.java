/*
 * Proxies another script object, keeping an overlay map of slots so that reads reach the wrapped
 * object while definitions stay in the overlay. getSlot looks first in a base object, the Object
 * or Function prototype of the parent scope chosen by the wrapped object's prototype() code, then
 * in the overlay, the explicit prototype and finally the wrapped object. Slots found in the last
 * two are wrapped in a SlotWrapper whose object is itself wrapped through wrap, and cached in the
 * overlay so later lookups hit it.
 */
package com.rallemex.js.model;

import com.rallemex.util.Debug;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * JavaScript object wrapper.
 */
public class ObjectWrapper implements JSObjectExt {
	/**
	 * Constructor
	 *
	 * @param wrapper			original JS object
	 */
	public ObjectWrapper(JSObject wrapper) {
		// Wrapping a wrapper is logged but still performed.
		if (wrapper instanceof ObjectWrapper) {
			Debug.warn("Wrapper: " + wrapper.getClassName());
		}
		this.wrapper = wrapper;
	}

	/*
	 * @see com.rallemex.js.model.JSObject#prototype()
	 */
	public int prototype() {
		return wrapper.prototype();
	}

	/**
	 * Variables & functions
	 */
	private Map properties;

	protected boolean isEmpty() {
		return properties == null || properties.isEmpty();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.rallemex.js.model.JSObject#getClassName()
	 */
	public String getClassName() {
		return wrapper.getClassName();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.rallemex.js.model.JSObject#setClassName(java.lang.String)
	 */
	public void setClassName(String s) {
		wrapper.setClassName(s);
	}

	/**
	 * Wrapper simple value
	 */
	private Object value;

	/*
	 * (non-Javadoc)
	 *
	 * @see com.rallemex.js.model.JSObject#getValue()
	 */
	public Object getValue() {
		// A value set here overrides the wrapped object's value; while it is null, reads fall
		// through.
		return value == null ? wrapper.getValue() : value;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.rallemex.js.model.JSObject#setValue(java.lang.Object)
	 */
	public void setValue(Object value) {
		this.value = value;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.rallemex.js.model.JSObject#getLocalSlot(java.lang.String)
	 */
	public ISlot getLocalSlot(final String id) {
		// Runs the full getSlot search, not just the overlay, and may cache a wrapped slot as a
		// side effect.
		return getSlot(id);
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

	private JSObject prototype;

	/*
	 * (non-Javadoc)
	 *
	 * @see com.rallemex.js.model.JSObject#getPrototype()
	 */
	public JSObject getPrototype() {
		JSObject prototype;
		// The wrapped object's prototype is wrapped once and cached; one given to setPrototype is
		// returned as is.
		if (this.prototype == null && wrapper != null
				&& (prototype = wrapper.getPrototype()) != null) {
			this.prototype = wrap(prototype);
		}
		return this.prototype;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.rallemex.js.model.JSObject#setPrototype(com.rallemex.js.model.JSObject)
	 */
	public void setPrototype(JSObject prototype) {
		this.prototype = prototype;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.rallemex.js.model.JSObjectExt#getSlots()
	 */
	public Map getSlots() {
		// Builds a fresh map each call: overlay entries first, then wrapped-object entries whose
		// keys the overlay lacks; base-object slots are not included.
		Map slots = null, s;
		if (properties != null) {
			slots = new HashMap(properties);
		}
		if (wrapper instanceof JSObjectExt) {
			// Slots from another ObjectWrapper are already wrapped, so only a plain wrapped object
			// gets its slots proxied.
			boolean wrap = !(wrapper instanceof ObjectWrapper);
			s = ((JSObjectExt) wrapper).getSlots();
			if (s != null && s.size() > 0) {
				if (slots == null) {
					slots = new HashMap(s.size());
				}
				ISlot slot;
				Map.Entry entry;
				Object key;
				JSObject obj, top;
				for (Iterator it = s.entrySet().iterator(); it.hasNext();) {
					entry = (Map.Entry) it.next();
					key = entry.getKey();
					if (slots.containsKey(key)) {
						continue;
					}
					slot = (ISlot) entry.getValue();
					if (wrap && !(slot instanceof SlotWrapper)) {
						obj = slot.getObject();
						slot = new SlotWrapper(slot);
						// An empty slot gets its object created by the wrapped object at the
						// top-level scope; these proxied slots go only into the returned copy, not
						// the overlay cache.
						if (obj == null) {
							top = Context.getTopLevelScope(this);
							obj = wrapper.createProperty(top, (String) key);
						}
						if (obj != null) {
							slot.setObject(wrap(obj));
						}
					}
					slots.put(key, slot);
				}
			}
		}
		return slots == null ? Collections.EMPTY_MAP : slots;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.rallemex.js.model.JSObject#defineProperty(java.lang.String,
	 *      java.lang.Object)
	 */
	public void defineProperty(String key, Object value) {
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
	public ISlot getSlot(String name) {
		ISlot slot = null;
		SlotWrapper wrap;
		JSObject obj;

		// Base slots are checked before the overlay, so Object or Function prototype members take
		// precedence over overlay entries.
		JSObject base = getBase();
		if (base != null) {
			slot = base.getSlot(name);
		}

		if (slot == null && !isEmpty()) {
			slot = (ISlot) properties.get(name);
		}
		if (slot == null) {
			// The field is read directly, so a prototype inherited only from the wrapped object is
			// reached through the wrapped object's own getSlot.
			JSObject proto = prototype;
			if (proto != null) {
				slot = proto.getSlot(name);
			}
			if (slot == null) {
				// proto ends up naming whichever object supplied the slot, so createProperty below
				// asks that object to fill an empty slot.
				proto = wrapper;
				slot = proto.getSlot(name);
			}
			if (slot != null) {
				obj = slot.getObject();
				slot = wrap = new SlotWrapper(slot);
				if (obj == null) {
					obj = proto.createProperty(Context.getTopLevelScope(this),
							name);
				}
				if (obj != null) {
					wrap.setObject(wrap(obj));
				}

				// Once cached, hasProperty reports this name, while codeComplete skips it as a
				// SlotWrapper.
				if (properties == null) {
					properties = new HashMap();
				}
				// cache the wrapped slot
				properties.put(name, wrap);
			}
		}
		return slot;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.rallemex.js.model.JSObject#createProperty(com.rallemex.js.model.JSObject,
	 *      java.lang.String)
	 */
	public JSObject createProperty(JSObject scope, String name) {
		// Delegates unchanged; the result is not wrapped.
		return wrapper.createProperty(scope, name);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.rallemex.js.model.JSObject#hasProperty(java.lang.String)
	 */
	public boolean hasProperty(String name) {
		// Only the overlay is checked, so hasProperty("x") is false for a wrapped-object member
		// until getSlot("x") has cached its wrapper.
		if (properties != null && properties.containsKey(name)) {
			return true;
		}
		return false;
	}

	/**
	 * Parent scope
	 */
	private JSObject scope;

	/*
	 * (non-Javadoc)
	 *
	 * @see com.rallemex.js.model.JSObject#getParentScope()
	 */
	public JSObject getParentScope() {
		return scope;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.rallemex.js.model.JSObject#setParentScope(com.rallemex.js.model.JSObject)
	 */
	public void setParentScope(final JSObject parent) {
		// Clearing base makes getBase recompute it from the new scope.
		base = null;
		scope = parent;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.rallemex.js.model.JSObject#setProperty(java.lang.String,
	 *      com.rallemex.js.model.JSObject)
	 */
	public void setProperty(String name, JSObject value) {
		// The slot may be a cached SlotWrapper, a base-object slot or a new overlay Slot;
		// read-only and prototype-flagged slots keep their object.
		ISlot slot = getSlot(name);
		if (slot == null) {
			slot = new Slot();
			if (properties == null) {
				properties = new HashMap();
			}
			properties.put(name, slot);
		}
		if (!Flags.isReadonly(slot.getFlags())
				&& !Flags.isPrototype(slot.getFlags())) {
			slot.setObject(value);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.rallemex.js.model.JSObject#codeComplete(com.rallemex.js.model.ICompletionRequestor)
	 */
	public void codeComplete(ICompletionRequestor requestor) {
		JSObject obj;
		// Cached SlotWrapper entries are skipped, so only slots defined or set on this wrapper are
		// offered; then the prototype, wrapped object and base are visited in that order.
		if (!isEmpty() && requestor.accept(this)) {
			String key;
			ISlot slot;
			for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				slot = (ISlot) entry.getValue();
				if (slot instanceof SlotWrapper) {
					continue;
				}
				key = entry.getKey().toString();
				requestor.accept(this, key, slot);
			}
		}

		if (prototype != null) {
			prototype.codeComplete(requestor);
		}

		wrapper.codeComplete(requestor);

		obj = getBase();
		if (obj != null) {
			obj.codeComplete(requestor);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.rallemex.js.model.JSObject#codeComplete(com.rallemex.js.model.ICompletionRequestor,
	 *      int)
	 */
	public void codeComplete(ICompletionRequestor requestor, int depth) {
		JSObject obj;
		// Same walk as the one-argument form, passing depth to every delegate.
		if (!isEmpty() && requestor.accept(this)) {
			String key;
			ISlot slot;
			for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				slot = (ISlot) entry.getValue();
				if (slot instanceof SlotWrapper) {
					continue;
				}
				key = entry.getKey().toString();
				requestor.accept(this, key, slot);
			}
		}

		if (prototype != null) {
			prototype.codeComplete(requestor, depth);
		}

		wrapper.codeComplete(requestor, depth);

		obj = getBase();
		if (obj != null) {
			obj.codeComplete(requestor, depth);
		}
	}

	/**
	 * @return wrapped object
	 */
	public JSObject unwrap() {
		return wrapper;
	}

	/**
	 * Wrapped JS object
	 */
	private JSObject wrapper;

	/**
	 * Wrap JS object with proxy object
	 *
	 * @param object		object to wrap
	 * @return wrapping object, or the given object if it is null or already wrapped
	 */
	protected JSObject wrap(JSObject object) {
		// Null and existing wrappers come back unchanged, so repeated wrapping never nests;
		// functions get a FunctionWrapper.
		if (object == null || object instanceof ObjectWrapper) {
			return object;
		}
		if (object instanceof JSFunction) {
			object = new FunctionWrapper(object);
		} else {
			object = new ObjectWrapper(object);
		}
		JSObject parent = getParentScope();
		// The new wrapper takes this wrapper's parent scope, or this wrapper when there is none,
		// giving its getBase a scope to resolve prototypes from.
		object.setParentScope(parent == null ? this : parent);
		return object;
	}

	/**
	 * Base object used to create delegate
	 */
	private JSObject base;

	/**
	 * Get base JS object that's used to delegate by current JS object
	 *
	 * @return the base
	 */
	private JSObject getBase() {
		// Computed lazily and only with a parent scope: code 1 selects the Object prototype, 2 the
		// Function prototype, any other none. A result equal to this wrapper is not kept, and a
		// null result is recomputed on each call.
		if (base == null && scope != null) {
			JSObject obj = null;
			int prop = wrapper.prototype();
			if (prop == 1) {
				obj = Context.getObjectPrototype(scope);
			} else if (prop == 2) {
				obj = Context.getFunctionPrototype(scope);
			}
			if (obj != this) {
				base = obj;
			}
		}
		return base;
	}
}
