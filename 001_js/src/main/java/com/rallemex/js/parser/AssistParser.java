package com.rallemex.js.parser;

import com.rallemex.as.internal.compiler.CompilationResult;
import com.rallemex.as.internal.compiler.ast.CompilationUnitDeclaration;
import com.rallemex.as.internal.compiler.ast.Expression;
import com.rallemex.as.internal.compiler.parser.BufferedScanner;
import com.rallemex.as.internal.compiler.parser.IMonitor;
import com.rallemex.as.internal.compiler.parser.Parser;
import com.rallemex.as.internal.compiler.parser.Scanner;
import com.rallemex.as.internal.compiler.problem.ProblemReporter;

/**
 * Parser of whole programs (outline, reconcile, includes) and of JSON expressions. It recovers
 * from syntax errors, inserts semicolons at line breaks and stops when its monitor is
 * cancelled.
 */
public class AssistParser extends Parser {

	public AssistParser(ProblemReporter problemReporter) {
		super(problemReporter, true);
		looseMode = true;
	}

	public void setMonitor(IMonitor monitor) {
		this.monitor = monitor;
	}

	/**
	 * The scanner is given to parse, so nothing is created here.
	 */
	public void initializeScanner() { }

	/**
	 * Parses the current range of the lexer as a program. The lexer's comment tables are left
	 * as they are.
	 */
	public CompilationUnitDeclaration parse(BufferedScanner lexer, CompilationResult result) {
		scanner = lexer;
		initialize(false);
		firstToken = 48;
		referenceContext = compilationUnit = new CompilationUnitDeclaration(problemReporter, result, lexer.source.length);
		parse();
		return compilationUnit;
	}

	/**
	 * Parses the whole input as one expression; null when nothing was parsed.
	 */
	public Expression parseExpression(Scanner scanner, CompilationResult result) {
		this.scanner = scanner;
		initialize(false);
		firstToken = 9;
		referenceContext = compilationUnit = new CompilationUnitDeclaration(problemReporter, result, scanner.source.length);
		parse();
		return getExpression(false);
	}

	protected void insertSemicolon() {
		super.insertSemicolon();
		if (scanner instanceof BufferedScanner) {
			((BufferedScanner) scanner).insertVirtualSemicolon();
		}
	}
}
