package com.rallemex.as.internal.compiler.ast;

/**
 * A declaration that may carry attributes such as static or public (IdentifierReferences; null
 * when there are none).
 */
public abstract class AttributeStatement extends Statement {

	public Expression[] attributes;

	public AttributeStatement() {
		super();
	}
}
