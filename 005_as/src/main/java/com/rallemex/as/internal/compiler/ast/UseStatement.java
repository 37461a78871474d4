/*
 * Node for a use statement. Its single namespaces expression is walked only when visit answers
 * true; endVisit closes the node.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * use namespaces; e.g. use ExtJS("t1", "t2");
 */
public class UseStatement extends Statement {

	public Expression namespaces;

	public UseStatement() {
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		if (visitor.visit(this, frame)) {
			if (namespaces != null)
				namespaces.traverse(visitor, frame);
		}
		visitor.endVisit(this, frame);
	}
}
