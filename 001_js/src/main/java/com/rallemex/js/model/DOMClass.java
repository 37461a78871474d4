/*
 * Lets a DOM interface object and its "prototype" object fall back on the interface list when
 * their own lookup finds nothing. Both read the same interfaces field, so one setInterfaces call
 * changes lookup for the class and its instances together. Interfaces are tried in array order,
 * and the first hit wins for getSlot and createProperty. codeComplete adds the members of every
 * interface after its own.
 */
package com.rallemex.js.model;

/**
 * A DOM interface. Its interfaces take the place of a superclass: members are also looked up in
 * them, and instance members in their prototypes.
 */
public class DOMClass extends FunctionImpl {
	private JSObject[] interfaces;

	public DOMClass(String name) {
		super(name);
		// Replaces the object in the prototype slot that FunctionImpl's constructor defined, so
		// the slot keeps its PROTOTYPE flag but holds the DOMPrototype that falls back on the
		// interfaces.
		getLocalSlot("prototype").setObject(new DOMPrototype(name)); //$NON-NLS-1$
	}

	/**
	 * Null when there are none.
	 */
	public JSObject[] getInterfaces() {
		return interfaces;
	}

	/**
	 * The array ends at the first null.
	 */
	public void setInterfaces(JSObject[] interfaces) {
		this.interfaces = interfaces;
	}

	public ISlot getSlot(String name) {
		ISlot slot = super.getSlot(name);
		if (slot == null && interfaces != null) {
			// A null entry ends the search: with {A, null, B} only A is asked.
			for (int i = 0; i < interfaces.length && interfaces[i] != null; i++) {
				// Without this skip, an interface list that contains this class would send getSlot
				// back into itself without end.
				if (interfaces[i] != this) {
					slot = interfaces[i].getSlot(name);
					if (slot != null) {
						break;
					}
				}
			}
		}
		return slot;
	}

	public JSObject createProperty(JSObject scope, String name) {
		JSObject object = super.createProperty(scope, name);
		if (object == null && interfaces != null) {
			for (int i = 0; i < interfaces.length && interfaces[i] != null; i++) {
				// Creation goes only to an interface that already has the slot, so a name that
				// none of them defines gives back the own null result.
				if (interfaces[i] != this && interfaces[i].getSlot(name) != null) {
					return interfaces[i].createProperty(scope, name);
				}
			}
		}
		return object;
	}

	public void codeComplete(ICompletionRequestor requestor, int depth) {
		super.codeComplete(requestor, depth);
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length && interfaces[i] != null; i++) {
				if (interfaces[i] != this) {
					interfaces[i].codeComplete(requestor, depth);
				}
			}
		}
	}

	/**
	 * The "prototype" of a DOM interface, falling back to the prototypes of its interfaces.
	 */
	private class DOMPrototype extends ObjectImpl {
		public DOMPrototype(String name) {
			super(name);
		}

		private JSObject getInterfacePrototype(int i) {
			// Returns null for this class itself, or for a prototype that is this very object,
			// since both cases would bring the lookup back here.
			if (interfaces[i] == DOMClass.this) {
				return null;
			}
			JSObject prototype = interfaces[i].getProperty("prototype"); //$NON-NLS-1$
			return prototype == this ? null : prototype;
		}

		public ISlot getSlot(String name) {
			ISlot slot = super.getSlot(name);
			if (slot == null && interfaces != null) {
				for (int i = 0; i < interfaces.length && interfaces[i] != null; i++) {
					JSObject prototype = getInterfacePrototype(i);
					if (prototype != null) {
						slot = prototype.getSlot(name);
						if (slot != null) {
							break;
						}
					}
				}
			}
			return slot;
		}

		public JSObject createProperty(JSObject scope, String name) {
			JSObject object = super.createProperty(scope, name);
			if (object == null && interfaces != null) {
				for (int i = 0; i < interfaces.length && interfaces[i] != null; i++) {
					JSObject prototype = getInterfacePrototype(i);
					if (prototype != null && prototype.getSlot(name) != null) {
						return prototype.createProperty(scope, name);
					}
				}
			}
			return object;
		}

		public void codeComplete(ICompletionRequestor requestor, int depth) {
			super.codeComplete(requestor, depth);
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length && interfaces[i] != null; i++) {
					JSObject prototype = getInterfacePrototype(i);
					if (prototype != null) {
						prototype.codeComplete(requestor, depth);
					}
				}
			}
		}
	}
}
