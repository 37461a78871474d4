/*
 * Node for a with statement. Traversal walks the scope expression before the action when visit
 * answers true, then calls endVisit.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * with (expression) action
 */
public class WithStatement extends Statement {

	public Expression expression;

	public Statement action;

	public WithStatement() {
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		if (visitor.visit(this, frame)) {
			// The scope expression and the action are null-checked separately, so a statement that
			// lacks one part still visits the other.
			if (expression != null)
				expression.traverse(visitor, frame);
			if (action != null)
				action.traverse(visitor, frame);
		}
		visitor.endVisit(this, frame);
	}
}
