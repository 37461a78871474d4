/*
 * Installs the parameter list validator for a call at the given offset, over a document split by
 * the shared partitioner helper and reached through a proxy viewer. The tests check where the hint
 * stays valid and which parameter is styled bold.
 */
package com.rallemex.js.internal.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rallemex.js.text.JSPartitions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.contentassist.ContextInformation;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.junit.Test;

/**
 * Parameter hints: the hint stays while the caret is inside the argument list and the parameter
 * at the caret is shown in bold; commas and brackets in strings do not count.
 */
public class JSParameterListValidatorTest {

	@Test
	public void followsTheArgumentList() throws Exception {
		final Document doc = JSColoringTest.partitioned("f(1, 'a,)', [2, 3], x) + 1");
		// The proxy answers getDocument with the document and returns null for every other call.
		ITextViewer viewer = (ITextViewer) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ITextViewer.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return "getDocument".equals(method.getName()) ? doc : null;
					}
				});
		JSParameterListValidator validator = new JSParameterListValidator(
				new Partitioner(JSPartitions.JS_PARTITIONING));
		ContextInformation info = new ContextInformation("f", "a:Number, b:String, c, d");
		// Offset 2 is just after "f(", where the argument list starts.
		validator.install(info, viewer, 2);

		String text = doc.get();
		// "x" lies inside the argument list, "+" after the closing parenthesis, and offset 1
		// before the install offset.
		assertTrue(validator.isContextInformationValid(text.indexOf("x")));
		assertFalse(validator.isContextInformationValid(text.indexOf("+")));
		assertFalse(validator.isContextInformationValid(1));

		TextPresentation presentation = new TextPresentation();
		// The comma and ")" inside 'a,)' and the comma inside [2, 3] are skipped, so "x" is the
		// fourth argument. The fourth parameter, "d", is styled, and true reports the changed
		// presentation.
		assertTrue(validator.updatePresentation(text.indexOf("x"), presentation));
		StyleRange range = (StyleRange) presentation.getAllStyleRangeIterator().next();
		// The style range's offsets index the display string of the context information.
		assertEquals("d", info.getInformationDisplayString().substring(range.start, range.start + range.length));
		assertEquals(SWT.BOLD, range.fontStyle);
		// the same parameter again changes nothing
		assertFalse(validator.updatePresentation(text.indexOf("x") + 1, presentation));
	}
}
