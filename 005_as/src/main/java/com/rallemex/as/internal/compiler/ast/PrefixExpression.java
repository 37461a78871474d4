/*
 * Node for a prefix increment or decrement. The constructor packs the operator into bits and takes
 * its range from the operator to the end of the operand.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * ++expression or --expression (operator PLUS_PLUS / MINUS_MINUS).
 */
public class PrefixExpression extends Expression {

	public Expression expression;

	public PrefixExpression() {
	}

	public PrefixExpression(Expression expression, int operator, int sourceStart) {
		this.expression = expression;
		// Shifts the operator id into its slot in bits. The mask drops anything outside that slot,
		// and OR keeps the flags that are already set.
		this.bits |= (operator << OperatorSHIFT) & OperatorMASK;
		this.sourceStart = sourceStart;
		// The range ends at the operand because the operator comes first. expression must be
		// non-null, or this line throws.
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
