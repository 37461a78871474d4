/*
 * A default xml namespace statement whose traversal walks its one expression.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * default xml namespace = expression;
 */
public class DefaultXMLNSStatement extends Statement {

	public Expression expression;

	public DefaultXMLNSStatement() {
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		if (visitor.visit(this, frame)) {
			// When expression is null, only the statement itself is visited.
			if (expression != null)
				expression.traverse(visitor, frame);
		}
		visitor.endVisit(this, frame);
	}
}
