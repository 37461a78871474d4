package com.rallemex.as.internal.compiler.parser;

import static org.junit.Assert.*;

import org.junit.Test;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.CompilationResult;
import com.rallemex.as.internal.compiler.DefaultErrorHandlingPolicies;
import com.rallemex.as.internal.compiler.ast.*;
import com.rallemex.as.internal.compiler.impl.CompilerOptions;
import com.rallemex.as.internal.compiler.lookup.Frame;
import com.rallemex.as.internal.compiler.problem.DefaultProblemFactory;
import com.rallemex.as.internal.compiler.problem.ProblemReporter;

public class ParserTest {

	/** a parser joined to its scanner the way the editor's parsers are */
	static class TestParser extends Parser {
		TestParser(int sourceLevel, String source, boolean buffered) {
			super(reporter(sourceLevel), true);
			looseMode = true;
			scanner = buffered ? new BufferedScanner(sourceLevel) : new Scanner(sourceLevel);
			scanner.setSource(source.toCharArray());
			if (buffered)
				((BufferedScanner) scanner).prepare();
		}

		public void initializeScanner() { }

		protected void insertSemicolon() {
			super.insertSemicolon();
			if (scanner instanceof BufferedScanner)
				((BufferedScanner) scanner).insertVirtualSemicolon();
		}

		CompilationUnitDeclaration parseProgram() {
			initialize(false);
			firstToken = 48;
			referenceContext = compilationUnit = new CompilationUnitDeclaration(problemReporter,
					new CompilationResult("t.js".toCharArray(), 0, 0, 100), scanner.source.length);
			parse();
			return compilationUnit;
		}

		Expression parseExpression() {
			initialize(false);
			firstToken = 9;
			parse();
			return hasError ? null : getExpression(false);
		}
	}

