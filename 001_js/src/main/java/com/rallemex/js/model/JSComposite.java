package com.rallemex.js.model;

import java.util.List;

/**
 * One of several possible values, e.g. for a type list "String|Number". Lookups take the first
 * value that has the name, and completion lists the members of all of them.
 */
public class JSComposite extends ObjectImpl {
	private JSObject[] objects;

	public JSComposite(List objects) {
		this.objects = new JSObject[objects.size()];
		objects.toArray(this.objects);
	}

	public ISlot getLocalSlot(String name) {
		ISlot slot = super.getLocalSlot(name);
		for (int i = 0; slot == null && i < objects.length; i++) {
			if (objects[i] != null && objects[i] != this) {
				slot = objects[i].getSlot(name);
			}
		}
		return slot;
	}

	public JSObject createProperty(JSObject scope, String name) {
		JSObject object = super.createProperty(scope, name);
		for (int i = 0; object == null && i < objects.length; i++) {
			if (objects[i] != null && objects[i] != this) {
				object = objects[i].createProperty(scope, name);
			}
		}
		return object;
	}

	public void codeComplete(ICompletionRequestor requestor, int depth) {
		super.codeComplete(requestor, depth);
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null && objects[i] != this) {
				objects[i].codeComplete(requestor, depth);
			}
		}
	}
}
