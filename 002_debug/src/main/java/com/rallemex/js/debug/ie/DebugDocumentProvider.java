/*
 * Lazily obtains and caches the debug document behind this COM object through vtable slot 5, links
 * it back to its node when the provider is itself a DebugApplicationNode, and disposes the
 * document before itself.
 */
package com.rallemex.js.debug.ie;

import org.eclipse.swt.internal.ole.win32.COM;

public class DebugDocumentProvider extends DebugDocumentInfo {

	private DebugDocument document;

	public DebugDocumentProvider(int address) {
		super(address);
	}

	public DebugDocument getDocument() {
		if (document == null) {
			checkHanlde();
			int[] l = new int[1];
			if (COM.S_OK == COM.VtblCall(5 /* GetDocument */, getAddress(), l)) {
				document = DebugDocument.create(l[0]);
				if (document != null && (this instanceof DebugApplicationNode)) {
					document.setDebugApplicationNode((DebugApplicationNode) this);
				}
			}
		}
		return document;
	}

	public void dispose() {
		if (document != null) {
			document.dispose();
			document = null;
		}
		super.dispose();
	}
}
