package com.rallemex.js.internal.text;

import static org.junit.Assert.assertEquals;

import com.rallemex.js.text.JSPartitions;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * Double-click selection in code: beside a bracket the inside of the pair is selected, elsewhere
 * the word. Needs a display (run under xvfb-run).
 */
public class JSDoubleClickTest {

	@Test
	public void selectsPairOrWord() {
		Shell shell = new Shell(Display.getDefault());
		try {
			String text = "call(first, ')', [x]);";
			TextViewer viewer = new TextViewer(shell, SWT.NONE);
			viewer.setDocument(JSColoringTest.partitioned(text));
			JSDoubleClickStrategy strategy = new JSDoubleClickStrategy(
					new Partitioner(JSPartitions.JS_PARTITIONING));

			viewer.setSelectedRange(text.indexOf('(') + 1, 0);
			strategy.doubleClicked(viewer);
			assertEquals(new Point(5, text.indexOf(");") - 5), viewer.getSelectedRange());

			viewer.setSelectedRange(text.indexOf("irst"), 0);
			strategy.doubleClicked(viewer);
			assertEquals(new Point(text.indexOf("first"), 5), viewer.getSelectedRange());

			// caret after the last character: the word ending the document
			viewer.setDocument(JSColoringTest.partitioned("a = last"));
			viewer.setSelectedRange(8, 0);
			strategy.doubleClicked(viewer);
			assertEquals(new Point(4, 4), viewer.getSelectedRange());
		} finally {
			shell.dispose();
		}
	}
}
