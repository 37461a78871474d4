package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * Base of all nodes. sourceStart and sourceEnd are character offsets into the parsed source,
 * the end inclusive.
 */
public abstract class ASTNode implements OperatorIds {

	public int sourceStart, sourceEnd;

	// storage for internal flags (32 bits)
	public int bits = IsReachable;

	public static final int Bit1 = 0x1;
	public static final int Bit15 = 0x4000;

	public static final int IsReachable = 0;

	// for operators: Expression.getOperator()
	public static final int OperatorSHIFT = 8;
	public static final int OperatorMASK = 0x3F00; // Bit9 -> Bit14

	// for Parameter: ...name
	public static final int IsRestParameter = Bit15;

	// for expressions: number of enclosing parentheses
	public static final int ParenthesizedSHIFT = 21;
	public static final int ParenthesizedMASK = 0x1FE00000; // Bit22 -> Bit29

	public ASTNode() {
		super();
	}

	public int sourceEnd() {
		return sourceEnd;
	}

	/**
	 * visit(this, frame); the children when it answers true, in source order; endVisit(this,
	 * frame). The frame is handed to the children unchanged.
	 */
	public abstract void traverse(ASTVisitor visitor, Frame frame);

	public String toString() {
		String name = getClass().getName();
		return name.substring(name.lastIndexOf('.') + 1) + "[" + sourceStart + ", " + sourceEnd + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
