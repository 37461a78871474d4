/*
 * Runs the full parser over source strings and inspects the resulting AST and the error flag. A
 * helper builds a loose-mode parser on a fresh compilation unit, and the tests then read hasError
 * and the statements that recovery kept. Level 6 leaves bit 0x10 clear, while 5139 sets it to
 * enable the declaration syntax. A Counter visitor flattens selected node kinds into one string,
 * so the shape of the tree is checked in a single assertion.
 */
package com.rallemex.as.internal.compiler.parser;

import static org.junit.Assert.*;

import org.junit.Test;

import com.rallemex.as.core.compiler.CharOperation;
import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.CompilationResult;
import com.rallemex.as.internal.compiler.DefaultErrorHandlingPolicies;
import com.rallemex.as.internal.compiler.ast.*;
import com.rallemex.as.internal.compiler.impl.CompilerOptions;
import com.rallemex.as.internal.compiler.lookup.Frame;
import com.rallemex.as.internal.compiler.problem.DefaultProblemFactory;
import com.rallemex.as.internal.compiler.problem.ProblemReporter;

/**
 * The grammar and error recovery of Parser.parse that CompletionParserTest leaves out: the
 * parser on its own scanner in loose mode, as ProfileParser sets it up.
 */
public class ParserTest {

	private static Parser parse(int sourceLevel, String source) {
		CompilerOptions options = new CompilerOptions();
		options.sourceLevel = sourceLevel;
		Parser parser = new Parser(new ProblemReporter(DefaultErrorHandlingPolicies.proceedWithAllProblems(), options,
				new DefaultProblemFactory()), true);
		parser.looseMode = true;
		parser.scanner.setSource(source.toCharArray());
		parser.initialize(false);
		parser.firstToken = 48;
		// The same unit serves as the parser's reference context and as the tree it fills.
		parser.referenceContext = parser.compilationUnit = new CompilationUnitDeclaration(parser.problemReporter,
				new CompilationResult(CharOperation.NO_CHAR, 1, 1, 100), source.length());
		parser.parse();
		return parser;
	}

	/**
	 * Appends one label per visited node of the listed kinds, in traversal order, with the
	 * declared name for functions and bindings.
	 */
	static class Counter extends ASTVisitor {
		StringBuffer seen = new StringBuffer();

		public boolean visit(FunctionDeclaration node, Frame frame) {
			seen.append("function ").append(node.name).append(' ');
			return true;
		}
		public boolean visit(VariableBinding node, Frame frame) {
			seen.append(node.constant ? "const " : "var ").append(node.name).append(' ');
			return true;
		}
		public boolean visit(FieldLiteral node, Frame frame) {
			seen.append("field ");
			return true;
		}
		public boolean visit(RegExpLiteral node, Frame frame) {
			seen.append("regexp ");
			return true;
		}
		public boolean visit(SwitchStatement node, Frame frame) {
			seen.append("switch ");
			return true;
		}
		public boolean visit(TryStatement node, Frame frame) {
			seen.append("try ");
			return true;
		}
		public boolean visit(ForStatement node, Frame frame) {
			seen.append(node.isForIn ? "forin " : "for ");
			return true;
		}
	}

	@Test
	public void programParsesIntoAst() {
		// Covers a doc comment, an object literal, a regexp with an escaped slash next to a
		// division, both for forms, switch, try and a line comment in one function body.
		String src = "/** doc */\nfunction foo(a, b) {\n"
				+ "  var x = {k: 1, 'm': [1, 2], f: function() {}};\n"
				+ "  const y = /a+\\/b/g.test(x) ? 4 / 2 : 1; // line\n"
				+ "  if (a) { while (b) b--; } else for (var i = 0; i < 2; i++) {}\n"
				+ "  for (var p in x) {}\n"
				+ "  switch (a) { case 1: break; default: }\n"
				+ "  try { throw a } catch (e) {} finally {}\n"
				+ "  return x.k + y;\n}\n";
		Parser parser = parse(6, src);
		CompilationUnitDeclaration unit = parser.compilationUnit;
		assertFalse(parser.hasError);
		assertEquals(1, unit.statements.length);
		FunctionDeclaration f = (FunctionDeclaration) unit.statements[0];
		// The function starts at its name, not at the leading doc comment or the function keyword.
		assertEquals(src.indexOf("foo"), f.sourceStart);
		assertEquals(2, f.parameters.length);
		Counter counter = new Counter();
		unit.traverse(counter, null);
		// The three fields come from the object literal's k, 'm' and f entries; only /a+\/b/g is a
		// regexp, so 4 / 2 stays a division.
		assertEquals("function foo var x field field field const y regexp for var i forin var p switch try ",
				counter.seen.toString());
		ReturnStatement ret = (ReturnStatement) f.body.statements[f.body.statements.length - 1];
		BinaryExpression sum = (BinaryExpression) ret.expression;
		assertEquals(14, sum.getOperator());
		assertEquals(44, sum.left.getOperator());
	}

