package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * String literal; source() is the text between the quotes, escapes not decoded.
 */
public class StringLiteral extends Expression {

	public char[] source;

	public StringLiteral() {
	}

	public StringLiteral(char[] source, int sourceStart, int sourceEnd) {
		this.source = source;
		this.sourceStart = sourceStart;
		this.sourceEnd = sourceEnd;
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		visitor.visit(this, frame);
		visitor.endVisit(this, frame);
	}

	/**
	 * The literal text as written.
	 */
	public char[] source() {
		return source;
	}
}
