/*
 * One loop node for both for forms. isForIn and isForEach mark the in forms, and the parts a form
 * does not use are left null.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * for (initialization; condition; increment) action, or for [each] (initialization in collection) action.
 */
public class ForStatement extends Statement {

	public Statement initialization;

	public Expression collection;

	public Expression condition;

	public Expression increment;

	public Statement action;

	public boolean isForIn;

	public boolean isForEach;

	public ForStatement() {
	}

	/**
	 * The order is initialization, collection, condition, increment, action; each null part is
	 * skipped, so a for-in walks initialization, collection and action.
	 */
	public void traverse(ASTVisitor visitor, Frame frame) {
		if (visitor.visit(this, frame)) {
			if (initialization != null)
				initialization.traverse(visitor, frame);
			if (collection != null)
				collection.traverse(visitor, frame);
			if (condition != null)
				condition.traverse(visitor, frame);
			if (increment != null)
				increment.traverse(visitor, frame);
			if (action != null)
				action.traverse(visitor, frame);
		}
		visitor.endVisit(this, frame);
	}
}