	@Test
	public void returnEndsAtALineBreak() {
		// A line break right after return ends the statement, so c becomes a second body
		// statement, and x = 1 after the closing brace parses without a semicolon.
		Parser parser = parse(6, "function r() { return\nc }\nx = 1");
		assertFalse(parser.hasError);
		assertEquals(2, parser.compilationUnit.statements.length);
		Block body = ((FunctionDeclaration) parser.compilationUnit.statements[0]).body;
		assertNull(((ReturnStatement) body.statements[0]).expression);
		assertEquals(2, body.statements.length);
	}

	@Test
	public void recoversAfterASyntaxError() {
		// The second line has an extra =, and the last function lacks its closing parenthesis and
		// brace.
		Parser parser = parse(6, "var a = 1;\nx = = 3;\nfunction f() { g(");
		assertTrue(parser.hasError);
		Statement[] statements = parser.compilationUnit.statements;
		// the statements around the error survive, the open function is closed at the end
		assertTrue(statements[0] instanceof VariableDeclaration);
		assertTrue(statements[statements.length - 1] instanceof FunctionDeclaration);
	}

	@Test
	public void deeplyNestedExpressionGrowsTheStacks() {
		// Three hundred nested parentheses wrap one number; the assignment's value is the
		// NumberLiteral itself, so the parentheses leave no wrapper node.
		Parser parser = parse(6, "x = " + "(".repeat(300) + "1" + ")".repeat(300) + ";");
		assertFalse(parser.hasError);
		Assignment assignment = (Assignment) ((ExpressionStatement) parser.compilationUnit.statements[0]).expressions[0];
		assertTrue(assignment.expression instanceof NumberLiteral);
	}

	@Test
	public void profileDeclarations() {
		String src = "use ExtJS(\"t1\");\n"
				+ "class Event extends Object implements IEvent {\n"
				+ "  public static const ADDED:String = 'added';\n"
				+ "  public function Event(type:String, b:Boolean = false, ...rest):void {}\n"
				+ "  function get target():Object;\n"
				+ "  static function list(a:Array, b:*):Number[];\n}\n"
				+ "interface IEvent extends A, B {\n  function add(type:String):void;\n}\n"
				+ "package flash.events { class X {} }\n";
		// 5139 is 0x1413; its 0x10 bit turns on the declaration keywords, so all four top-level
		// declarations parse.
		Parser parser = parse(5139, src);
		CompilationUnitDeclaration unit = parser.compilationUnit;
		assertFalse(parser.hasError);
		assertEquals(4, unit.statements.length);
		// use takes its namespaces as a call expression, here ExtJS("t1").
		assertTrue(((UseStatement) unit.statements[0]).namespaces instanceof InvokeExpression);
		TypeDeclaration type = (TypeDeclaration) unit.statements[1];
		assertEquals("Event", new String(type.name));
		assertEquals("Object", new String(((IdentifierReference) type.superclass).token));
		assertEquals(1, type.superInterfaces.length);
		Statement[] members = type.body.statements;
		VariableDeclaration constant = (VariableDeclaration) members[0];
		// public and static are kept as two attributes, and const marks the binding constant, with
		// its String annotation as the type.
		assertEquals(2, constant.attributes.length);
		assertTrue(constant.bindings[0].constant);
		assertEquals("String", new String(((IdentifierReference) constant.bindings[0].type).token));
		FunctionDeclaration ctor = (FunctionDeclaration) members[1];
		assertEquals("void", new String(((IdentifierReference) ctor.resultType).token));
		assertNotNull(ctor.parameters[1].initializer);
		// A default value becomes the parameter's initializer, and ...rest is flagged by the
		// IsRestParameter bit.
		assertTrue((ctor.parameters[2].bits & ASTNode.IsRestParameter) != 0);
		assertEquals("target", new String(((FunctionDeclaration) members[2]).name));
		FunctionDeclaration list = (FunctionDeclaration) members[3];
		// The * annotation parses as a Wildcard, and Number[] as an InvokeExpression with null
		// arguments.
		assertTrue(list.parameters[1].type instanceof Wildcard);
		assertEquals(46, list.resultType.getOperator());
		assertNull(((InvokeExpression) list.resultType).arguments);
		TypeDeclaration intf = (TypeDeclaration) unit.statements[2];
		assertTrue(intf.isInterface);
		assertEquals(2, intf.superInterfaces.length);
		PackageDeclaration pkg = (PackageDeclaration) unit.statements[3];
		// flash.events is stored as one name segment per dotted part.
		assertEquals(2, pkg.name.length);
	}
}
