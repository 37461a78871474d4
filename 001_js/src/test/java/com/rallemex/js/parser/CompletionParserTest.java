/*
 * Exercises the editor's parsers on small sources. ScriptParser reads top-level declarations, and
 * CompletionParser reads one expression and then a whole program over the same scanner.
 * ProfileParser reads profile syntax through a plain Scanner, and AssistParser reads JSON with a
 * syntax error and is stopped by a monitor. reporter builds a ProblemReporter that proceeds with
 * all problems, so parsing goes on past an error.
 */
package com.rallemex.js.parser;

import static org.junit.Assert.*;

import org.junit.Test;

import com.rallemex.as.internal.compiler.CompilationResult;
import com.rallemex.as.internal.compiler.DefaultErrorHandlingPolicies;
import com.rallemex.as.internal.compiler.ast.*;
import com.rallemex.as.internal.compiler.impl.CompilerOptions;
import com.rallemex.as.internal.compiler.parser.BufferedScanner;
import com.rallemex.as.internal.compiler.parser.IMonitor;
import com.rallemex.as.internal.compiler.parser.Scanner;
import com.rallemex.as.internal.compiler.problem.AbortCompilation;
import com.rallemex.as.internal.compiler.problem.DefaultProblemFactory;
import com.rallemex.as.internal.compiler.problem.ProblemReporter;
import com.rallemex.js.profile.ProfileParser;

/**
 * The editor's parsers (CompletionParser through ScriptParser, ProfileParser) on the compiler's
 * parse tables.
 */
public class CompletionParserTest {

	private static ProblemReporter reporter(int sourceLevel) {
		CompilerOptions options = new CompilerOptions();
		// Each test passes the same level to its scanner and its reporter, 6 for script and 5139
		// for profiles.
		options.sourceLevel = sourceLevel;
		return new ProblemReporter(DefaultErrorHandlingPolicies.proceedWithAllProblems(), options, new DefaultProblemFactory());
	}

	@Test
	public void scriptParserReadsDeclarationsAndInitializers() {
		BufferedScanner lexer = new BufferedScanner(6);
		lexer.setSource("var a = b.c(1), d = function(x) { return x }\nobj.e = f = 2".toCharArray());
		lexer.prepare();
		ScriptParser parser = new ScriptParser();
		parser.setLexer(lexer);
		// The three nodes are the two bindings of the var statement, a and d, then the assignment
		// on the second line.
		ASTNode[] nodes = parser.parse(0);
		assertEquals(3, nodes.length);
		VariableBinding a = (VariableBinding) nodes[0];
		assertEquals("a", new String(a.name));
		assertTrue(a.initializer instanceof InvokeExpression);
		assertTrue(((VariableBinding) nodes[1]).initializer instanceof FunctionExpression);
		Assignment assignment = (Assignment) nodes[2];
		assertEquals(44, assignment.lhs.getOperator());
		// f = 2 nests as the right-hand side of obj.e =, so chained assignments group to the
		// right.
		assertTrue(assignment.expression instanceof Assignment);
	}

	@Test
	public void completionParserExpressionAndProgram() {
		BufferedScanner lexer = new BufferedScanner(6);
		lexer.setSource("a.b(c) d\ne".toCharArray());
		lexer.prepare();
		CompletionParser parser = new CompletionParser(reporter(6), lexer);
		// Only the first expression, a.b(c), is read here and comes back as a call.
		Expression e = parser.parseExpression();
		assertTrue(e instanceof InvokeExpression);
		// setRange covers the whole buffer again before the second parse; the program then splits
		// into three statements, a.b(c), d and e.
		lexer.setRange(0, lexer.getSize());
		CompilationUnitDeclaration unit = parser.parseProgram();
		assertEquals(3, unit.statements.length);
	}

	@Test
	public void profileParserReadsDeclarations() {
		// The profile source goes to a plain Scanner at level 5139, the same level its reporter
		// gets.
		Scanner scanner = new Scanner(5139);
		scanner.setSource("include \"x.js\"\nclass A { static function f(a:String):void; }".toCharArray());
		ProfileParser parser = new ProfileParser(reporter(5139), scanner);
		CompilationUnitDeclaration unit = parser.parseProgram();
		assertTrue(unit.statements[0] instanceof InclucdeStatement);
		TypeDeclaration type = (TypeDeclaration) unit.statements[1];
		FunctionDeclaration f = (FunctionDeclaration) type.body.statements[0];
		// The declared parameter type a:String is kept as an identifier reference whose token is
		// String.
		assertEquals("String", new String(((IdentifierReference) f.parameters[0].type).token));
	}

	@Test
	public void assistParserToleratesErrorsAndStopsWhenCancelled() {
		BufferedScanner json = new BufferedScanner(6);
		// The value after "c": is missing, which is the one syntax error; the object still comes
		// back with both members.
		json.setSource("{\"a\": [1, {\"b\": null}], \"c\": }".toCharArray());
		json.prepare();
		AssistParser parser = new AssistParser(reporter(6));
		CompilationResult result = new CompilationResult("t.json".toCharArray(), 1, 1, 100);
		// With this flag set the error is recorded in result, so problemCount is 1.
		parser.reportSyntaxErrorIsRequired = true;
		ObjectInitializer object = (ObjectInitializer) parser.parseExpression(json, result);
		assertEquals(2, object.expressions.length);
		assertEquals(1, result.problemCount);

		StringBuffer src = new StringBuffer();
		for (int i = 0; i < 200; i++)
			src.append("a = b + c;\n");
		BufferedScanner lexer = new BufferedScanner(6);
		lexer.setSource(src.toString().toCharArray());
		lexer.prepare();
		// The monitor reports cancelled from the start, so parse must throw AbortCompilation;
		// returning normally fails the test.
		parser.setMonitor(new IMonitor() {
			public void reset() { }
			public void cancel() { }
			public boolean isCancelled() { return true; }
		});
		try {
			// The new scanner covers lexer from 0 to its size, and the result from the JSON parse
			// is reused.
			parser.parse(new BufferedScanner(lexer, 0, lexer.getSize(), false), result);
			fail();
		} catch (AbortCompilation e) {
			// cancelled
		}
	}
}
