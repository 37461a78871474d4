package com.rallemex.js.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.rallemex.as.internal.compiler.ast.CompilationUnitDeclaration;
import com.rallemex.js.parser.LexerProvider;

import org.eclipse.jface.text.Document;
import org.junit.Test;

/**
 * The outline of a parsed script: functions, variables, object fields and prototype members,
 * with the local variables only when they are asked for.
 */
public class OutlineVisitorTest {

	@Test
	public void buildsOutline() {
		String text = "function Shape(w) { var area = w; this.width = w; }\n"
				+ "Shape.prototype.grow = function(n) { var step = n; };\n"
				+ "var config = { debug: true, load: function() {} };\n"
				+ "document.title = \"x\";\n";
		LexerProvider provider = new LexerProvider();
		provider.setDocument(new Document(text));
		provider.forceReconcile();
		CompilationUnitDeclaration unit = provider.getCompilationUnitDeclaration();
		assertNotNull(unit);

		JSItem root = new JSItem("Global");
		OutlineVisitor visitor = new OutlineVisitor(root);
		unit.traverse(visitor, null);

		JSItem shape = root.getChild("Shape");
		assertEquals(Item.F_FUNCTION, shape.getType() & Item.F_FUNCTION);
		assertEquals(text.indexOf("Shape"), shape.range.x);
		assertNotNull(shape.getChild("width"));
		assertEquals(Item.F_FUNCTION, shape.getChild("prototype").getChild("grow").getType() & Item.F_FUNCTION);
		JSItem config = root.getChild("config");
		assertEquals(Item.F_OBJECT, config.getType() & Item.F_OBJECT);
		assertNotNull(config.getChild("debug"));
		assertNotNull(config.getChild("load"));
		// an item made only for its member has the range of its name, so the outline keeps the source order
		assertEquals(text.indexOf("document"), root.getChild("document").range.x);
		// locals are left out by default
		assertNull(shape.getChild(JSItem.SCOPE));

		root.clear();
		visitor.reset(root);
		visitor.showLocalVariable = true;
		unit.traverse(visitor, null);
		assertNotNull(root.getChild("Shape").getChild(JSItem.SCOPE).getChild("area"));
	}
}
