package com.rallemex.js.internal.text;

import static org.junit.Assert.assertEquals;

import com.rallemex.as.internal.compiler.parser.BufferedScanner;

import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * JSON folding: every object or array whose brackets lie on different lines folds from its first
 * line to its last, also when it is a member's value. Needs a display (run under xvfb-run).
 */
public class JsonFoldingTest {

	@Test
	public void foldsObjectsAndArrays() throws Exception {
		String text = "{\n  \"name\": \"x\",\n  \"list\": [1,\n    {\"a\": true}\n  ],\n  \"o\": {\n    \"b\": 1\n  }\n}\n";
		Shell shell = new Shell(Display.getDefault());
		try {
			ProjectionViewer viewer = new ProjectionViewer(shell, null, null, false, SWT.NONE);
			Document doc = new Document(text);
			viewer.setDocument(doc);
			JsonFoldingSupport support = new JsonFoldingSupport(null);
			support.install(viewer);
			BufferedScanner lexer = new BufferedScanner(6);
			lexer.setSource(text.toCharArray());
			lexer.prepare();
			Set lines = new TreeSet();
			for (Object o : support.folding(lexer)) {
				Position p = (Position) o;
				lines.add(doc.getLineOfOffset(p.offset) + "-" + (doc.getLineOfOffset(p.offset + p.length) - 1));
			}
			// the whole object, the "list" array and the "o" object
			assertEquals("[0-8, 2-4, 5-7]", lines.toString());

			// while typing: two unclosed openers on one line fold from that line to the end
			text = "{\"a\": [\n1,\n";
			doc.set(text);
			lexer.setSource(text.toCharArray());
			lexer.prepare();
			assertEquals(1, support.folding(lexer).size());
		} finally {
			shell.dispose();
		}
	}
}
