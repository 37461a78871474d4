/*
 * A braced statement list. traverse visits the block and then each statement in order, while
 * traverseBody walks the statements without any visit or endVisit for the block itself.
 * declarationSourceStart and declarationSourceEnd are kept apart from sourceStart and sourceEnd.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * { statements }. declarationSourceStart/End span the braces.
 */
public class Block extends Statement {

	public Statement[] statements;

	public int declarationSourceStart;

	public int declarationSourceEnd;

	public Block() {
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		if (visitor.visit(this, frame)) {
			if (statements != null) {
				for (int i = 0, length = statements.length; i < length; i++) {
					// Null entries are skipped, so a statement list with gaps can still be
					// traversed.
					if (statements[i] != null)
						statements[i].traverse(visitor, frame);
				}
			}
		}
		visitor.endVisit(this, frame);
	}

	public int getDeclarationSourceEnd() {
		return declarationSourceEnd;
	}

	/**
	 * Traverses the statements only, without visiting the block itself.
	 */
	public void traverseBody(ASTVisitor visitor, Frame frame) {
		// Same walk as in traverse, but the visitor sees the statements as if they belonged
		// directly to the caller's node.
		if (statements != null) {
			for (int i = 0, length = statements.length; i < length; i++) {
				if (statements[i] != null)
					statements[i].traverse(visitor, frame);
			}
		}
	}
}
