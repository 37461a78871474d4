/*
 * An assignment node: traversal walks the target, then the assigned value, and endVisit follows
 * whatever visit answers.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * Assignment lhs = expression; a chain a = b = x nests in expression.
 */
public class Assignment extends Expression {

	public Expression lhs;

	public Expression expression;

	public Assignment() {
	}

	/**
	 * lhs must not be null here, since the span starts at lhs.sourceStart; the end comes from the
	 * caller, not from expression.
	 */
	public Assignment(Expression lhs, Expression expression, int sourceEnd) {
		this.lhs = lhs;
		this.expression = expression;
		this.sourceStart = lhs.sourceStart;
		this.sourceEnd = sourceEnd;
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		if (visitor.visit(this, frame)) {
			if (lhs != null)
				lhs.traverse(visitor, frame);
			if (expression != null)
				expression.traverse(visitor, frame);
		}
		visitor.endVisit(this, frame);
	}
}
