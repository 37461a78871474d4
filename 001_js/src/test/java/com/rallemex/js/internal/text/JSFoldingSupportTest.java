/*
 * Installs folding support on a projection viewer, with a lexer provider reading the same
 * document, then switches projection on. The annotation model is rendered as sorted line ranges, a
 * trailing "c" marking collapsed ones, so the assertions do not depend on iteration order. The
 * same model is checked again after the Collapse Regions action from the context menu has run.
 */
package com.rallemex.js.internal.text;

import static org.junit.Assert.assertEquals;

import com.rallemex.js.internal.TestPlugin;
import com.rallemex.js.parser.LexerProvider;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * Script folding as the editor installs it: when projection is switched on, multi-line blocks,
 * comments and //region ... //endregion markers fold (comments start collapsed by default), and
 * the context menu's Collapse Regions action collapses the regions only. Needs a display (run
 * under xvfb-run).
 */
public class JSFoldingSupportTest {

	static String folds(Document doc, ProjectionAnnotationModel model) throws Exception {
		Set lines = new TreeSet();
		for (Iterator it = model.getAnnotationIterator(); it.hasNext();) {
			ProjectionAnnotation a = (ProjectionAnnotation) it.next();
			int start = model.getPosition(a).offset;
			int end = start + model.getPosition(a).length;
			lines.add(doc.getLineOfOffset(start) + "-" + (doc.getLineOfOffset(end) - 1)
					+ (a.isCollapsed() ? "c" : ""));
		}
		return lines.toString();
	}

	@Test
	public void foldsBlocksCommentsAndRegions() throws Exception {
		String text = "/**\n * doc\n */\nfunction f(a) {\n\tif (a) {\n\t\treturn 1;\n\t}\n}\n"
				+ "//region helpers\nvar x = 1;\nvar y = 2;\n//endregion\nvar z;\n";
		Shell shell = new Shell(Display.getDefault());
		try {
			ProjectionViewer viewer = new ProjectionViewer(shell, null, null, false, SWT.NONE);
			Document doc = new Document(text);
			viewer.setDocument(doc, new AnnotationModel());
			LexerProvider provider = new LexerProvider();
			provider.setDocument(doc);
			JSFoldingSupport support = new JSFoldingSupport(provider);
			support.install(viewer);
			support.configure(TestPlugin.get().getPreferenceStore(), false);
			// Projection is switched on only after install and configure; the assertion below then
			// finds the folds already in the model.
			viewer.enableProjection();
			ProjectionAnnotationModel model = viewer.getProjectionAnnotationModel();
			assertEquals("[0-2c, 3-7, 4-6, 8-11]", folds(doc, model));

			MenuManager menu = new MenuManager();
			support.fillContextMenu(menu);
			// the second item is Collapse Regions
			((ActionContributionItem) menu.getItems()[1]).getAction().run();
			// Only the region changes to collapsed; the function and if folds stay open.
			assertEquals("[0-2c, 3-7, 4-6, 8-11c]", folds(doc, model));
		} finally {
			shell.dispose();
		}
	}
}
