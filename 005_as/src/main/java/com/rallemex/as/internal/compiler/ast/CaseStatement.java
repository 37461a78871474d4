/*
 * One case or default label inside a switch body. Traversal walks only the label's constant
 * expression; the statements after a label are siblings in the switch's list, not children of this
 * node.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * case constantExpression: (null for default:). Part of SwitchStatement.statements.
 */
public class CaseStatement extends Statement {

	public Expression constantExpression;

	public CaseStatement() {
	}

	public CaseStatement(Expression constantExpression, int sourceStart, int sourceEnd) {
		this.constantExpression = constantExpression;
		this.sourceStart = sourceStart;
		this.sourceEnd = sourceEnd;
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		if (visitor.visit(this, frame)) {
			// A default label has no expression, so this check lets traversal pass over it.
			if (constantExpression != null)
				constantExpression.traverse(visitor, frame);
		}
		visitor.endVisit(this, frame);
	}
}
