/*
 * Gives a read-only face to a prototype object: every query forwards to the held object, every
 * setter does nothing and createProperty always returns null. Code completion passes through a
 * requestor filter that drops slots flagged as config, so only ordinary members are listed.
 */
package com.rallemex.js.model;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Read-only view of a prototype object.
 */
public class PrototypeObject implements JSObject {
	/**
	 * Every read dereferences this without a check, so it must not be null.
	 */
	private JSObject proto;

	public PrototypeObject(JSObject proto) {
		this.proto = proto;
	}

	/*
	 * @see com.rallemex.js.model.JSObject#createProperty(com.rallemex.js.model.JSObject, java.lang.String)
	 */
	public JSObject createProperty(JSObject scope, String name) {
		// Returns null instead of delegating, so no instance is ever created through this view.
		return null;
	}

	/*
	 * @see com.rallemex.js.model.JSObject#getClassName()
	 */
	public String getClassName() {
		return proto.getClassName();
	}

	/*
	 * @see com.rallemex.js.model.JSObject#getLocalSlot(java.lang.String)
	 */
	public ISlot getLocalSlot(String key) {
		return proto.getLocalSlot(key);
	}

	/*
	 * @see com.rallemex.js.model.JSObject#getParentScope()
	 */
	public JSObject getParentScope() {
		return proto.getParentScope();
	}

	/*
	 * @see com.rallemex.js.model.JSObject#getProperty(java.lang.String)
	 */
	public JSObject getProperty(String key) {
		return proto.getProperty(key);
	}

	/*
	 * @see com.rallemex.js.model.JSObject#getPrototype()
	 */
	public JSObject getPrototype() {
		return proto.getPrototype();
	}

	/*
	 * @see com.rallemex.js.model.JSObject#getSlot(java.lang.String)
	 */
	public ISlot getSlot(String key) {
		// Sees the held object's own and inherited slots exactly as the held object does.
		return proto.getSlot(key);
	}

	/*
	 * @see com.rallemex.js.model.JSObject#getValue()
	 */
	public Object getValue() {
		return proto.getValue();
	}

	/*
	 * @see com.rallemex.js.model.JSObject#hasProperty(java.lang.String)
	 */
	public boolean hasProperty(String key) {
		return proto.hasProperty(key);
	}

	/*
	 * @see com.rallemex.js.model.JSObject#prototype()
	 */
	public int prototype() {
		return proto.prototype();
	}

	/*
	 * @see com.rallemex.js.model.JSObject#setClassName(java.lang.String)
	 */
	public void setClassName(String name) {
	}

	/*
	 * @see com.rallemex.js.model.JSObject#setParentScope(com.rallemex.js.model.JSObject)
	 */
	public void setParentScope(JSObject parent) {
	}

	/*
	 * @see com.rallemex.js.model.JSObject#setProperty(java.lang.String, com.rallemex.js.model.JSObject)
	 */
	public void setProperty(String key, JSObject property) {
	}

	/*
	 * @see com.rallemex.js.model.JSObject#setPrototype(com.rallemex.js.model.JSObject)
	 */
	public void setPrototype(JSObject prototype) {
	}

	/*
	 * @see com.rallemex.js.model.JSObject#setValue(java.lang.Object)
	 */
	public void setValue(Object value) {
	}

	/*
	 * @see com.rallemex.js.model.JSObject#codeComplete(com.rallemex.js.model.ICompletionRequestor, int)
	 */
	public void codeComplete(ICompletionRequestor requestor, int flags) {
		// A requestor that already filters is reused so nested prototype views do not stack
		// filters.
		if (!(requestor instanceof PrototypeCompletionRequestor)) {
			requestor = new PrototypeCompletionRequestor(requestor);
		}
		proto.codeComplete(requestor, flags);
	}

	public void codeComplete(ICompletionRequestor requestor) {
		// This form always adds a filter, even around one that already filters.
		proto.codeComplete(new PrototypeCompletionRequestor(requestor));
	}

	/**
	 * Delegate requestor that skips config slots
	 */
	private static class PrototypeCompletionRequestor
			implements ICompletionRequestor {

		/**
		 * Receives everything except config slots.
		 */
		private ICompletionRequestor requestor;

		public PrototypeCompletionRequestor(ICompletionRequestor requestor) {
			this.requestor = requestor;
		}

		/*
		 * @see com.rallemex.js.model.ICompletionRequestor#accept(com.rallemex.js.model.JSObject)
		 */
		public boolean accept(JSObject slot) {
			// The object-level gate passes through unchanged; filtering happens per slot.
			return requestor.accept(slot);
		}

		/*
		 * @see com.rallemex.js.model.ICompletionRequestor#accept(com.rallemex.js.model.JSObject, java.lang.String, com.rallemex.js.model.ISlot)
		 */
		public void accept(JSObject scope, String key, ISlot slot) {
			// Identity comparison with the shared Boolean.TRUE instance: such a slot is dropped,
			// while null, Boolean.FALSE or any other value passes.
			if (Boolean.TRUE != slot.getData(ISlot.P_CONFIG)) {
				requestor.accept(scope, key, slot);
			}
		}

		/*
		 * @see com.rallemex.js.model.ICompletionRequestor#getCompletionProposals()
		 */
		public ICompletionProposal[] getCompletionProposals() {
			// The remaining calls forward unchanged, so proposals collect in the wrapped
			// requestor.
			return requestor.getCompletionProposals();
		}

		/*
		 * @see com.rallemex.js.model.ICompletionRequestor#setNewExpression(boolean)
		 */
		public void setNewExpression(boolean newExpression) {
			requestor.setNewExpression(newExpression);
		}

		/*
		 * @see com.rallemex.js.model.ICompletionRequestor#setOffset(int)
		 */
		public void setOffset(int offset) {
			requestor.setOffset(offset);
		}

		/*
		 * @see com.rallemex.js.model.ICompletionRequestor#setPrefix(char[])
		 */
		public void setPrefix(char[] prefix) {
			requestor.setPrefix(prefix);
		}
	}
}
