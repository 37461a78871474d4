/*
 * One key and value pair of an object literal, where traversal reaches the value but never the
 * key.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * One key: value entry of an object literal. Only the value is traversed.
 */
public class FieldLiteral extends Expression {

	public Expression field;

	public Expression value;

	public FieldLiteral() {
	}

	public FieldLiteral(Expression field, Expression value) {
		this.field = field;
		this.value = value;
		this.sourceStart = field.sourceStart;
		// value may be null; then the span ends at the key instead.
		this.sourceEnd = value == null ? field.sourceEnd : value.sourceEnd;
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		if (visitor.visit(this, frame)) {
			// field is never traversed, so a visitor does not reach the key through this node.
			if (value != null)
				value.traverse(visitor, frame);
		}
		visitor.endVisit(this, frame);
	}
}