	static ProblemReporter reporter(int sourceLevel) {
		CompilerOptions options = new CompilerOptions();
		options.sourceLevel = sourceLevel;
		return new ProblemReporter(DefaultErrorHandlingPolicies.proceedWithAllProblems(), options, new DefaultProblemFactory());
	}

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
		String src = "/** doc */\nfunction foo(a, b) {\n"
				+ "  var x = {k: 1, 'm': [1, 2], f: function() {}};\n"
				+ "  const y = /a+\\/b/g.test(x) ? 4 / 2 : 1; // line\n"
				+ "  if (a) { while (b) b--; } else for (var i = 0; i < 2; i++) {}\n"
				+ "  for (var p in x) {}\n"
				+ "  switch (a) { case 1: break; default: }\n"
				+ "  try { throw a } catch (e) {} finally {}\n"
				+ "  return x.k + y;\n}\n";
		TestParser parser = new TestParser(6, src, true);
		CompilationUnitDeclaration unit = parser.parseProgram();
		assertFalse(parser.hasError);
		assertEquals(1, unit.statements.length);
		FunctionDeclaration f = (FunctionDeclaration) unit.statements[0];
		assertEquals(src.indexOf("foo"), f.sourceStart);
		assertEquals(2, f.parameters.length);
		Counter counter = new Counter();
		unit.traverse(counter, null);
		assertEquals("function foo var x field field field const y regexp for var i forin var p switch try ",
				counter.seen.toString());
		ReturnStatement ret = (ReturnStatement) f.body.statements[f.body.statements.length - 1];
		BinaryExpression sum = (BinaryExpression) ret.expression;
		assertEquals(14, sum.getOperator());
		assertEquals(44, sum.left.getOperator());
	}

	@Test
	public void statementsEndAtLineBreaks() {
		String src = "a = 1\nb(2)\nvar c = 3\nfunction d() { return c\n}\n[1].pop()\ne\nf = 1\nfunction r() { return\nc }";
		TestParser parser = new TestParser(6, src, true);
		parser.reportSyntaxErrorIsRequired = true;
		CompilationUnitDeclaration unit = parser.parseProgram();
		assertFalse(parser.hasError);
		assertEquals(8, unit.statements.length);
		assertTrue(unit.statements[2] instanceof VariableDeclaration);
		// "return" ends at a line break
		Block body = ((FunctionDeclaration) unit.statements[7]).body;
		assertNull(((ReturnStatement) body.statements[0]).expression);
		assertEquals(2, body.statements.length);
		// the raw scanner reads the token after an inserted semicolon again
		parser = new TestParser(6, src, false);
		unit = parser.parseProgram();
		assertFalse(parser.hasError);
		assertEquals(8, unit.statements.length);
	}

	@Test
	public void syntaxErrorIsReportedAtItsPosition() {
		String src = "var a = 1;\nx = = 3;\nfunction f() { g(";
		TestParser parser = new TestParser(6, src, true);
		CompilationUnitDeclaration unit = parser.parseProgram();
		assertTrue(parser.hasError);
		CompilationResult result = unit.compilationResult;
		assertTrue(result.problemCount >= 1);
		assertEquals(src.indexOf("= 3"), result.problems[0].getSourceStart());
		// the statements around the error survive, the open function is closed at the end
		assertTrue(unit.statements[0] instanceof VariableDeclaration);
		assertTrue(unit.statements[unit.statements.length - 1] instanceof FunctionDeclaration);
	}

	@Test
	public void expressionGoalAllowsTrailingTokens() {
		TestParser parser = new TestParser(6, "a.b(c) d = 1", true);
		Expression e = parser.parseExpression();
		assertFalse(parser.hasError);
		assertEquals(ParserTables.EXPRESSION_STATE, parser.stack[parser.stateStackTop]);
		InvokeExpression call = (InvokeExpression) e;
		assertEquals(0, call.getOperator());
		assertEquals(1, call.arguments.length);
		// the initializer stops at a comma, as the variable list reader expects
		parser = new TestParser(6, "1, b = 2", true);
		assertTrue(parser.parseExpression() instanceof NumberLiteral);
		assertEquals(TerminalTokens.TokenNameCOMMA, parser.currentToken);
		// an error before the expression is complete
		parser = new TestParser(6, "a + ) b", true);
		assertNull(parser.parseExpression());
	}

	@Test
	public void tableNumbering() {
		assertTrue(ParserTables.tAction(ParserTables.START_STATE, 48) > ParserTables.NUM_RULES);
		assertTrue(ParserTables.tAction(ParserTables.START_STATE, 9) > ParserTables.NUM_RULES);
		assertEquals(ParserTables.NUM_RULES + 1, Parser.rhs.length);
		// the automatic semicolon rules are empty statement ends
		assertEquals(0, Parser.rhs[265]);
		assertEquals(0, Parser.rhs[399]);
		assertEquals(0, Parser.rhs[402]);
	}

	@Test
	public void profileDeclarations() {
		String src = "include \"core.js\";\nuse ExtJS(\"t1\");\n"
				+ "class Event extends Object implements IEvent {\n"
				+ "  public static const ADDED:String = 'added';\n"
				+ "  public function Event(type:String, b:Boolean = false, ...rest):void {}\n"
				+ "  function get target():Object;\n"
				+ "  static function list(a:Array, b:*):Number[];\n}\n"
				+ "interface IEvent extends A, B {\n  function add(type:String):void;\n}\n"
				+ "package flash.events { class X {} }\n";
		TestParser parser = new TestParser(5139, src, false);
		parser.reportSyntaxErrorIsRequired = false;
		CompilationUnitDeclaration unit = parser.parseProgram();
		assertFalse(parser.hasError);
		assertEquals(5, unit.statements.length);
		assertEquals("core.js", new String(((InclucdeStatement) unit.statements[0]).filename));
		assertTrue(((UseStatement) unit.statements[1]).namespaces instanceof InvokeExpression);
		TypeDeclaration type = (TypeDeclaration) unit.statements[2];
		assertEquals("Event", new String(type.name));
		assertEquals("Object", new String(((IdentifierReference) type.superclass).token));
		assertEquals(1, type.superInterfaces.length);
		Statement[] members = type.body.statements;
		VariableDeclaration constant = (VariableDeclaration) members[0];
		assertEquals(2, constant.attributes.length);
		assertTrue(constant.bindings[0].constant);
		assertEquals("String", new String(((IdentifierReference) constant.bindings[0].type).token));
		FunctionDeclaration ctor = (FunctionDeclaration) members[1];
		assertEquals("void", new String(((IdentifierReference) ctor.resultType).token));
		assertNotNull(ctor.parameters[1].initializer);
		assertTrue((ctor.parameters[2].bits & 0x4000) != 0);
		assertEquals("target", new String(((FunctionDeclaration) members[2]).name));
		FunctionDeclaration list = (FunctionDeclaration) members[3];
		assertTrue(list.parameters[1].type instanceof Wildcard);
		assertEquals(46, list.resultType.getOperator());
		assertNull(((InvokeExpression) list.resultType).arguments);
		TypeDeclaration intf = (TypeDeclaration) unit.statements[3];
		assertTrue(intf.isInterface);
		assertEquals(2, intf.superInterfaces.length);
		PackageDeclaration pkg = (PackageDeclaration) unit.statements[4];
		assertEquals(2, pkg.name.length);
	}
}
