/*
 * Node for a class or interface declaration. It holds the name, the supertypes, the body and the
 * declaration's range.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * [attributes] class|interface name [extends superclass] [implements superInterfaces] { body }
 */
public class TypeDeclaration extends AttributeStatement {

	public char[] name;

	public boolean isInterface;

	public Expression superclass;

	public Expression[] superInterfaces;

	public Block body;

	public int declarationSourceStart;

	public int declarationSourceEnd;

	public TypeDeclaration() {
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		if (visitor.visit(this, frame)) {
			// Only the body is walked; the superclass and superInterfaces expressions are not
			// visited as children here.
			if (body != null)
				body.traverse(visitor, frame);
		}
		visitor.endVisit(this, frame);
	}

	/**
	 * Answers the stored end of the whole declaration, including its body, instead of Statement's
	 * default of sourceEnd.
	 */
	public int getDeclarationSourceEnd() {
		return declarationSourceEnd;
	}
}
