/*
 * Static helpers that append or insert HTML fragments into a caller's StringBuffer. A page is
 * built by calling a prolog, then content helpers (paragraphs, small headers, bullet lists), then
 * the epilog. The content helpers add text as given, so callers escape it first with
 * convertToHTMLContent.
 */
package com.rallemex.ui.text.html;

import java.io.IOException;
import java.io.Reader;

/**
 * Builds the small HTML pages of hovers and documentation.
 */
public class HTMLPrinter {

	private HTMLPrinter() {
	}

	/**
	 * Escapes the characters that have a meaning in HTML.
	 */
	public static String convertToHTMLContent(String content) {
		// Null passes through, so callers can chain this into helpers that skip null.
		if (content == null)
			return null;
		// The buffer is created only at the first character that needs escaping. Text with none is
		// returned as the same instance.
		StringBuffer buf = null;
		for (int i = 0; i < content.length(); i++) {
			char c = content.charAt(i);
			String rep;
			switch (c) {
			case '&':
				rep = "&amp;";
				break;
			case '<':
				rep = "&lt;";
				break;
			case '>':
				rep = "&gt;";
				break;
			case '"':
				rep = "&quot;";
				break;
			default:
				rep = null;
			}
			if (rep != null) {
				if (buf == null) {
					buf = new StringBuffer(content.length() + 16);
					// Copies the unescaped prefix once. For "a<b", at i=1 the buffer receives "a",
					// then "&lt;", then "b", giving "a&lt;b".
					buf.append(content, 0, i);
				}
				buf.append(rep);
			} else if (buf != null) {
				buf.append(c);
			}
		}
		return buf == null ? content : buf.toString();
	}

	/**
	 * Reads the whole reader, or returns <code>null</code> on an I/O error.
	 */
	public static String read(Reader rd) {
		StringBuffer buffer = new StringBuffer();
		char[] readBuffer = new char[2048];
		try {
			int n = rd.read(readBuffer);
			// read returns -1 at end of stream, which ends the loop.
			while (n > 0) {
				buffer.append(readBuffer, 0, n);
				n = rd.read(readBuffer);
			}
			return buffer.toString();
		} catch (IOException x) {
		}
		return null;
	}

	public static void insertPageProlog(StringBuffer buffer, int position, String styleSheet) {
		StringBuffer pageProlog = new StringBuffer(120);
		pageProlog.append("<html><head>");
		// A null or empty style sheet adds no style element, leaving an empty head.
		if (styleSheet != null && styleSheet.length() > 0) {
			pageProlog.append("<style type=\"text/css\">").append(styleSheet).append("</style>");
		}
		pageProlog.append("</head><body>");
		// Inserting at a position lets the prolog go in front of content already written;
		// addPageProlog passes the current length, which appends it.
		buffer.insert(position, pageProlog.toString());
	}

	public static void insertPageProlog(StringBuffer buffer, int position) {
		insertPageProlog(buffer, position, null);
	}

	public static void addPageProlog(StringBuffer buffer) {
		insertPageProlog(buffer, buffer.length());
	}

	public static void addPageEpilog(StringBuffer buffer) {
		buffer.append("</body></html>");
	}

	public static void startBulletList(StringBuffer buffer) {
		buffer.append("<ul>");
	}

	public static void endBulletList(StringBuffer buffer) {
		buffer.append("</ul>");
	}

	public static void addBullet(StringBuffer buffer, String bullet) {
		// A null bullet adds nothing, not even an empty list item.
		if (bullet != null) {
			buffer.append("<li>");
			buffer.append(bullet);
			buffer.append("</li>");
		}
	}

	public static void addSmallHeader(StringBuffer buffer, String header) {
		if (header != null) {
			buffer.append("<h5>");
			buffer.append(header);
			buffer.append("</h5>");
		}
	}

	public static void addParagraph(StringBuffer buffer, String paragraph) {
		if (paragraph != null) {
			buffer.append("<p>");
			buffer.append(paragraph);
		}
	}

	public static void addParagraph(StringBuffer buffer, Reader paragraphReader) {
		// A null reader adds nothing. A reader that fails yields null from read, and the paragraph
		// is then skipped too.
		if (paragraphReader != null)
			addParagraph(buffer, read(paragraphReader));
	}
}
