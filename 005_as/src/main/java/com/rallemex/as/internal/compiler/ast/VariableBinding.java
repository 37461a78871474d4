package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * One name [: type] [= initializer] of a var/const declaration. sourceStart/sourceEnd cover the name, declarationSourceEnd the end of the initializer.
 */
public class VariableBinding extends ASTNode {

	public char[] name;

	public Expression type;

	public Expression initializer;

	public boolean constant;

	public int declarationSourceStart;

	public int declarationSourceEnd;

	public VariableBinding() {
	}

	public VariableBinding(char[] name, int sourceStart, int sourceEnd) {
		this.name = name;
		this.sourceStart = this.declarationSourceStart = sourceStart;
		this.sourceEnd = this.declarationSourceEnd = sourceEnd;
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		if (visitor.visit(this, frame)) {
			if (initializer != null)
				initializer.traverse(visitor, frame);
		}
		visitor.endVisit(this, frame);
	}
}
