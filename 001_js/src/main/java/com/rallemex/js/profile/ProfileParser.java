/*
 * A parser set up for profile sources: it runs in loose mode with syntax-error reporting switched
 * off. It can be reused across programs because initialize resets every stack pointer and clears
 * the AST and expression stacks. parseProgram is the entry point: it resets that state, sets the
 * start token, builds a unit sized to the scanner's source, and parses. A BufferedScanner is also
 * rewound and told of each semicolon the parser inserts.
 */
package com.rallemex.js.profile;

import com.rallemex.as.internal.compiler.ast.CompilationUnitDeclaration;
import com.rallemex.as.internal.compiler.parser.BufferedScanner;
import com.rallemex.as.internal.compiler.parser.Parser;
import com.rallemex.as.internal.compiler.parser.Scanner;
import com.rallemex.as.internal.compiler.problem.ProblemReporter;

public class ProfileParser extends Parser {
	
	public ProfileParser(ProblemReporter problemReporter, Scanner scanner){
		super(problemReporter, true);
		this.looseMode = true;
		this.scanner = scanner;
		this.reportSyntaxErrorIsRequired = false;
		// Aligns the scanner's source level with the parser's options.
		scanner.sourceLevel = options.sourceLevel;
	}
	
	public void initializeScanner(){
		// Scanners other than a BufferedScanner are left where they are.
		if(this.scanner instanceof BufferedScanner){
			((BufferedScanner)this.scanner).setStart(0);
		}
	}
	
	public void initialize(boolean parsingCompilationUnit){
		//positionning the parser for a new compilation unit
		//avoiding stack reallocation and all that....
		astPtr = -1;
		astLengthPtr = -1;
		expressionPtr = -1;
		expressionLengthPtr = -1;
		identifierPtr = -1;
		identifierLengthPtr = -1;
		intPtr = -1;
		nestedType = nestedMethod[0] = 0;
		varPtr = variablesCounter[0] = 0;
		dimensions = 0 ;
		realBlockPtr = -1;
		
		compilationUnit = null;
		referenceContext = null;
		endStatementPosition = 0; //flush previous state
		
		//remove objects from stack too, while the same parser/compiler couple is
		//re-used between two compilations ....
		int astLength = astStack.length;
		for (int i = 0; i < astLength; i++) {
			astStack[i] = null;
		}
		
		int exprLength = expressionStack.length;
		for (int i = 0; i < exprLength; i++) {
			expressionStack[i] = null;
		}
	}
	
	public CompilationUnitDeclaration parseProgram(){
		initialize(false);
		firstToken = 48; //start token of a program
		referenceContext = compilationUnit = new CompilationUnitDeclaration(problemReporter, null, scanner.source.length);
		parse();
		return compilationUnit;
	}
	
	protected void insertSemicolon(){
		super.insertSemicolon();
		// Only a BufferedScanner is told of the inserted semicolon; other scanners get just the
		// superclass handling.
		if(this.scanner instanceof BufferedScanner){
			((BufferedScanner)this.scanner).insertVirtualSemicolon();
		}
	}
}
