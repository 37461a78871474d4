package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * Regular expression literal; source() is the text as written, slashes and flags included.
 */
public class RegExpLiteral extends Expression {

	public char[] source;

	public RegExpLiteral() {
	}

	public RegExpLiteral(char[] source, int sourceStart, int sourceEnd) {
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
