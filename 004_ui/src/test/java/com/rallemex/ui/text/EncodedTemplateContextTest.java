package com.rallemex.ui.text;

import static org.junit.Assert.assertEquals;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.templates.GlobalTemplateVariables;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.junit.Test;

public class EncodedTemplateContextTest {

	@Test
	public void encodesLiteralTextButNotVariables() {
		assertEquals("if (a &lt; b &amp;&amp; ${cond}) {$$}", EncodedTemplateContext.encode("if (a < b && ${cond}) {$$}"));
	}

	@Test
	public void evaluatesEscapedWhenEscaping() throws Exception {
		TemplateContextType type = new TemplateContextType("JavaScript");
		type.addResolver(new GlobalTemplateVariables.Cursor());
		Template t = new Template("lt", "", "JavaScript", "if (a < b) {${cursor}}", true);
		EncodedTemplateContext context = new EncodedTemplateContext(type, new Document(""), new Position(0, 0));
		assertEquals("if (a < b) {}", context.evaluate(t).getString());
		context.setEscaping(true);
		assertEquals("if (a &lt; b) {}", context.evaluate(t).getString());
	}
}
