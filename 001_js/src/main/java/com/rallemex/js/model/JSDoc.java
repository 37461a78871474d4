package com.rallemex.js.model;

/**
 * A doc comment, parsed on first use.
 */
public interface JSDoc {
	/**
	 * Tag names offered after '@', without the '@'.
	 */
	public static final String[] TAGS = {
		"author", "class", "cfg", "constructor", "deprecated", "example", "extends", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		"hide", "include", "link", "namespace", "param", "private", "return", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		"see", "since", "static", "throws", "type", "version" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	};

	/**
	 * One @param tag.
	 */
	public static class Param {
		public String name;
		public String[] types;
		public String comment;
		public boolean optional;

		public Param() {
		}
	}

	public String getComment();

	public JSNamespace getNamespace();

	public int getNumberOfParameters();

	public Param getParameter(int index);

	public Param getParameter(String name);

	/**
	 * The @return or @type types, or null.
	 */
	public String[] getTypes();

	public boolean hasClassTag();

	public boolean hasPrivateTag();

	public boolean isValid();
}
