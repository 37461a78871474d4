/*
 * Runs the code content assist processor on a text viewer whose document is read through a lexer
 * provider bound to an initialized model context. The JSDoc processor then runs on a document with
 * no partitioner attached. Proposals are reduced to sorted display strings, so the assertions test
 * membership without depending on order.
 */
package com.rallemex.js.internal.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rallemex.js.internal.TestPlugin;
import com.rallemex.js.model.Context;
import com.rallemex.js.model.ILexerContext;
import com.rallemex.js.model.ILexerProvider;
import com.rallemex.js.parser.LexerProvider;
import com.rallemex.js.text.JSPartitions;

import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * Content assist in code offers the keywords and the default templates matching the typed prefix
 * (none after a member access); in a JSDoc comment, after "@", the tags. Needs a display (run under
 * xvfb-run).
 */
public class ContentAssistProcessorTest {

	static Set names(ICompletionProposal[] proposals) {
		Set names = new TreeSet();
		// A null proposal array gives an empty set, so the assertions below never fail on a
		// missing array.
		for (int i = 0; proposals != null && i < proposals.length; i++)
			names.add(proposals[i].getDisplayString());
		return names;
	}

	static Set code(TextViewer viewer, Context context, String text) {
		Document doc = new Document(text);
		viewer.setDocument(doc);
		final LexerProvider provider = new LexerProvider();
		provider.setContext(context);
		provider.setDocument(doc);
		// The lexer context returns the same provider for every offset and has no path.
		JSContentAssistProcessor processor = new JSContentAssistProcessor(new ILexerContext() {
			public ILexerProvider getLexerProvider(int offset) {
				return provider;
			}

			public IPath getPath() {
				return null;
			}
		}, new Partitioner(JSPartitions.JS_PARTITIONING));
		// Completion is asked for at the end of the text, so the prefix is whatever was typed
		// last.
		return names(processor.computeCompletionProposals(viewer, text.length()));
	}

	@Test
	public void offersTemplatesKeywordsAndTags() {
		TestPlugin.get();
		Context context = new Context();
		context.initialize();
		Shell shell = new Shell(Display.getDefault());
		try {
			TextViewer viewer = new TextViewer(shell, SWT.NONE);
			// With the prefix "fo" in a function body, the keyword "for" and the two templates
			// whose names start with "for" are offered, and "while" is filtered out.
			Set names = code(viewer, context, "var list = [];\nfunction f() {\n\tfo");
			assertTrue(names.toString(), names.contains("for"));
			assertTrue(names.toString(), names.contains("for - iterate over array"));
			assertTrue(names.toString(), names.contains("forin - iterate over the properties of an object"));
			assertTrue(names.toString(), !names.contains("while"));

			// After the member access "list." neither the keyword nor the template is offered.
			names = code(viewer, context, "var list = [];\nlist.fo");
			assertTrue(names.toString(), !names.contains("for") && !names.contains("for - iterate over array"));

			String text = "/**\n * @pa";
			viewer.setDocument(new Document(text));
			JSDocContentAssistProcessor tags = new JSDocContentAssistProcessor();
			assertEquals("[param]", names(tags.computeCompletionProposals(viewer, text.length())).toString());
			// The text is 10 characters long, so offset 8 lies right after "@". With an empty tag
			// prefix all 20 tags come back, while offset 7, before "@", gives null.
			assertEquals(20, tags.computeCompletionProposals(viewer, text.length() - 2).length);
			assertNull(tags.computeCompletionProposals(viewer, text.length() - 3));
		} finally {
			shell.dispose();
		}
	}
}
