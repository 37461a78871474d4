/*
 * A leaf node for the debugger statement, holding only its span.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * debugger;
 */
public class DebuggerStatement extends Statement {

	public DebuggerStatement() {
	}

	public DebuggerStatement(int sourceStart, int sourceEnd) {
		this.sourceStart = sourceStart;
		this.sourceEnd = sourceEnd;
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		// There are no children, so what visit answers is ignored.
		visitor.visit(this, frame);
		visitor.endVisit(this, frame);
	}
}
