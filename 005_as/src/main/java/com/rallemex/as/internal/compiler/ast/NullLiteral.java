/*
 * Leaf node for the null literal. Traverse ignores the boolean from visit because there are no
 * children. The second constructor records the source range.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * null
 */
public class NullLiteral extends Expression {

	public NullLiteral() {
	}

	public NullLiteral(int sourceStart, int sourceEnd) {
		this.sourceStart = sourceStart;
		this.sourceEnd = sourceEnd;
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		visitor.visit(this, frame);
		visitor.endVisit(this, frame);
	}
}
