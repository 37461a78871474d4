/*
 * Integer operator ids that expression constructors shift into their bits field and
 * Expression.getOperator() reads back. The values are not contiguous, so code must compare against
 * the named constants rather than loop over a dense range.
 */
package com.rallemex.as.internal.compiler.ast;

/**
 * Operator ids answered by Expression.getOperator().
 */
public interface OperatorIds {
	public static final int AND_AND = 0;
	public static final int OR_OR = 1;
	public static final int AND = 2;
	public static final int OR = 3;
	public static final int LESS = 4;
	public static final int LESS_EQUAL = 5;
	public static final int GREATER = 6;
	public static final int GREATER_EQUAL = 7;
	public static final int XOR = 8;
	public static final int DIVIDE = 9;
	public static final int LEFT_SHIFT = 10;
	public static final int NOT = 11;
	public static final int TWIDDLE = 12;
	public static final int MINUS = 13;
	public static final int PLUS = 14;
	public static final int MULTIPLY = 15;
	public static final int REMAINDER = 16;
	public static final int RIGHT_SHIFT = 17;
	public static final int EQUAL_EQUAL = 18;
	public static final int UNSIGNED_RIGHT_SHIFT = 19;
	/**
	 * Ids have gaps, for example 20 and 28 are unused here, so any array indexed by operator id
	 * must be sized to the largest constant rather than to the count of constants.
	 */
	public static final int INSTANCEOF = 21;
	public static final int IN = 22;
	public static final int QUESTIONCOLON = 23;
	public static final int EQUAL_EQUAL_EQUAL = 24;
	public static final int NOT_EQUAL_EQUAL = 25;
	public static final int AS = 26;
	public static final int IS = 27;
	public static final int NOT_EQUAL = 29;
	public static final int EQUAL = 30;
	public static final int PLUS_PLUS = 32;
	public static final int MINUS_MINUS = 33;
	/**
	 * Constructors store (operator << OperatorSHIFT) & OperatorMASK. The field that OperatorMASK
	 * selects must therefore be wide enough for the largest id, NEW = 50, or the stored operator
	 * would lose its high bits.
	 */
	public static final int DELETE = 41;
	public static final int VOID = 42;
	public static final int TYPEOF = 43;
	/** BinaryExpression a.b */
	public static final int MEMBER = 44;
	/** InvokeExpression f(a) */
	public static final int CALL = 0;
	/** InvokeExpression a[k], or the type T[] when it has no arguments */
	public static final int INDEX = 46;
	/** InvokeExpression new f(a) */
	public static final int NEW = 50;
}
