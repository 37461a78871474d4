package com.rallemex.js.model;

/**
 * Doc comment with "@param {T} root.prop" entries.
 */
public interface JSDocEx extends JSDoc {

	/**
	 * A property of a parameter: qname is the root parameter, name the property. start and end are
	 * inclusive offsets of the property name.
	 */
	public static class QParam extends JSDoc.Param {
		public String qname;
		public int start;
		public int end;

		public QParam(JSDoc.Param p) {
			qname = p.name;
			name = p.name;
			types = p.types;
			comment = p.comment;
			optional = p.optional;
		}
	}

	public QParam[] getPropertyParameter(String root);
}
