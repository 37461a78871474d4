package com.rallemex.js.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.rallemex.js.internal.text.JSContentAssistProcessor;
import com.rallemex.js.internal.text.JSContextInformation;

import org.eclipse.swt.graphics.Point;
import org.junit.Test;

/**
 * Parameter hints the way JSContentAssistProcessor.computeContextInformation joins them: the call
 * around the caret, the callee under its name, the hint from the callee's parameters and doc.
 */
public class ParameterHintsTest {
	private static final String ADD = "/**\n * @param {Number} a\n * @param {Number} b\n */\nfunction add(a, b) {\n  return a + b;\n}\n";

	static String hint(String source) {
		int caret = source.indexOf('|');
		source = source.replace("|", "");
		Engine engine = CodeAssistTest.engine(CodeAssistTest.provider(new CodeAssistTest.TestContext("", false), source));
		Point p = engine.getInvocationOffset(caret);
		if (p == null)
			return null;
		JSContextInformation info = JSContentAssistProcessor.createContextInformation(engine.select(p.x));
		return info == null ? null : info.getInformationDisplayString();
	}

	@Test
	public void hintInsideTheArguments() {
		assertEquals("a:Number, b:Number", hint(ADD + "var x = add(|1, 2);"));
		assertEquals("a:Number, b:Number", hint(ADD + "add(1, (2 + 3), |"));
		// a call typed at the end of the file
		assertEquals("a:Number, b:Number", hint(ADD + "add(|"));
		// after the closing bracket there is no call
		assertNull(hint(ADD + "add(1, 2)|"));
	}
}
