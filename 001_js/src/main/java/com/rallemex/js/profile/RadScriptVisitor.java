/*
 * Supplies the inherited visitor with a fixed framework directory and the rx namespace, and
 * returns each given directory path alone in a one-element array.
 */
package com.rallemex.js.profile;

public class RadScriptVisitor extends QXDVisitor implements ProfileVisitorExt {

	private static final char[] NS_RX = "rx".toCharArray();
	private static final String RX_DIR = "framework\\source\\class\\rx";

	public String[] handleDirectory(String path) {
		return new String[] { path };
	}

	protected String getFrameworkDir() {
		return RX_DIR;
	}

	protected char[] getFrameworkNamespace() {
		return NS_RX;
	}

}
