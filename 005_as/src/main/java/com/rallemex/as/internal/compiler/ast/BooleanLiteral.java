/*
 * A true or false literal leaf, with its span passed in by the caller.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * true or false.
 */
public class BooleanLiteral extends Expression {

	public boolean value;

	public BooleanLiteral() {
	}

	public BooleanLiteral(boolean value, int sourceStart, int sourceEnd) {
		this.value = value;
		this.sourceStart = sourceStart;
		this.sourceEnd = sourceEnd;
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		// There are no children, so what visit answers is not checked; endVisit always follows.
		visitor.visit(this, frame);
		visitor.endVisit(this, frame);
	}
}
