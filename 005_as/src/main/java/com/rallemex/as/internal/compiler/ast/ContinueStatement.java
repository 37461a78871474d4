/*
 * A continue statement leaf holding a label as characters, with its span passed in by the caller.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * continue [label];
 */
public class ContinueStatement extends Statement {

	public char[] label;

	public ContinueStatement() {
	}

	public ContinueStatement(char[] label, int sourceStart, int sourceEnd) {
		this.label = label;
		this.sourceStart = sourceStart;
		this.sourceEnd = sourceEnd;
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		// A leaf: visit and endVisit are each called once, whatever visit answers.
		visitor.visit(this, frame);
		visitor.endVisit(this, frame);
	}
}
