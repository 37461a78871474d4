package com.rallemex.js.internal.text;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads the text of a doc comment without its markers: the opening "/**", the closing "*&#47;"
 * and the leading '*' of each line are left out.
 */
public class JSDocCommentReader extends Reader {

	private final String fSource;
	private int fCurrPos;
	private final int fEndPos;
	private boolean fWasNewLine;

	/**
	 * @param source the text holding the comment
	 * @param start offset of the comment start
	 * @param end offset just past the comment end
	 */
	public JSDocCommentReader(String source, int start, int end) {
		fSource = source;
		fCurrPos = start;
		fEndPos = end;
		// skip the opening marker
		if (fSource.startsWith("/*", fCurrPos)) {
			fCurrPos += 2;
			while (fCurrPos < fEndPos && fSource.charAt(fCurrPos) == '*')
				fCurrPos++;
		}
		fWasNewLine = false;
	}

	public int read() throws IOException {
		int end = contentEnd();
		if (fCurrPos < end) {
			char ch;
			if (fWasNewLine) {
				do {
					ch = fSource.charAt(fCurrPos++);
				} while (fCurrPos < end && (ch == ' ' || ch == '\t'));
				if (ch == '*') {
					if (fCurrPos < end) {
						do {
							ch = fSource.charAt(fCurrPos++);
						} while (ch == '*' && fCurrPos < end);
					} else {
						return -1;
					}
				}
			} else {
				ch = fSource.charAt(fCurrPos++);
			}
			fWasNewLine = ch == '\n' || ch == '\r';
			return ch;
		}
		return -1;
	}

	public int read(char[] cbuf, int off, int len) throws IOException {
		int n = 0;
		while (n < len) {
			int c = read();
			if (c == -1)
				return n == 0 ? -1 : n;
			cbuf[off + n++] = (char) c;
		}
		return n;
	}

	public void close() {
	}

	/** The offset of the closing marker, or the end when the comment is open. */
	private int contentEnd() {
		if (fEndPos >= 2 && fSource.startsWith("*/", fEndPos - 2))
			return fEndPos - 2;
		return fEndPos;
	}
}
