/*
 * A do-while loop node; traversal walks the body before the condition, which is their source
 * order.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * do action while (condition);
 */
public class DoStatement extends Statement {

	public Statement action;

	public Expression condition;

	public DoStatement() {
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		if (visitor.visit(this, frame)) {
			if (action != null)
				action.traverse(visitor, frame);
			// Either part may be null, and each is skipped on its own.
			if (condition != null)
				condition.traverse(visitor, frame);
		}
		visitor.endVisit(this, frame);
	}
}
