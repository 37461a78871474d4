package com.rallemex.js.internal.text;

import static org.junit.Assert.assertEquals;

import com.rallemex.js.internal.TestPlugin;
import com.rallemex.js.text.JSPartitions;

import org.eclipse.jface.text.Document;
import org.junit.Test;

/**
 * Enter inside a string literal, in smart insert mode, splits it into two literals joined by '+',
 * with the same quote; the second one is indented further unless the string starts its line. After
 * a backslash the newline stays a line continuation.
 */
public class JSStringAutoIndentStrategyTest {

	static String enter(String text, int offset) throws Exception {
		TestPlugin.get();
		Document doc = JSColoringTest.partitioned(text);
		JSStringAutoIndentStrategy strategy = new JSStringAutoIndentStrategy(JSPartitions.JS_PARTITIONING) {
			protected boolean isSmartMode() {
				return true;
			}
		};
		JSAutoIndentStrategyTest.Command c = new JSAutoIndentStrategyTest.Command(offset, 0, "\n");
		strategy.customizeDocumentCommand(doc, c);
		doc.replace(c.offset, c.length, c.text);
		return doc.get();
	}

	@Test
	public void splitsStrings() throws Exception {
		String text = "  var s = \"hello world\";";
		assertEquals("  var s = \"hello\" +\n  \t\t\" world\";", enter(text, text.indexOf(" world")));

		text = "\t'abcd'";
		assertEquals("\t'ab' +\n\t'cd'", enter(text, text.indexOf("cd")));

		text = "x = 'ab\\cd';";
		assertEquals("x = 'ab\\\ncd';", enter(text, text.indexOf("cd")));
	}
}
