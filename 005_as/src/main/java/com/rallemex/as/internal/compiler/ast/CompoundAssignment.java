/*
 * An assignment with an operator, as in a += b; it takes lhs, value and span from Assignment and
 * adds the operator id in bits.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * Assignment with an operator, a += b; getOperator() gives the binary operator.
 */
public class CompoundAssignment extends Assignment {

	public CompoundAssignment() {
	}

	public CompoundAssignment(Expression lhs, Expression expression, int operator, int sourceEnd) {
		super(lhs, expression, sourceEnd);
		// Packed as in BinaryExpression, so getOperator() returns the id of the binary operator.
		this.bits |= (operator << OperatorSHIFT) & OperatorMASK;
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		if (visitor.visit(this, frame)) {
			// Unlike Assignment.traverse there are no null checks, so both parts must be set
			// before traversal.
			this.lhs.traverse(visitor, frame);
			this.expression.traverse(visitor, frame);
		}
		visitor.endVisit(this, frame);
	}
}
