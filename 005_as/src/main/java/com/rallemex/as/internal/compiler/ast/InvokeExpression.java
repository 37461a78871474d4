/*
 * A call, index or new node. Traversal walks the receiver, then each non-null argument in order.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * receiver(arguments): operator CALL (0), INDEX (46, a[k]; a type T[] has no arguments) or NEW (50).
 */
public class InvokeExpression extends Expression {

	public Expression receiver;

	public Expression[] arguments;

	public InvokeExpression() {
	}

	public InvokeExpression(int operator) {
		// INDEX gives 46 << 8 = 0x2E00, inside the mask; CALL is 0 and leaves bits unchanged, so
		// getOperator() returns 0.
		this.bits |= (operator << OperatorSHIFT) & OperatorMASK;
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		if (visitor.visit(this, frame)) {
			if (receiver != null)
				receiver.traverse(visitor, frame);
			// arguments may be null, as for a type T[], and is then skipped.
			if (arguments != null) {
				for (int i = 0, length = arguments.length; i < length; i++) {
					if (arguments[i] != null)
						arguments[i].traverse(visitor, frame);
				}
			}
		}
		visitor.endVisit(this, frame);
	}
}
