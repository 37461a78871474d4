/*
 * Formats script source in two ways. One is a multi-pass content formatter built like the editor's
 * format action, where the code strategy runs over the document and the comment strategy then
 * formats each doc, line and block comment partition. The other calls CodeFormatterUtil directly
 * with a kind number. Each test starts from the default settings map, overrides single option
 * keys, and compares the exact output, tabs and line breaks included.
 */
package com.rallemex.js.internal.formatter;

import static org.junit.Assert.assertEquals;

import com.rallemex.js.formatter.CodeFormatterUtil;
import com.rallemex.js.formatter.DefaultCodeFormatterConstants;
import com.rallemex.js.internal.TestPlugin;
import com.rallemex.js.text.JSDocumentSetupParticipant;

import java.util.Map;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.formatter.FormattingContextProperties;
import org.eclipse.jface.text.formatter.IFormattingContext;
import org.eclipse.jface.text.formatter.MultiPassContentFormatter;
import org.junit.Test;

public class FormatterTest {

	/** Formats a document the way the editor's format action does: master and comment strategies. */
	private static String formatInEditor(String text, Map options) {
		Document document = new Document(text);
		TestPlugin.get();
		// The set-up participant installs the partitioner on the document, and the formatter below
		// looks up the comment partitions through it.
		new JSDocumentSetupParticipant().setup(document);

		// This partitioning name must be the one the set-up participant registers. The slave
		// strategies are keyed by the comment content types, so any other name would leave the
		// comments to the master strategy alone.
		MultiPassContentFormatter formatter = new MultiPassContentFormatter("___js_partitioning", IDocument.DEFAULT_CONTENT_TYPE);
		formatter.setMasterStrategy(new JSFormattingStrategy());
		formatter.setSlaveStrategy(new CommentFormattingStrategy(), "__js_jsdoc");
		formatter.setSlaveStrategy(new CommentFormattingStrategy(), "__js_singleline_comment");
		formatter.setSlaveStrategy(new CommentFormattingStrategy(), "__js_multiline_comment");
		IFormattingContext context = new CommentFormattingContext();
		context.setProperty(FormattingContextProperties.CONTEXT_PREFERENCES, options);
		// A true CONTEXT_DOCUMENT property asks the JFace formatter to format the whole document
		// rather than a region.
		context.setProperty(FormattingContextProperties.CONTEXT_DOCUMENT, Boolean.TRUE);
		formatter.format(document, context);
		return document.get();
	}

	private static String format(String text, Map options) {
		// Formats the whole text at indentation 0 with "\n" between lines; the kind numbers used
		// here and below are passed straight through.
		return CodeFormatterUtil.format(8, text, 0, null, "\n", options);
	}

	@Test
	public void formatsCodeWithDefaultOptions() {
		String result = formatInEditor("function f(a,b){if(a){return b}}", DefaultCodeFormatterConstants.getJavaScriptSettings());
		// Defaults: a tab per level, a space after each comma and before "{", and the statement
		// with no semicolon is kept as written.
		assertEquals("function f(a, b) {\n\tif (a) {\n\t\treturn b\n\t}\n}", result);
	}

	@Test
	public void formatsComments() {
		String source = "function f(){\n/**   Adds.\n   *@param a first\n*/\nreturn 1;//one\n}";
		// The doc comment is indented to the function body and opened onto separate lines. A blank
		// " *" line comes before the tags, and the @param description wraps under its tag. The
		// line comment gets a space after "//".
		String expected = "function f() {\n\t/**\n\t * Adds.\n\t *\n\t * @param a\n\t *            first\n\t */\n\treturn 1;// one\n}";
		assertEquals(expected, formatInEditor(source, DefaultCodeFormatterConstants.getJavaScriptSettings()));
	}

	@Test
	public void commentOptionOffLeavesCommentAlone() {
		Map options = DefaultCodeFormatterConstants.getJavaScriptSettings();
		// With line comment formatting off, the space that formatsComments inserts after "//" is
		// not added.
		options.put("com.rallemex.js.formatter.comment.format_line_comments", "false");
		assertEquals("//one", CodeFormatterUtil.format(16, "//one", 0, null, "\n", options));
	}

	@Test
	public void bracePositionAndSpaces() {
		Map options = DefaultCodeFormatterConstants.getJavaScriptSettings();
		options.put("com.rallemex.js.formatter.brace_position_for_method_declaration", "next_line");
		options.put("com.rallemex.js.formatter.tabulation.char", "space");
		options.put("com.rallemex.js.formatter.tabulation.size", "2");
		// next_line moves the function's brace onto its own line, and space tabulation of size 2
		// indents the body by two spaces instead of a tab.
		assertEquals("function f()\n{\n  x = [1, 2];\n}", format("function f(){x=[1,2];}", options));
	}

	@Test
	public void keepsLineBreaksThatEndStatements() {
		// no semicolons: joining the lines would change the program
		assertEquals("a = 1\nb = -a\nc++", format("a=1\nb=-a\nc ++", DefaultCodeFormatterConstants.getJavaScriptSettings()));
	}

	@Test
	public void controlBodiesAndElse() {
		Map options = DefaultCodeFormatterConstants.getJavaScriptSettings();
		options.put("com.rallemex.js.formatter.insert_new_line_before_else_in_if_statement", "insert");
		// The unbraced body "b();" moves onto its own indented line, and the option puts "else" on
		// a new line after it.
		assertEquals("if (a)\n\tb();\nelse {\n\tc();\n}", format("if(a) b(); else {c();}", options));
	}

	@Test
	public void caseBlockBraceStaysOnLabelAndDotNumberIsOperand() {
		// brace_position_for_block_in_case defaults to end_of_line; ".5" is an operand, so "+" is binary
		assertEquals("switch (k) {\n\tcase 1 : {\n\t\ta = .5 + b;\n\t}\n}", format("switch(k){case 1:{a=.5+b;}}", DefaultCodeFormatterConstants.getJavaScriptSettings()));
	}

	@Test
	public void unbalancedSourceIsLeftUnchanged() {
		// Source with unclosed brackets comes back exactly as given.
		assertEquals("if(a){b(", format("if(a){b(", DefaultCodeFormatterConstants.getJavaScriptSettings()));
	}
}
