/*
 * Node for a labelled statement. Traversal hands the node to the visitor and walks the single
 * wrapped statement only when visit answers true; endVisit runs either way.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * label: statement
 */
public class LabelStatement extends Statement {

	public char[] label;

	public Statement statement;

	public LabelStatement() {
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		if (visitor.visit(this, frame)) {
			if (statement != null)
				statement.traverse(visitor, frame);
		}
		visitor.endVisit(this, frame);
	}
}
