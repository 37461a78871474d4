/*
 * An import leaf holding the parts of the dotted name and whether it ends in a wildcard.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * import a.b.C; or import a.b.*; (onDemand).
 */
public class ImportStatement extends Statement {

	public char[][] tokens;

	public boolean onDemand;

	public ImportStatement() {
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		visitor.visit(this, frame);
		visitor.endVisit(this, frame);
	}
}
