/*
 * Node for a prefix unary operator. The constructor packs the operator into bits and takes its
 * range from the operator to the end of the operand.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * op expression: NOT, TWIDDLE, MINUS, PLUS, DELETE, VOID, TYPEOF.
 */
public class UnaryExpression extends Expression {

	public Expression expression;

	public UnaryExpression() {
	}

	public UnaryExpression(Expression expression, int operator, int sourceStart) {
		this.expression = expression;
		// Shifts the operator id into its slot in bits. The mask drops anything outside that slot,
		// and OR keeps existing flags.
		this.bits |= (operator << OperatorSHIFT) & OperatorMASK;
		this.sourceStart = sourceStart;
		// expression must be non-null because the node's end is taken from it.
		this.sourceEnd = expression.sourceEnd;
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		if (visitor.visit(this, frame)) {
			if (expression != null)
				expression.traverse(visitor, frame);
		}
		visitor.endVisit(this, frame);
	}
}
