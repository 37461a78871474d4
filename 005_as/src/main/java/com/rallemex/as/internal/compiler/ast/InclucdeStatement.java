package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * include "filename"; filename is the text between the quotes, escapes not decoded.
 */
public class InclucdeStatement extends Statement {

	public char[] filename;

	public InclucdeStatement() {
	}

	public InclucdeStatement(char[] filename, int sourceStart, int sourceEnd) {
		this.filename = filename;
		this.sourceStart = sourceStart;
		this.sourceEnd = sourceEnd;
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		visitor.visit(this, frame);
		visitor.endVisit(this, frame);
	}
}
