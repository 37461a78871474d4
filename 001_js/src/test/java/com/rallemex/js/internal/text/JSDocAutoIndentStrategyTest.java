package com.rallemex.js.internal.text;

import static org.junit.Assert.assertEquals;

import com.rallemex.js.internal.TestPlugin;
import com.rallemex.js.parser.LexerProvider;
import com.rallemex.js.text.JSPartitions;

import org.eclipse.jface.text.Document;
import org.junit.Test;

/**
 * Enter in a JSDoc comment, in smart insert mode: inside the comment the " * " prefix continues;
 * after a new "/**" the comment is closed and, the source being reparsed, the function below gets
 * its @param and @return tags.
 */
public class JSDocAutoIndentStrategyTest {

	static String enter(Document doc, int offset) throws Exception {
		TestPlugin.get();
		JSDocAutoIndentStrategy strategy = new JSDocAutoIndentStrategy(JSPartitions.JS_PARTITIONING) {
			protected boolean isSmartMode() {
				return true;
			}
		};
		LexerProvider provider = new LexerProvider();
		provider.setDocument(doc);
		strategy.setLexerProvider(provider);
		JSAutoIndentStrategyTest.Command c = new JSAutoIndentStrategyTest.Command(offset, 0, "\n");
		strategy.customizeDocumentCommand(doc, c);
		doc.replace(c.offset, c.length, c.text);
		return doc.get();
	}

	@Test
	public void continuesAndGeneratesTags() throws Exception {
		Document doc = JSColoringTest.partitioned("\t/**\n\t * Adds.\n\t */");
		assertEquals("\t/**\n\t * Adds.\n\t * \n\t */", enter(doc, doc.get().indexOf(".") + 1));

		String code = "function add(a, b) {\n\tif (a) return 'x';\n\treturn a + b;\n}\n";
		doc = JSColoringTest.partitioned("/**\n" + code);
		assertEquals("/**\n * \n * @param {} a\n * @param {} b\n * @return {String}\n */\n" + code, enter(doc, 3));
	}
}
