/*
 * Node for a var or const declaration that holds its bindings. Traversal walks the bindings in
 * index order, and the declaration's end is extended to cover the last binding.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * [attributes] var|const bindings;
 */
public class VariableDeclaration extends AttributeStatement {

	public VariableBinding[] bindings;

	public VariableDeclaration() {
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		if (visitor.visit(this, frame)) {
			// Null bindings are skipped, and a null array walks nothing.
			if (bindings != null) {
				for (int i = 0, length = bindings.length; i < length; i++) {
					if (bindings[i] != null)
						bindings[i].traverse(visitor, frame);
				}
			}
		}
		visitor.endVisit(this, frame);
	}

	/**
	 * The end of the last binding's declaration when that lies past sourceEnd.
	 */
	public int getDeclarationSourceEnd() {
		// Takes whichever end is later. Example: with sourceEnd 20 and a last binding whose
		// declarationSourceEnd is 35, the answer is 35; if that value were 15, the answer would
		// stay 20. Only the last binding is checked, and a null or empty array gives sourceEnd.
		int end = sourceEnd;
		if (bindings != null && bindings.length > 0 && bindings[bindings.length - 1] != null
				&& bindings[bindings.length - 1].declarationSourceEnd > end)
			end = bindings[bindings.length - 1].declarationSourceEnd;
		return end;
	}
}
