package com.rallemex.as.internal.compiler.ast;

public abstract class Statement extends ASTNode {

	public Statement() {
		super();
	}

	/**
	 * End of the declaration proper; sourceEnd unless a declaration says otherwise.
	 */
	public int getDeclarationEnd() {
		return sourceEnd;
	}

	/**
	 * End of the whole declaration including its body; sourceEnd unless a declaration says
	 * otherwise.
	 */
	public int getDeclarationSourceEnd() {
		return sourceEnd;
	}
}
