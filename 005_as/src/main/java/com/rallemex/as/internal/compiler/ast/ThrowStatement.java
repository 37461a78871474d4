/*
 * Node for a throw statement. Traversal walks the thrown expression only when visit answers true,
 * and endVisit always closes the node.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * throw exception;
 */
public class ThrowStatement extends Statement {

	public Expression exception;

	public ThrowStatement() {
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		if (visitor.visit(this, frame)) {
			if (exception != null)
				exception.traverse(visitor, frame);
		}
		visitor.endVisit(this, frame);
	}
}
