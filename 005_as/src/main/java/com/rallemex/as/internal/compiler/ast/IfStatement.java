/*
 * An if statement node whose traversal walks the condition, the then branch and the else branch,
 * in that order.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * if (condition) thenStatement [else elseStatement]
 */
public class IfStatement extends Statement {

	public Expression condition;

	public Statement thenStatement;

	public Statement elseStatement;

	public IfStatement() {
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		if (visitor.visit(this, frame)) {
			if (condition != null)
				condition.traverse(visitor, frame);
			if (thenStatement != null)
				thenStatement.traverse(visitor, frame);
			// elseStatement is null when there is no else, and then it is skipped.
			if (elseStatement != null)
				elseStatement.traverse(visitor, frame);
		}
		visitor.endVisit(this, frame);
	}
}
