/*
 * A named function declaration. Traversal walks the parameters, then the body, and the declaration
 * positions are kept apart from the name's span.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * [attributes] function name(parameters) [: resultType] { body }. sourceStart/sourceEnd cover the name, the declaration positions the whole declaration.
 */
public class FunctionDeclaration extends AttributeStatement {

	public char[] name;

	public Parameter[] parameters;

	public Expression resultType;

	public Block body;

	public int declarationSourceStart;

	public int declarationSourceEnd;

	public FunctionDeclaration() {
	}

	/**
	 * name, resultType and attributes are not traversed, so a visitor reaches only the parameters
	 * and the body from here.
	 */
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

	/**
	 * Returns the end of the whole declaration, not sourceEnd.
	 */
	public int getDeclarationSourceEnd() {
		return declarationSourceEnd;
	}
}
