/*
 * Node for a package block. It keeps the dotted name as separate parts, the body block, and the
 * range of the whole declaration. Traversal walks only the body.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * package a.b { body }
 */
public class PackageDeclaration extends Statement {

	public char[][] name;

	public Block body;

	public int declarationSourceStart;

	public int declarationSourceEnd;

	public PackageDeclaration() {
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		if (visitor.visit(this, frame)) {
			if (body != null)
				body.traverse(visitor, frame);
		}
		visitor.endVisit(this, frame);
	}

	/**
	 * Overrides Statement's default of sourceEnd so that callers get the stored end of the whole
	 * declaration, including its body.
	 */
	public int getDeclarationSourceEnd() {
		return declarationSourceEnd;
	}
}
