/*
 * Node for a qualified name of the form qualifier::expression. Traversal walks the qualifier first
 * and then the expression, matching their order in the source.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * Qualified name qualifier::expression.
 */
public class QualifiedExpressionReference extends Expression {

	public Expression qualifier;

	public Expression expression;

	public QualifiedExpressionReference() {
	}

	public QualifiedExpressionReference(Expression qualifier, Expression expression) {
		this.qualifier = qualifier;
		this.expression = expression;
		// The span covers both parts, from the start of the qualifier to the end of the
		// expression; both arguments must be non-null here.
		this.sourceStart = qualifier.sourceStart;
		this.sourceEnd = expression.sourceEnd;
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		if (visitor.visit(this, frame)) {
			// Each part is null-checked on its own, so a node that lacks one side still visits the
			// other.
			if (qualifier != null)
				qualifier.traverse(visitor, frame);
			if (expression != null)
				expression.traverse(visitor, frame);
		}
		visitor.endVisit(this, frame);
	}
}
