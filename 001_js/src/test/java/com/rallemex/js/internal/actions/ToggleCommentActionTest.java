/*
 * Drives the toggle-comment action against a real source viewer that holds a document split by the
 * partitioner helper from the block comment test, with the script viewer configuration applied. A
 * dynamic proxy implements the editor the action needs and answers its calls from the viewer. Each
 * toggle call moves the selection, runs the action and returns the whole text, so every assertion
 * starts from the text the previous toggle left behind.
 */
package com.rallemex.js.internal.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rallemex.js.text.JSPartitions;
import com.rallemex.js.text.JSSourceViewerConfiguration;
import com.rallemex.ui.text.ColorManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ResourceBundle;

import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.Test;

/**
 * Toggle Comment on a source viewer configured by the script viewer configuration: lines not all
 * commented get the "//" prefix, fully commented lines lose it. Needs a display (run under
 * xvfb-run).
 */
public class ToggleCommentActionTest {

	/** The editor the action works on: its viewer, selection and document. */
	static ITextEditor editor(final SourceViewer viewer) {
		// The proxy implements both ITextEditor and IDocumentProvider, so it can return itself
		// from getDocumentProvider and then answer getDocument with the viewer's document.
		return (ITextEditor) Proxy.newProxyInstance(ToggleCommentActionTest.class.getClassLoader(),
				new Class[] { ITextEditor.class, IDocumentProvider.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						String name = method.getName();
						// The requested adapter class is not checked, so every getAdapter call
						// gets the viewer's text operation target.
						if ("getAdapter".equals(name))
							return viewer.getTextOperationTarget();
						if ("getSelectionProvider".equals(name))
							return viewer.getSelectionProvider();
						if ("getDocumentProvider".equals(name))
							return proxy;
						if ("getDocument".equals(name))
							return viewer.getDocument();
						// Of the methods returning boolean, only isEditable answers true; the
						// other boolean queries answer false, and every remaining method returns
						// null.
						if (method.getReturnType() == boolean.class)
							return Boolean.valueOf("isEditable".equals(name));
						return null;
					}
				});
	}

	/**
	 * The selection is set on the viewer first because the action takes its selection from the
	 * viewer's selection provider when it runs.
	 */
	static String toggle(ToggleCommentAction action, SourceViewer viewer, int offset, int length) {
		viewer.setSelectedRange(offset, length);
		action.run();
		return viewer.getDocument().get();
	}

	@Test
	public void togglesLineComments() {
		Shell shell = new Shell(Display.getDefault());
		ColorManager colors = new ColorManager();
		try {
			SourceViewer viewer = new SourceViewer(shell, null, SWT.NONE);
			Document doc = BlockCommentActionTest.partitioned("a();\n  b('x');\nc();");
			viewer.setDocument(doc);
			JSSourceViewerConfiguration configuration = new JSSourceViewerConfiguration(null, colors,
					new PreferenceStore(), JSPartitions.JS_PARTITIONING);
			viewer.configure(configuration);
			ToggleCommentAction action = new ToggleCommentAction(
					ResourceBundle.getBundle("com.rallemex.js.internal.actions.messages"), "ToggleComment_",
					editor(viewer));
			// The action gets the same configuration that viewer.configure has already applied to
			// the viewer.
			action.configure(viewer, configuration);
			// update computes the enabled state, which the assertion below needs to be true before
			// any run.
			action.update();
			assertTrue(action.isEnabled());

			assertEquals("//a();\n//  b('x');\nc();", toggle(action, viewer, 2, 8));
			assertEquals("a();\n  b('x');\nc();", toggle(action, viewer, 3, 8));
			// one line commented, one not: both are commented
			toggle(action, viewer, 0, 0);
			assertEquals("////a();\n//  b('x');\nc();", toggle(action, viewer, 0, 10));
		} finally {
			// The colours and the shell are disposed even when an assertion fails.
			colors.dispose();
			shell.dispose();
		}
	}
}
