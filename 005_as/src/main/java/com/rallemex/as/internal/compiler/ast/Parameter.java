/*
 * Node for one function parameter. It holds the name, an optional type expression and an optional
 * default value.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * Function parameter [...]name [: type] [= initializer]; bits & IsRestParameter marks ...name.
 */
public class Parameter extends ASTNode {

	public char[] name;

	public Expression type;

	public Expression initializer;

	public Parameter() {
	}

	public Parameter(char[] name, int sourceStart, int sourceEnd) {
		this.name = name;
		this.sourceStart = sourceStart;
		this.sourceEnd = sourceEnd;
	}

	/**
	 * Only the initializer is walked as a child; a visitor that needs the type expression has to
	 * read the type field itself.
	 */
	public void traverse(ASTVisitor visitor, Frame frame) {
		if (visitor.visit(this, frame)) {
			if (initializer != null)
				initializer.traverse(visitor, frame);
		}
		visitor.endVisit(this, frame);
	}
}
