package com.rallemex.js.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.rallemex.as.core.compiler.IProblem;
import com.rallemex.as.internal.compiler.ast.CompilationUnitDeclaration;
import com.rallemex.js.internal.text.JSReconciler;
import com.rallemex.js.model.IASTListener;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * Syntax errors as the JS editor gets them for its annotations: the reconciler parses the document
 * through the editor's lexer provider (syntax errors reported), and each AST the provider hands
 * its listener carries the problems with their source positions, the scanner's among them; an
 * edit is reparsed. Needs a display (run under xvfb-run).
 */
public class ReconcileProblemsTest {

	@Test
	public void reportsSyntaxErrorsOnReconcile() throws Exception {
		final BlockingQueue units = new LinkedBlockingQueue();
		LexerProvider provider = new LexerProvider();
		provider.addASTListener(new IASTListener() {
			public void astAboutToBeChanged() {
			}

			public void astChanged(CompilationUnitDeclaration unit) {
				units.add(unit);
			}
		});
		provider.setReportSyntaxError(true);
		Shell shell = new Shell(Display.getDefault());
		JSReconciler reconciler = new JSReconciler(provider, false);
		try {
			String text = "var a = 1;\nvar b = (a + ;\nvar c = 2;\n";
			Document doc = new Document(text);
			TextViewer viewer = new TextViewer(shell, SWT.NONE);
			viewer.setDocument(doc);
			reconciler.setDelay(50);
			reconciler.install(viewer);

			IProblem[] problems = problems(units);
			assertEquals(1, problems.length);
			assertEquals(text.indexOf(";\nvar c"), problems[0].getSourceStart());
			assertTrue(problems[0].isError());

			// an edit mends the second line and breaks the last one
			doc.replace(text.indexOf(";\nvar c"), ";\nvar c = 2".length(), "1);\nvar c = ");
			problems = problems(units);
			assertEquals(1, problems.length);
			assertEquals(2, doc.getLineOfOffset(problems[0].getSourceStart()));

			// lexical errors: a string that a line break ends, a stray character
			text = "var s = \"abc\nvar t = 1;\n";
			doc.set(text);
			problems = problems(units);
			assertEquals(1, problems.length);
			assertEquals(text.indexOf('"'), problems[0].getSourceStart());
			assertEquals(text.indexOf('\n') - 1, problems[0].getSourceEnd());
			text = "var a = 1; #";
			doc.set(text);
			problems = problems(units);
			assertEquals(1, problems.length);
			assertEquals(text.indexOf('#'), problems[0].getSourceStart());
			assertTrue(problems[0].isError());
		} finally {
			reconciler.uninstall();
			shell.dispose();
		}
	}

	static IProblem[] problems(BlockingQueue units) throws InterruptedException {
		CompilationUnitDeclaration unit = (CompilationUnitDeclaration) units.poll(10, TimeUnit.SECONDS);
		assertNotNull(unit);
		return unit.compilationResult.getProblems();
	}
}
