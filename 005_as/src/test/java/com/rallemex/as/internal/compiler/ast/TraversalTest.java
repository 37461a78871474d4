/*
 * Checks the visitor protocol of AST traversal on a small hand-built tree: the order in which
 * children are visited, that the frame given to traverse reaches the visits unchanged, that a
 * false visit result prunes the subtree while endVisit still runs, and that an AbortCompilation
 * thrown inside a visit escapes traverse.
 */
package com.rallemex.as.internal.compiler.ast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.lookup.Frame;
import com.rallemex.as.internal.compiler.problem.AbortCompilation;

public class TraversalTest {

	private static IdentifierReference id(String name, int start) {
		// Ends are inclusive: a one-letter name at 0 spans 0 to 0.
		return new IdentifierReference(name.toCharArray(), start, start + name.length() - 1);
	}

	/** a.b(c); function f(p) { return x; } */
	private static CompilationUnitDeclaration unit() {
		// Builds the call a.b(c), with a member BinaryExpression as receiver and one argument,
		// then a function with one parameter whose body returns x.
		InvokeExpression call = new InvokeExpression(OperatorIds.CALL);
		call.receiver = new BinaryExpression(id("a", 0), id("b", 2), OperatorIds.MEMBER);
		call.arguments = new Expression[] { id("c", 4) };
		FunctionDeclaration f = new FunctionDeclaration();
		f.parameters = new Parameter[] { new Parameter("p".toCharArray(), 20, 20) };
		f.body = new Block();
		f.body.statements = new Statement[] { new ReturnStatement(id("x", 32), 25, 33) };
		CompilationUnitDeclaration unit = new CompilationUnitDeclaration(null, null, 36);
		unit.statements = new Statement[] { new ExpressionStatement(new Expression[] { call }), f };
		return unit;
	}

	@Test
	public void childrenInSourceOrderWithTheSameFrame() {
		final Frame frame = new Frame() { };
		final List<String> seen = new ArrayList<String>();
		unit().traverse(new ASTVisitor() {
			public boolean visit(IdentifierReference reference, Frame f) {
				assertSame(frame, f);
				seen.add(new String(reference.token));
				return true;
			}

			public boolean visit(Parameter parameter, Frame f) {
				assertSame(frame, f);
				seen.add("param");
				return true;
			}

			public boolean visit(ReturnStatement statement, Frame f) {
				seen.add("return");
				return true;
			}
		}, frame);
		// The member receiver is visited left before right, then the argument, then the function's
		// parameter before its body.
		assertEquals("[a, b, c, param, return, x]", seen.toString());
	}

	@Test
	public void visitFalseSkipsChildrenButStillEndVisits() {
		final List<String> seen = new ArrayList<String>();
		unit().traverse(new ASTVisitor() {
			public boolean visit(InvokeExpression invoke, Frame f) {
				// Returning false here prunes a, b and c, and the false FunctionDeclaration visit
				// prunes p and x, so no identifier is recorded.
				return false;
			}

			public void endVisit(InvokeExpression invoke, Frame f) {
				seen.add("end invoke");
			}

			public boolean visit(IdentifierReference reference, Frame f) {
				seen.add(new String(reference.token));
				return true;
			}

			public boolean visit(FunctionDeclaration declaration, Frame f) {
				return false;
			}
		}, null);
		assertEquals("[end invoke]", seen.toString());
	}

	@Test
	public void compoundAssignmentVisitsBothSides() {
		final List<String> seen = new ArrayList<String>();
		// The left-hand side is visited before the right.
		new CompoundAssignment(id("a", 0), id("b", 5), OperatorIds.PLUS, 5).traverse(new ASTVisitor() {
			public boolean visit(IdentifierReference reference, Frame f) {
				seen.add(new String(reference.token));
				return true;
			}
		}, null);
		assertEquals("[a, b]", seen.toString());
	}

	@Test(expected = AbortCompilation.class)
	public void abortPropagatesOutOfTraverse() {
		unit().traverse(new ASTVisitor() {
			public boolean visit(ReturnStatement statement, Frame f) {
				// Traversal does not catch the exception, so it reaches the test's
				// expected-exception check.
				throw new AbortCompilation();
			}
		}, null);
	}

	@Test
	public void traverseBodySkipsTheBlockItself() {
		final List<String> seen = new ArrayList<String>();
		FunctionDeclaration f = (FunctionDeclaration) unit().statements[1];
		// traverseBody walks the block's statements without a visit call for the block itself.
		f.body.traverseBody(new ASTVisitor() {
			public boolean visit(Block block, Frame frame) {
				seen.add("block");
				return true;
			}

			public boolean visit(ReturnStatement statement, Frame frame) {
				seen.add("return");
				return true;
			}
		}, null);
		assertEquals("[return]", seen.toString());
	}
}
