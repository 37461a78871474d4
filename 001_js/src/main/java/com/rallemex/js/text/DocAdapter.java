/*
 * Exposes a named slot as documentation, using the slot's comment data when it is itself
 * documentation and falling back to JSTextHover otherwise.
 */
package com.rallemex.js.text;

import com.rallemex.js.internal.text.hover.JSTextHover;
import com.rallemex.js.model.ISlot;
import com.rallemex.ui.text.IDocumentation;
import com.rallemex.ui.text.html.HTMLPrinter;

public class DocAdapter implements IDocumentation {

	private ISlot slot;
	private String name;
	public DocAdapter(String name, ISlot slot) {
		this.name = name;
		this.slot = slot;
	}
	public String getDocument() {
		return null;
	}

	public String getDocumentAsHTML() {
		Object c = slot.getData(ISlot.P_COMMENT);
		if(c instanceof IDocumentation){
			String header = JSTextHover.getHeader(name, slot);
			String body = ((IDocumentation)c).getDocumentAsHTML();
			// Without a header, the comment's HTML is returned as is, even if null.
			if(header == null) return body;
			StringBuffer buffer = new StringBuffer();
			HTMLPrinter.addSmallHeader(buffer, header);
			// A null body leaves only the header.
			if(body != null) buffer.append(body);
			return buffer.toString();
		}
		// Covers comments that are missing or not documentation.
		return JSTextHover.getHoverInfo(name, slot);
	}

	public String getStyleSheet() {
		Object c = slot.getData(ISlot.P_COMMENT);
		if(c instanceof IDocumentation){
			return ((IDocumentation)c).getStyleSheet();
		}
		// Only comments that are documentation supply a style sheet.
		return null;
	}

}
