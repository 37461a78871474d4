/*
 * Node for a switch statement. Traversal walks the discriminant first, then the flat list of case
 * labels and body statements in index order.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * switch (expression) { statements }; statements holds the CaseStatements and the statements after them.
 */
public class SwitchStatement extends Statement {

	public Expression expression;

	public Statement[] statements;

	public SwitchStatement() {
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		if (visitor.visit(this, frame)) {
			if (expression != null)
				expression.traverse(visitor, frame);
			// The statements array mixes case labels with the statements that follow them, so
			// visitors see each label just before its body. Null entries are skipped.
			if (statements != null) {
				for (int i = 0, length = statements.length; i < length; i++) {
					if (statements[i] != null)
						statements[i].traverse(visitor, frame);
				}
			}
		}
		visitor.endVisit(this, frame);
	}
}
