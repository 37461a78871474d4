/*
 * Flattens a binary expression tree into two parallel lists, the operand nodes and the int token
 * codes of the operators between them, for the formatter to lay out. A caller traverses an
 * expression with one instance and then reads fragments(), operators(), size() and
 * realFragmentsSize(). Every visit method returns false; descent into operands happens only
 * through the explicit left and right traverse calls in visit(BinaryExpression), which add the
 * operator token between the two sides so the lists stay interleaved. The lists are never cleared,
 * so each instance accumulates across traversals.
 */
package com.rallemex.js.internal.formatter;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.ast.ASTNode;
import com.rallemex.as.internal.compiler.ast.ArrayInitializer;
import com.rallemex.as.internal.compiler.ast.Assignment;
import com.rallemex.as.internal.compiler.ast.BinaryExpression;
import com.rallemex.as.internal.compiler.ast.BooleanLiteral;
import com.rallemex.as.internal.compiler.ast.CompoundAssignment;
import com.rallemex.as.internal.compiler.ast.ConditionalExpression;
import com.rallemex.as.internal.compiler.ast.Expression;
import com.rallemex.as.internal.compiler.ast.ExpressionList;
import com.rallemex.as.internal.compiler.ast.FunctionExpression;
import com.rallemex.as.internal.compiler.ast.IdentifierReference;
import com.rallemex.as.internal.compiler.ast.InvokeExpression;
import com.rallemex.as.internal.compiler.ast.NullLiteral;
import com.rallemex.as.internal.compiler.ast.NumberLiteral;
import com.rallemex.as.internal.compiler.ast.ObjectInitializer;
import com.rallemex.as.internal.compiler.ast.PostfixExpression;
import com.rallemex.as.internal.compiler.ast.PrefixExpression;
import com.rallemex.as.internal.compiler.ast.QualifiedExpressionReference;
import com.rallemex.as.internal.compiler.ast.RegExpLiteral;
import com.rallemex.as.internal.compiler.ast.StringLiteral;
import com.rallemex.as.internal.compiler.ast.SuperExpression;
import com.rallemex.as.internal.compiler.ast.SuperReference;
import com.rallemex.as.internal.compiler.ast.ThisReference;
import com.rallemex.as.internal.compiler.ast.UnaryExpression;
import com.rallemex.as.internal.compiler.lookup.Frame;

import java.util.ArrayList;

class BinaryExpressionFragmentBuilder extends ASTVisitor {
	/**
	 * Operand nodes in left-to-right source order, both real and small fragments; fragments() and
	 * size() read it.
	 */
	ArrayList fragmentsList = new ArrayList();

	/**
	 * Boxed operator token codes, one per split binary expression, added after its left side and
	 * before its right side.
	 */
	ArrayList operatorsList = new ArrayList();

