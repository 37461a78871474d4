package com.rallemex.ui.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.junit.Test;

public class AutoEditStrategyTest {

	private static class Strategy extends AutoEditStrategy {
		Strategy() {
			super("___js_partitioning");
		}
	}

	@Test
	public void lineIndentationAndDelimiters() throws Exception {
		IDocument doc = new Document("a\n\t  var s = 'x';\n  ");
		Strategy s = new Strategy();
		assertEquals("\t  ", s.getLineIndentation(doc, 10));
		assertEquals("", s.getLineIndentation(doc, 0));
		// offset at the end of the document belongs to the last line
		assertEquals("  ", s.getLineIndentation(doc, doc.getLength()));
		assertTrue(s.isLineDelimiter(doc, "\n"));
		assertTrue(s.isLineDelimiter(doc, "\r\n"));
		assertFalse(s.isLineDelimiter(doc, "x\n"));
	}
}
