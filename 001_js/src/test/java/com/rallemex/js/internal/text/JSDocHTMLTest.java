/*
 * Cuts a doc comment out of a larger source, reads it through the comment reader and the HTML
 * converter, and checks fragments of the resulting HTML.
 */
package com.rallemex.js.internal.text;

import static org.junit.Assert.assertTrue;

import java.io.Reader;

import org.junit.Test;

/**
 * Hover documentation: a doc comment is read without its markers and its tags become sections.
 */
public class JSDocHTMLTest {

	@Test
	public void convertsDocComment() throws Exception {
		String source = "x; /**\n * Adds two numbers, see {@link Math}.\n *\n * @param {Number} a the first\n"
				+ " * @param b\n * @return the sum\n */ function add(a, b) {}";
		int start = source.indexOf("/**");
		int end = source.indexOf("*/") + 2;
		Reader reader = new JSDoc2HTMLTextReader(new JSDocCommentReader(source, start, end));
		StringBuffer sb = new StringBuffer();
		// The small buffer makes the output arrive over many reads.
		char[] buf = new char[16];
		for (int n; (n = reader.read(buf, 0, buf.length)) != -1;)
			sb.append(buf, 0, n);
		String html = sb.toString();

		assertTrue(html, html.startsWith("Adds two numbers, see <code>Math</code>."));
		assertTrue(html, html.indexOf("<b>a</b> <code>Number</code> the first") != -1);
		assertTrue(html, html.indexOf("<dd>the sum</dd>") != -1);
		assertTrue(html, html.indexOf('*') == -1 && html.indexOf("@param") == -1);
	}
}
