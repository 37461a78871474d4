package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.CompilationResult;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * function [name](parameters) [: resultType] { body }. sourceStart/sourceEnd cover the name (or the keyword), the declaration positions the whole function.
 */
public class FunctionExpression extends Expression {

	public char[] name;

	public Parameter[] parameters;

	public Expression resultType;

	public Block body;

	public int declarationSourceStart;

	public int declarationSourceEnd;

	public FunctionExpression() {
	}

	public FunctionExpression(CompilationResult compilationResult) {
		// nothing of the unit result is kept
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		if (visitor.visit(this, frame)) {
			if (parameters != null) {
				for (int i = 0, length = parameters.length; i < length; i++) {
					if (parameters[i] != null)
						parameters[i].traverse(visitor, frame);
				}
			}
			if (body != null)
				body.traverse(visitor, frame);
		}
		visitor.endVisit(this, frame);
	}
}
