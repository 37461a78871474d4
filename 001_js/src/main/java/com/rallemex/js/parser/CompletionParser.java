package com.rallemex.js.parser;

import com.rallemex.as.core.compiler.InvalidInputException;
import com.rallemex.as.internal.compiler.ast.CompilationUnitDeclaration;
import com.rallemex.as.internal.compiler.ast.Expression;
import com.rallemex.as.internal.compiler.parser.BufferedScanner;
import com.rallemex.as.internal.compiler.parser.Parser;
import com.rallemex.as.internal.compiler.parser.ParserTables;
import com.rallemex.as.internal.compiler.parser.Scanner;
import com.rallemex.as.internal.compiler.problem.AbortCompilation;
import com.rallemex.as.internal.compiler.problem.ProblemReporter;

/**
 * Parser that reads from a scanner the caller supplies, always in loose mode. firstToken selects
 * what is parsed: TokenNameREMAINDER in parseExpression, TokenNameRPAREN in parseProgram.
 */
public class CompletionParser extends Parser {
    private boolean nobf;
    
	public CompletionParser(ProblemReporter problemReporter, Scanner scanner) {
		super(problemReporter, true);
		looseMode = true;
		this.scanner = scanner;
		// This must follow the scanner assignment so the scanner uses the same source level as the
		// parser options.
		this.scanner.sourceLevel = this.options.sourceLevel;
	}

	/**
	 * The scanner is supplied by the caller, so nothing is created here.
	 */
	public void initializeScanner() { }
	
	public void setNoFunction(boolean b) {
	    nobf = b;
	}

	public Expression parseExpression() {
		initialize(false);
		firstToken = TokenNameREMAINDER;
		// Any abort or recorded error gives null, so a caller never gets a partial expression.
		try {
			parse();
		} catch (AbortCompilation ex) {
			return null;
		}
		if (hasError) return null;
		return getExpression(false);
	}
	
	public CompilationUnitDeclaration parseProgram() {
	    initialize(false);
	    firstToken = TokenNameRPAREN;
	    // The unit is created after initialize, which clears compilationUnit and referenceContext.
	    referenceContext = compilationUnit = new CompilationUnitDeclaration(problemReporter, null, scanner.source.length);
	    // An abort is only printed, and the unit is still returned with whatever was parsed before
	    // it.
	    try {
	    	parse();
	    } catch(AbortCompilation e) { 
	    	e.printStackTrace();
	    }
	    return compilationUnit;
	}
	
	public void initialize(boolean initializeNLS) {
	    //positionning the parser for a new compilation unit
	    //avoiding stack reallocation and all that....
	    astPtr = -1;
	    astLengthPtr = -1;
	    expressionPtr = -1;
	    expressionLengthPtr = -1;
	    identifierPtr = -1;
	    identifierLengthPtr = -1;
	    intPtr = -1;
	    // The first slot is zeroed along with the counter so a reused parser starts at the
	    // outermost level.
	    nestedMethod[nestedType = 0] = 0; // need to reset for further reuse
	    variablesCounter[varPtr = 0] = 0;
	    dimensions = 0;
	    realBlockPtr = -1;
	    compilationUnit = null;
	    referenceContext = null;
	    endStatementPosition = 0;
	    
	    // remove objects from stack too, if it has not been used before
	    for (int i = 0; i < astStack.length; i++) {
			astStack[i] = null;
		}
		for (int i = 0; i < expressionStack.length; i++) {
			expressionStack[i] = null;
		}
	}

	protected void insertSemicolon() {
		super.insertSemicolon();
		
		/* We need to make sure new virtual token is found */
		if(scanner instanceof com.rallemex.as.internal.compiler.parser.BufferedScanner) {
		    ((BufferedScanner) scanner).insertVirtualSemicolon();
		}
	}

	protected void parse() {
	    int act = ParserTables.START_STATE;
	    hasError = false;
	    stateStackTop = -1;
	    currentToken =  getFirstToken(); 
	
	    ProcessTerminals:
	    for (;;) {
	    	// Grow the stack if full
	    	if ((stack.length) <= ++stateStackTop) 
				System.arraycopy(stack, 0, stack = new int[stack.length + StackIncrement], 0, stateStackTop);
	    	stack[stateStackTop] = act;
			act = tAction(act, currentToken); 
			if (looseMode && (scanner.crPos > 0)) {
				// Insert semicolon if applicable
				switch (act) {
				case 265:
				case 399:
				case 402:
					switch (currentToken) {
					case TokenNameSEMICOLON:
					case TokenNameRBRACE:
					case TokenNameEOF:
						break;
					default:
						// Insert semicolon
						insertSemicolon();
						act = tAction(stack[stateStackTop], currentToken);
					}
				}
			}
			if (act == ParserTables.ERROR_ACTION) {
				// error action
				hasError = stack[stateStackTop] != ParserTables.EXPRESSION_STATE || firstToken != TokenNameREMAINDER;
				return;
			}
	    	// An action up to NUM_RULES consumes no token, so the state just pushed is popped before the
	    	// reductions.
	    	if (act <= ParserTables.NUM_RULES) {
				stateStackTop--;
	    	} else if (act < ParserTables.ERROR_ACTION) {
	    		if (act < ParserTables.ACCEPT_ACTION) {
					consumeToken(currentToken);
					try {
					    checkToken(act);
					} catch (InvalidInputException e) {
					    hasError = true;
						return;
					}
					continue ProcessTerminals;
	    		}
	    		// accept action
	    		return;
	    	} else {
	    		// Above ERROR_ACTION the token is consumed and the rest is the rule to reduce, e.g.
	    		// ERROR_ACTION + 130 gives rule 130.
	    		consumeToken(currentToken);
				try {
				    checkToken(act);
				    act -= ParserTables.ERROR_ACTION;
				} catch (InvalidInputException e) {
					hasError = true;
					return;
				}
	    	}
	    	// Process Reductions
	    	ProcessReductions:
	    	do{
	    	    consumeRule(act);
		    	// Pops rhs[act]-1 states, so the top is the state under the rule; reducing repeats
		    	// while ntAction gives NUM_RULES or less.
		    	stateStackTop -= (rhs[act]-1);
	    		act = ntAction(stack[stateStackTop], lhs[act]);
	    	} while (act <= ParserTables.NUM_RULES) ;
	    }
	}
	
	@Override
	protected void checkToken(int act) throws InvalidInputException {
	    // The switch reads currentToken after super.checkToken has run. IllegalStateException is
	    // not caught in parse and reaches the caller of parseExpression or parseProgram.
	    if (nobf && TokenNameEQUAL == currentToken) { 
            super.checkToken(act);
            switch(currentToken) {
            case TokenNameLBRACE:
            case TokenNamefunction:
                throw new IllegalStateException();
            }
        } else {
            super.checkToken(act);
        }
	}
}
