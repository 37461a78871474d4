/*
 * Formats annotation hover messages as HTML pages built with HTMLPrinter. A single message becomes
 * one escaped paragraph and several messages become an escaped bullet list, each wrapped in the
 * page prolog and epilog.
 */
package com.rallemex.ui.text;

import com.rallemex.ui.text.html.HTMLPrinter;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.text.source.DefaultAnnotationHover;

/**
 * An annotation hover that gives its messages as HTML: one message as a paragraph, several as a
 * bullet list.
 */
public class HTMLAnnotationHover extends DefaultAnnotationHover {

	public HTMLAnnotationHover() {
		super();
	}

	@Override
	protected String formatSingleMessage(String message) {
		StringBuffer buffer = new StringBuffer();
		HTMLPrinter.addPageProlog(buffer);
		// Escaping first keeps characters such as '<' or '&' in a message from being read as
		// markup.
		HTMLPrinter.addParagraph(buffer, HTMLPrinter.convertToHTMLContent(message));
		HTMLPrinter.addPageEpilog(buffer);
		return buffer.toString();
	}

	@Override
	protected String formatMultipleMessages(List messages) {
		StringBuffer buffer = new StringBuffer();
		HTMLPrinter.addPageProlog(buffer);
		HTMLPrinter.startBulletList(buffer);
		// Each element is cast to String, so a non-String element throws ClassCastException. A
		// null element escapes to null, and addBullet then skips it.
		for (Iterator e = messages.iterator(); e.hasNext();)
			HTMLPrinter.addBullet(buffer, HTMLPrinter.convertToHTMLContent((String) e.next()));
		HTMLPrinter.endBulletList(buffer);
		HTMLPrinter.addPageEpilog(buffer);
		return buffer.toString();
	}
}
