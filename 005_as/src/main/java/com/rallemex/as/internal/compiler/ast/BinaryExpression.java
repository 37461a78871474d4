/*
 * A two-operand node whose operator id is packed into bits, with traversal walking the left
 * operand and then the right one.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * left op right; a.b is operator MEMBER (44) with an IdentifierReference right.
 */
public class BinaryExpression extends Expression {

	public Expression left;

	public Expression right;

	public BinaryExpression() {
	}

	public BinaryExpression(Expression left, Expression right, int operator) {
		this.left = left;
		this.right = right;
		// Bits 9 to 14 hold the id; MEMBER gives 44 << 8 = 0x2C00, inside the mask 0x3F00, while
		// ids above 63 would be cut off.
		this.bits |= (operator << OperatorSHIFT) & OperatorMASK;
		// Both operands must be non-null, since the span is taken from them.
		this.sourceStart = left.sourceStart;
		this.sourceEnd = right.sourceEnd;
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		if (visitor.visit(this, frame)) {
			if (left != null)
				left.traverse(visitor, frame);
			if (right != null)
				right.traverse(visitor, frame);
		}
		visitor.endVisit(this, frame);
	}
}
