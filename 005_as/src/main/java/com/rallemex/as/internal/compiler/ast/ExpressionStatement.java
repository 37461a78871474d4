/*
 * A statement wrapping one or more expressions, which are traversed in order with null entries
 * skipped.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * Expression used as a statement.
 */
public class ExpressionStatement extends Statement {

	public Expression[] expressions;

	public ExpressionStatement() {
	}

	/**
	 * The array must hold at least one element. The span runs from the first expression's start to
	 * the last one's end: parts at 0 to 3 and 5 to 9 give 0 to 9.
	 */
	public ExpressionStatement(Expression[] expressions) {
		this.expressions = expressions;
		this.sourceStart = expressions[0].sourceStart;
		this.sourceEnd = expressions[expressions.length - 1].sourceEnd;
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		if (visitor.visit(this, frame)) {
			if (expressions != null) {
				for (int i = 0, length = expressions.length; i < length; i++) {
					if (expressions[i] != null)
						expressions[i].traverse(visitor, frame);
				}
			}
		}
		visitor.endVisit(this, frame);
	}
}
