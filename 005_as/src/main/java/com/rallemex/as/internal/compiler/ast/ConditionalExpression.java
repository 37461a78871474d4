/*
 * A ternary node whose traversal walks the condition, then the true value, then the false value,
 * which is their source order.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * condition ? valueIfTrue : valueIfFalse
 */
public class ConditionalExpression extends Expression {

	public Expression condition;

	public Expression valueIfTrue;

	public Expression valueIfFalse;

	public ConditionalExpression() {
	}

	/**
	 * All three parts must be non-null. The span runs from the condition's start to the false
	 * value's end: for a ? b : c at offsets 0 to 8, the node covers 0 to 8.
	 */
	public ConditionalExpression(Expression condition, Expression valueIfTrue, Expression valueIfFalse) {
		this.condition = condition;
		this.valueIfTrue = valueIfTrue;
		this.valueIfFalse = valueIfFalse;
		this.sourceStart = condition.sourceStart;
		this.sourceEnd = valueIfFalse.sourceEnd;
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		// endVisit below runs even when visit answers false and the three parts are skipped.
		if (visitor.visit(this, frame)) {
			if (condition != null)
				condition.traverse(visitor, frame);
			if (valueIfTrue != null)
				valueIfTrue.traverse(visitor, frame);
			if (valueIfFalse != null)
				valueIfFalse.traverse(visitor, frame);
		}
		visitor.endVisit(this, frame);
	}
}
