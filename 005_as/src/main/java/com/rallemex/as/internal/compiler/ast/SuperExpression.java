/*
 * Node for super applied to an operand. Traversal walks the operand only when visit answers true
 * and closes with endVisit.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * super(expression), the super view of an object.
 */
public class SuperExpression extends Expression {

	public Expression expression;

	public SuperExpression() {
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		if (visitor.visit(this, frame)) {
			if (expression != null)
				expression.traverse(visitor, frame);
		}
		visitor.endVisit(this, frame);
	}
}
