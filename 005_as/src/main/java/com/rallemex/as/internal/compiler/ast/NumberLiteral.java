package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * Numeric literal; source() is the text as written.
 */
public class NumberLiteral extends Expression {

	public char[] source;

	public NumberLiteral() {
	}

	public NumberLiteral(char[] source, int sourceStart, int sourceEnd) {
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
