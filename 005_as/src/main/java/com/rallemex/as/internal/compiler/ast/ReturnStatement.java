/*
 * Node for a return statement with an optional value; the second constructor sets the value and
 * the statement's range together.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * return [expression];
 */
public class ReturnStatement extends Statement {

	public Expression expression;

	public ReturnStatement() {
	}

	public ReturnStatement(Expression expression, int sourceStart, int sourceEnd) {
		this.expression = expression;
		this.sourceStart = sourceStart;
		this.sourceEnd = sourceEnd;
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		if (visitor.visit(this, frame)) {
			// A bare return leaves expression null, so only the node itself is visited, with no
			// children.
			if (expression != null)
				expression.traverse(visitor, frame);
		}
		visitor.endVisit(this, frame);
	}
}
