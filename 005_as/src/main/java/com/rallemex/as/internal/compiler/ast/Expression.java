package com.rallemex.as.internal.compiler.ast;

public abstract class Expression extends ASTNode {

	public Expression() {
		super();
	}

	/**
	 * The operator id kept in bits (OperatorIds); 0 for expressions without one.
	 */
	public int getOperator() {
		return (bits & OperatorMASK) >> OperatorSHIFT;
	}
}
