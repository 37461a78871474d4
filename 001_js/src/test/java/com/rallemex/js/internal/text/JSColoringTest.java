/*
 * Checks the colouring inputs in two parts. Documents are split by a FastPartitioner over the
 * script partition scanner, and the content type is read at the first occurrence of a marker text.
 * Separately, text goes through the code scanner, and each non-whitespace token is compared by
 * identity with the token the scanner hands out for a style key. Other tests in this package reuse
 * partitioned to get documents split this way.
 */
package com.rallemex.js.internal.text;

import static org.junit.Assert.assertEquals;

import com.rallemex.js.text.JSPartitions;
import com.rallemex.js.text.JSStyleConstants;
import com.rallemex.ui.text.ColorManager;

import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.swt.widgets.Display;
import org.junit.Test;

/**
 * Colouring: the partition scanner splits the source into the script partitions, and the code
 * scanner tells the token kinds apart. The code scanner needs a display (run under xvfb-run).
 */
public class JSColoringTest {

	/**
	 * The content types the partitioner may report; text outside them is
	 * IDocument.DEFAULT_CONTENT_TYPE.
	 */
	static final String[] TYPES = { JSPartitions.JS_DOC, JSPartitions.JS_MULTI_LINE_COMMENT,
			JSPartitions.JS_SINGLE_LINE_COMMENT, JSPartitions.JS_STRING, JSPartitions.JS_REGEXP,
			JSPartitions.JS_SERVER_SIDE };

	/** A document partitioned the way the editor's document set-up does it. */
	static Document partitioned(String text) {
		Document doc = new Document(text);
		IDocumentPartitioner partitioner = new FastPartitioner(new JSPartitionScanner(), TYPES);
		// The partitioner is registered under the script partitioning name and then connected,
		// which partitions the current text.
		doc.setDocumentPartitioner(JSPartitions.JS_PARTITIONING, partitioner);
		partitioner.connect(doc);
		return doc;
	}

	/**
	 * The marker must occur in the text; with preferOpenPartitions false, an offset on a boundary
	 * takes the partition that starts there.
	 */
	static String typeAt(IDocument doc, String marker) throws Exception {
		return TextUtilities.getContentType(doc, JSPartitions.JS_PARTITIONING,
				doc.get().indexOf(marker), false);
	}

	@Test
	public void partitionsByKind() throws Exception {
		Document doc = partitioned("var s = 'a//b'; // line\n/** doc */ /* block */"
				+ " x = a / b / c; r = /ab+c/g.test(\"str\");\nif (/x/.test(s)) {}");
		assertEquals(JSPartitions.JS_STRING, typeAt(doc, "a//b"));
		assertEquals(JSPartitions.JS_SINGLE_LINE_COMMENT, typeAt(doc, "line"));
		// The offset is that of the newline ending the line comment, and the newline still belongs
		// to the comment partition.
		assertEquals(JSPartitions.JS_SINGLE_LINE_COMMENT, typeAt(doc, "\n/**"));
		assertEquals(JSPartitions.JS_DOC, typeAt(doc, "doc"));
		assertEquals(JSPartitions.JS_MULTI_LINE_COMMENT, typeAt(doc, "block"));
		// division is code, a literal after '=' or '(' is a regexp
		assertEquals(IDocument.DEFAULT_CONTENT_TYPE, typeAt(doc, "b / c"));
		// This regular expression follows "=", and the one checked next follows "(".
		assertEquals(JSPartitions.JS_REGEXP, typeAt(doc, "ab+c"));
		assertEquals(JSPartitions.JS_REGEXP, typeAt(doc, "x/"));
		assertEquals(JSPartitions.JS_STRING, typeAt(doc, "str"));

		// an edit that opens a comment re-partitions the rest of the line
		doc.replace(doc.get().indexOf("x = a"), 0, "/* ");
		// The text is searched again, so the marker is found at its shifted offset after the three
		// inserted characters.
		assertEquals(JSPartitions.JS_MULTI_LINE_COMMENT, typeAt(doc, "b / c"));
	}

	@Test
	public void escapedCrLfContinuesString() throws Exception {
		// The Java literal holds a backslash followed by CR and LF; both characters of the line
		// break are continued, so "two" stays in the string and the code after the closing quote
		// is default content.
		Document doc = partitioned("s = 'one \\\r\ntwo'; x = 1;");
		assertEquals(JSPartitions.JS_STRING, typeAt(doc, "two"));
		assertEquals(IDocument.DEFAULT_CONTENT_TYPE, typeAt(doc, "x = 1"));
	}

	@Test
	public void codeTokenKinds() {
		// The default display must exist before the colour manager and the scanner create colours.
		Display.getDefault();
		PreferenceStore store = new PreferenceStore();
		ColorManager colors = new ColorManager();
		try {
			JSCodeScanner scanner = new JSCodeScanner(colors, store);
			Document doc = new Document("return foo + class");
			scanner.setRange(doc, 0, doc.getLength());
			// "return" has a style of its own, apart from the general keyword style that
			// "function" gets below; "class" is reserved.
			assertEquals(scanner.getToken(JSStyleConstants.JS_KEYWORD_RETURN), next(scanner));
			assertEquals(scanner.getToken(JSStyleConstants.JS_DEFAULT), next(scanner));
			assertEquals(scanner.getToken(JSStyleConstants.JS_OPERATOR), next(scanner));
			assertEquals(scanner.getToken(JSStyleConstants.JS_RESERVED), next(scanner));

			doc = new Document("function f() {}");
			scanner.setRange(doc, 0, doc.getLength());
			assertEquals(scanner.getToken(JSStyleConstants.JS_KEYWORD), next(scanner));
		} finally {
			colors.dispose();
		}
	}

	/**
	 * The end-of-file token is not whitespace, so the loop stops once the range is used up.
	 */
	private static IToken next(JSCodeScanner scanner) {
		IToken token;
		do {
			token = scanner.nextToken();
		} while (token.isWhitespace());
		return token;
	}
}
