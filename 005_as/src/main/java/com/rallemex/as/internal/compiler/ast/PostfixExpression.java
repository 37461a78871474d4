/*
 * Node for a postfix increment or decrement. The constructor packs the operator into bits and
 * takes its range from the operand to the end of the operator.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * expression++ or expression-- (operator PLUS_PLUS / MINUS_MINUS).
 */
public class PostfixExpression extends Expression {

	public Expression expression;

	public PostfixExpression() {
	}

	public PostfixExpression(Expression expression, int operator, int sourceEnd) {
		this.expression = expression;
		// Shifts the operator id into its slot in bits. The mask drops anything outside that slot,
		// and OR keeps the flags that are already set.
		this.bits |= (operator << OperatorSHIFT) & OperatorMASK;
		// The range starts at the operand because the operator comes after it. expression must be
		// non-null here, or this line throws.
		this.sourceStart = expression.sourceStart;
		this.sourceEnd = sourceEnd;
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		if (visitor.visit(this, frame)) {
			if (expression != null)
				expression.traverse(visitor, frame);
		}
		visitor.endVisit(this, frame);
	}
}
