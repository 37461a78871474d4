/*
 * Node for a while loop. Traversal walks the condition before the action when visit answers true,
 * then calls endVisit.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * while (condition) action
 */
public class WhileStatement extends Statement {

	public Expression condition;

	public Statement action;

	public WhileStatement() {
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		if (visitor.visit(this, frame)) {
			// The condition and the action are null-checked separately, so a loop with an empty
			// body still visits its condition.
			if (condition != null)
				condition.traverse(visitor, frame);
			if (action != null)
				action.traverse(visitor, frame);
		}
		visitor.endVisit(this, frame);
	}
}
