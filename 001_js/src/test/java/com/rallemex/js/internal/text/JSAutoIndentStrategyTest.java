package com.rallemex.js.internal.text;

import static org.junit.Assert.assertEquals;

import com.rallemex.js.text.JSPartitions;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentCommand;
import org.junit.Test;

/**
 * Auto-indent in code: Enter after an open brace indents one level (closing the brace), and a
 * typed '}' moves back to its '{' line; braces in strings do not count.
 */
public class JSAutoIndentStrategyTest {

	static class Command extends DocumentCommand {
		Command(int offset, int length, String text) {
			this.offset = offset;
			this.length = length;
			this.text = text;
			this.caretOffset = -1;
			this.doit = true;
			this.shiftsCaret = true;
		}
	}

	static String apply(Document doc, Command c) throws Exception {
		new JSAutoIndentStrategy(new Partitioner(JSPartitions.JS_PARTITIONING)).customizeDocumentCommand(doc, c);
		doc.replace(c.offset, c.length, c.text);
		return doc.get();
	}

	@Test
	public void indentsAndClosesBlocks() throws Exception {
		Document doc = JSColoringTest.partitioned("\tif (a) {");
		assertEquals("\tif (a) {\n\t\t\n\t}", apply(doc, new Command(doc.getLength(), 0, "\n")));

		// between a pair the closing bracket goes to its own line
		doc = JSColoringTest.partitioned("f(function() {}");
		assertEquals("f(function() {\n\t\n}", apply(doc, new Command(14, 0, "\n")));

		// a plain line keeps its indentation; a '{' in a string opens nothing
		doc = JSColoringTest.partitioned("  x = '{';");
		assertEquals("  x = '{';\n  ", apply(doc, new Command(doc.getLength(), 0, "\n")));

		doc = JSColoringTest.partitioned("\tif (a) {\n\t\tb();\n\t\t");
		assertEquals("\tif (a) {\n\t\tb();\n\t}", apply(doc, new Command(doc.getLength(), 0, "}")));
	}
}