	/**
	 * Counts only the nodes added through addRealFragment, never those from addSmallFragment.
	 */
	private int realFragmentsSize = 0;

private final void addRealFragment(ASTNode node) {
	fragmentsList.add(node);
	this.realFragmentsSize++;
}
/**
 * Adds without counting, and only BooleanLiteral uses it, so size() minus realFragmentsSize() is
 * the number of boolean literal operands; for x OP true with OP split, size() is 2 and
 * realFragmentsSize() is 1.
 */
private final void addSmallFragment(ASTNode node) {
	fragmentsList.add(node);
}
/**
 * Tests the eight-bit field at bits 21 to 28 of expr.bits; if it is nonzero the whole expression
 * is recorded as one real fragment and false tells the caller not to split it, otherwise true lets
 * the caller split it.
 */
private boolean buildFragments(Expression expr) {
	// expressions with bits set in 0x1fe00000 are kept as a single fragment
	if (((expr.bits & 0x1fe00000) >> 21) != 0) {
		addRealFragment(expr);
		return false;
	} else {
		return true;
	}
}
public ASTNode[] fragments() {
	ASTNode[] frags = new ASTNode[fragmentsList.size()];
	fragmentsList.toArray(frags);
	return frags;
}
/**
 * Unboxes the token codes into an int array in insertion order, so ops[i] sits between fragments i
 * and i+1 when each operand gave one fragment.
 */
public int[] operators() {
	int[] ops = new int[operatorsList.size()];
	for (int i = 0, max = ops.length; i < max; i++) {
		ops[i] = ((Integer) operatorsList.get(i)).intValue();
	}
	return ops;
}
public int realFragmentsSize() {
	return this.realFragmentsSize;
}
/**
 * Every non-binary expression type visited here is recorded whole as one real fragment and never
 * split, except BooleanLiteral, which is recorded as a small fragment.
 */
public boolean visit(ArrayInitializer al, Frame lexenv) {
	addRealFragment(al);
	return false;
}
public boolean visit(Assignment assignment, Frame lexenv) {
	addRealFragment(assignment);
	return false;
}
/**
 * A nonzero value in the bits 21 to 28 field keeps the whole expression, with its operands, as one
 * real fragment and adds no operator token.
 */
public boolean visit(BinaryExpression expr, Frame lexenv) {

	if (((expr.bits & 0x1fe00000) >> 21) > 0) {
		this.addRealFragment(expr);
		return false;
	} else {
		// split the chained operands and record the operator token for each
		switch (expr.getOperator()) {
		case 0 :
			if (buildFragments(expr)) {
				expr.left.traverse(this, lexenv);
				operatorsList.add(new Integer(30));
				expr.right.traverse(this, lexenv);
			}
			return false;
		case 1 :
			if (buildFragments(expr)) {
				expr.left.traverse(this, lexenv);
				operatorsList.add(new Integer(33));
				expr.right.traverse(this, lexenv);
			}
			return false;
		case 2 :
			if (buildFragments(expr)) {
				expr.left.traverse(this, lexenv);
				operatorsList.add(new Integer(26));
				expr.right.traverse(this, lexenv);
			}
			return false;
		case 3 :
			if (buildFragments(expr)) {
				expr.left.traverse(this, lexenv);
				operatorsList.add(new Integer(29));
				expr.right.traverse(this, lexenv);
			}
			return false;
		case 8 :
			if (buildFragments(expr)) {
				expr.left.traverse(this, lexenv);
				operatorsList.add(new Integer(28));
				expr.right.traverse(this, lexenv);
			}
			return false;
		case 9 :
			if (buildFragments(expr)) {
				expr.left.traverse(this, lexenv);
				operatorsList.add(new Integer(10));
				expr.right.traverse(this, lexenv);
			}
			return false;
		case 13 :
			if (buildFragments(expr)) {
				expr.left.traverse(this, lexenv);
				operatorsList.add(new Integer(3));
				expr.right.traverse(this, lexenv);
			}
			return false;
		case 14 :
			if (buildFragments(expr)) {
				expr.left.traverse(this, lexenv);
				operatorsList.add(new Integer(2));
				expr.right.traverse(this, lexenv);
			}
			return false;
		case 15 :
			if (buildFragments(expr)) {
				expr.left.traverse(this, lexenv);
				operatorsList.add(new Integer(1));
				expr.right.traverse(this, lexenv);
			}
			return false;
		case 16 :
			if (buildFragments(expr)) {
				expr.left.traverse(this, lexenv);
				operatorsList.add(new Integer(9));
				expr.right.traverse(this, lexenv);
			}
			return false;
		case 20 :
			if (buildFragments(expr)) {
				expr.left.traverse(this, lexenv);
				operatorsList.add(new Integer(34));
				expr.right.traverse(this, lexenv);
			}
			return false;
		}
	}

	// all other operators are kept as a single fragment
	addRealFragment(expr);
	return false;
}
/**
 * The only small fragment: it lands in the fragment list but not in realFragmentsSize.
 */
public boolean visit(BooleanLiteral bl, Frame lexenv) {
	addSmallFragment(bl);
	return false;
}
public boolean visit(CompoundAssignment assignment, Frame lexenv) {
	addRealFragment(assignment);
	return false;
}
public boolean visit(ConditionalExpression expr, Frame lexenv) {
	addRealFragment(expr);
	return false;
}
public boolean visit(ExpressionList el, Frame lexenv) {
	addRealFragment(el);
	return false;
}
public boolean visit(FunctionExpression expr, Frame lexenv) {
	addRealFragment(expr);
	return false;
}
public boolean visit(IdentifierReference ir, Frame lexenv) {
	addRealFragment(ir);
	return false;
}
public boolean visit(InvokeExpression expr, Frame lexenv) {
	addRealFragment(expr);
	return false;
}
public boolean visit(NullLiteral nl, Frame lexenv) {
	addRealFragment(nl);
	return false;
}
public boolean visit(NumberLiteral nl, Frame lexenv) {
	addRealFragment(nl);
	return false;
}
public boolean visit(ObjectInitializer oi, Frame lexenv) {
	addRealFragment(oi);
	return false;
}
public boolean visit(PostfixExpression expr, Frame lexenv) {
	addRealFragment(expr);
	return false;
}
public boolean visit(PrefixExpression expr, Frame lexenv) {
	addRealFragment(expr);
	return false;
}
public boolean visit(QualifiedExpressionReference reference, Frame lexenv) {
	addRealFragment(reference);
	return false;
}
public boolean visit(RegExpLiteral re, Frame lexenv) {
	addRealFragment(re);
	return false;
}
public boolean visit(StringLiteral sl, Frame lexenv) {
	addRealFragment(sl);
	return false;
}
public boolean visit(SuperExpression expr, Frame lexenv) {
	addRealFragment(expr);
	return false;
}
public boolean visit(SuperReference sr, Frame lexenv) {
	addRealFragment(sr);
	return false;
}
public boolean visit(ThisReference tr, Frame lexenv) {
	addRealFragment(tr);
	return false;
}
public boolean visit(UnaryExpression expr, Frame lexenv) {
	addRealFragment(expr);
	return false;
}
/**
 * Counts all fragments, small ones included, so it can exceed realFragmentsSize().
 */
public int size() {
	return fragmentsList.size();
}
}
