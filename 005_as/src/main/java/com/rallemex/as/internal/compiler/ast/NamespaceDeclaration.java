/*
 * Node for a namespace declaration. Traversal walks only the optional value expression, and only
 * when visit answers true; endVisit is called in both cases.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * [attributes] namespace name [= value];
 */
public class NamespaceDeclaration extends AttributeStatement {

	public char[] name;

	public Expression value;

	public NamespaceDeclaration() {
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		if (visitor.visit(this, frame)) {
			if (value != null)
				value.traverse(visitor, frame);
		}
		visitor.endVisit(this, frame);
	}
}
