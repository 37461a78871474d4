/*
 * An array literal node whose traversal walks its elements left to right, calling endVisit even
 * when visit answers false.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * Array literal [a, b]; empty elements are null entries.
 */
public class ArrayInitializer extends Expression {

	public Expression[] expressions;

	public ArrayInitializer() {
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		if (visitor.visit(this, frame)) {
			if (expressions != null) {
				for (int i = 0, length = expressions.length; i < length; i++) {
					// Null entries mark empty elements, as in [a,,b], so they are skipped rather
					// than traversed.
					if (expressions[i] != null)
						expressions[i].traverse(visitor, frame);
				}
			}
		}
		visitor.endVisit(this, frame);
	}
}
