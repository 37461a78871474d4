/*
 * A name leaf holding its characters and span.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * A name.
 */
public class IdentifierReference extends Expression {

	public char[] token;

	public IdentifierReference() {
	}

	public IdentifierReference(char[] token, int sourceStart, int sourceEnd) {
		this.token = token;
		this.sourceStart = sourceStart;
		this.sourceEnd = sourceEnd;
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		visitor.visit(this, frame);
		visitor.endVisit(this, frame);
	}

	public String toString() {
		// A null token prints as an empty string, not in the class-and-span form of
		// ASTNode.toString().
		return token == null ? "" : new String(token); //$NON-NLS-1$
	}
}
