package com.rallemex.js.internal.actions;

import static org.junit.Assert.assertEquals;

import com.rallemex.js.internal.text.JSPartitionScanner;
import com.rallemex.js.text.JSPartitions;

import java.util.ResourceBundle;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.junit.Test;

/**
 * Add and remove block comment on a script document: adding merges the block comments inside the
 * selection into one, removing takes the markers off every comment the selection touches.
 */
public class BlockCommentActionTest {

	static Document partitioned(String text) {
		Document doc = new Document(text);
		IDocumentPartitioner partitioner = new FastPartitioner(new JSPartitionScanner(), new String[] {
				JSPartitions.JS_DOC, JSPartitions.JS_MULTI_LINE_COMMENT, JSPartitions.JS_SINGLE_LINE_COMMENT,
				JSPartitions.JS_STRING, JSPartitions.JS_REGEXP, JSPartitions.JS_SERVER_SIDE });
		doc.setDocumentPartitioner(JSPartitions.JS_PARTITIONING, partitioner);
		partitioner.connect(doc);
		return doc;
	}

	static void run(BlockCommentAction action, Document doc, int offset, int length) throws Exception {
		Edit.EditFactory factory = new Edit.EditFactory(doc);
		try {
			action.runInternal(new TextSelection(doc, offset, length), doc, factory);
		} finally {
			factory.release();
		}
	}

	@Test
	public void addsAndRemovesBlockComments() throws Exception {
		ResourceBundle bundle = ResourceBundle.getBundle("com.rallemex.js.internal.actions.messages");
		String text = "a(); /* x */ b('s'); c();";
		Document doc = partitioned(text);
		// the selection ends inside the string, which is taken whole
		run(new AddBlockCommentAction(bundle, "AddBlockComment_", null), doc, 0, text.indexOf("s'"));
		assertEquals("/*a();  x  b('s'*/); c();", doc.get());

		run(new RemoveBlockCommentAction(bundle, "RemoveBlockComment_", null), doc, 3, 1);
		assertEquals("a();  x  b('s'); c();", doc.get());

		// a line comment is taken to its line's end, not past its line break
		doc = partitioned("a(); // x\nb();");
		run(new AddBlockCommentAction(bundle, "AddBlockComment_", null), doc, 0, 8);
		assertEquals("/*a(); // x*/\nb();", doc.get());
	}
}
