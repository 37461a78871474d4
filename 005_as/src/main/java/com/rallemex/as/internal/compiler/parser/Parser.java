/*
 * Drives an LR parse over the ParserTables tables and builds the AST for a whole program or for
 * one expression. Each turn of parse pushes the current state and looks up the action for the
 * current token. A shift records the token's source span in symbolStart/symbolEnd; a reduction
 * calls consumeRule, which pops the operands a rule left on the AST, expression, identifier and
 * int stacks and pushes the node it builds. On a syntax error, parse reports it and first tries
 * inserting a token. Failing that, it unwinds to a state that can shift the error token and resets
 * the AST stack pointers saved when that state was pushed. parse leaves the AST stacks as it finds
 * them, and initialize resets them.
 */
package com.rallemex.as.internal.compiler.parser;

import java.util.ArrayList;
import java.util.List;

import com.rallemex.as.core.compiler.InvalidInputException;
import com.rallemex.as.internal.compiler.ast.ASTNode;
import com.rallemex.as.internal.compiler.ast.ArrayInitializer;
import com.rallemex.as.internal.compiler.ast.Assignment;
import com.rallemex.as.internal.compiler.ast.BinaryExpression;
import com.rallemex.as.internal.compiler.ast.Block;
import com.rallemex.as.internal.compiler.ast.BooleanLiteral;
import com.rallemex.as.internal.compiler.ast.BreakStatement;
import com.rallemex.as.internal.compiler.ast.CaseStatement;
import com.rallemex.as.internal.compiler.ast.CompilationUnitDeclaration;
import com.rallemex.as.internal.compiler.ast.CompoundAssignment;
import com.rallemex.as.internal.compiler.ast.ConditionalExpression;
import com.rallemex.as.internal.compiler.ast.ContinueStatement;
import com.rallemex.as.internal.compiler.ast.DebuggerStatement;
import com.rallemex.as.internal.compiler.ast.DefaultXMLNSStatement;
import com.rallemex.as.internal.compiler.ast.DoStatement;
import com.rallemex.as.internal.compiler.ast.EmptyStatement;
import com.rallemex.as.internal.compiler.ast.Expression;
import com.rallemex.as.internal.compiler.ast.ExpressionList;
import com.rallemex.as.internal.compiler.ast.ExpressionStatement;
import com.rallemex.as.internal.compiler.ast.FieldLiteral;
import com.rallemex.as.internal.compiler.ast.ForStatement;
import com.rallemex.as.internal.compiler.ast.FunctionDeclaration;
import com.rallemex.as.internal.compiler.ast.FunctionExpression;
import com.rallemex.as.internal.compiler.ast.IdentifierReference;
import com.rallemex.as.internal.compiler.ast.IfStatement;
import com.rallemex.as.internal.compiler.ast.ImportStatement;
import com.rallemex.as.internal.compiler.ast.InclucdeStatement;
import com.rallemex.as.internal.compiler.ast.InvokeExpression;
import com.rallemex.as.internal.compiler.ast.LabelStatement;
import com.rallemex.as.internal.compiler.ast.NamespaceDeclaration;
import com.rallemex.as.internal.compiler.ast.NullLiteral;
import com.rallemex.as.internal.compiler.ast.NumberLiteral;
import com.rallemex.as.internal.compiler.ast.ObjectInitializer;
import com.rallemex.as.internal.compiler.ast.OperatorIds;
import com.rallemex.as.internal.compiler.ast.PackageDeclaration;
import com.rallemex.as.internal.compiler.ast.Parameter;
import com.rallemex.as.internal.compiler.ast.PostfixExpression;
import com.rallemex.as.internal.compiler.ast.PrefixExpression;
import com.rallemex.as.internal.compiler.ast.RegExpLiteral;
import com.rallemex.as.internal.compiler.ast.ReturnStatement;
import com.rallemex.as.internal.compiler.ast.Statement;
import com.rallemex.as.internal.compiler.ast.StringLiteral;
import com.rallemex.as.internal.compiler.ast.SuperReference;
import com.rallemex.as.internal.compiler.ast.SwitchStatement;
import com.rallemex.as.internal.compiler.ast.ThisReference;
import com.rallemex.as.internal.compiler.ast.ThrowStatement;
import com.rallemex.as.internal.compiler.ast.TryStatement;
import com.rallemex.as.internal.compiler.ast.TypeDeclaration;
import com.rallemex.as.internal.compiler.ast.UnaryExpression;
import com.rallemex.as.internal.compiler.ast.UseStatement;
import com.rallemex.as.internal.compiler.ast.VariableBinding;
import com.rallemex.as.internal.compiler.ast.VariableDeclaration;
import com.rallemex.as.internal.compiler.ast.WhileStatement;
import com.rallemex.as.internal.compiler.ast.WithStatement;
import com.rallemex.as.internal.compiler.ast.Wildcard;
import com.rallemex.as.internal.compiler.impl.CompilerOptions;
import com.rallemex.as.internal.compiler.impl.ReferenceContext;
import com.rallemex.as.internal.compiler.problem.AbortCompilation;
import com.rallemex.as.internal.compiler.problem.ProblemReporter;

/**
 * LR parser over the tables of ParserTables. firstToken selects the goal: 9 parses one
 * expression, 48 a program. consumeToken/consumeRule build the AST on the stacks
 * (astStack, expressionStack, intStack, identifierStack and their length stacks).
 * The parse of this class recovers from syntax errors at statement level.
 */
public class Parser implements TerminalTokens {

	/**
	 * Growth step shared by all stacks: each push helper enlarges its array by this much when the
	 * pointer reaches the end.
	 */
	protected static final int StackIncrement = 255;

	/**
	 * Indexed by rule number: the lhs symbol for the goto and the right-hand length to pop after a
	 * reduction.
	 */
	public static final int[] lhs = ParserTables.lhs;
	public static final int[] rhs = ParserTables.rhs;

	public Scanner scanner;
	public CompilerOptions options;
	public ProblemReporter problemReporter;
	/**
	 * When set, parse turns the line break before certain actions into a virtual ';'.
	 */
	public boolean looseMode;
	/**
	 * When false, scanner and syntax errors are not reported, and a missing semicolon does not set
	 * hasError.
	 */
	public boolean reportSyntaxErrorIsRequired = true;
	public boolean hasError;
	public int firstToken;
	public int currentToken;
	/**
	 * Parse state stack; stateStackTop indexes the current state.
	 */
	public int[] stack = new int[StackIncrement];
	public int stateStackTop;
	public CompilationUnitDeclaration compilationUnit;
	public ReferenceContext referenceContext;
	protected IMonitor monitor;

	// the AST stacks
	public int astPtr;
	public ASTNode[] astStack = new ASTNode[StackIncrement];
	/**
	 * Each entry counts the nodes of one list on astStack: list rules push or bump it, and
	 * popNodes consumes it.
	 */
	public int astLengthPtr;
	public int[] astLengthStack = new int[StackIncrement];
	public int expressionPtr;
	public Expression[] expressionStack = new Expression[StackIncrement];
	public int expressionLengthPtr;
	public int[] expressionLengthStack = new int[StackIncrement];
	public int identifierPtr;
	public char[][] identifierStack = new char[StackIncrement][];
	/**
	 * Packs each identifier's start in the high 32 bits and its end in the low 32 bits.
	 */
	public long[] identifierPositionStack = new long[StackIncrement];
	public int identifierLengthPtr;
	public int[] identifierLengthStack = new int[StackIncrement];
	public int intPtr;
	public int[] intStack = new int[StackIncrement];
	public int nestedType;
	public int[] nestedMethod = new int[30];
	public int varPtr;
	public int[] variablesCounter = new int[30];
	public int dimensions;
	public int realBlockPtr;
	public int endStatementPosition;

	/** start and end (inclusive) of the symbol at each parse stack slot */
	protected int[] symbolStart = new int[StackIncrement + 2];
	/**
	 * Sized two past the state stack because consumeToken writes the slot above the top;
	 * ensureSymbolCapacity grows both arrays together.
	 */
	protected int[] symbolEnd = new int[StackIncrement + 2];
	// the AST stack pointers when the state at a slot was pushed, for the error recovery
	private int[][] pointerSnapshots = new int[StackIncrement][];
	/**
	 * True while the current token was inserted rather than read. consumeToken then gives it an
	 * empty span and automaticSemicolon accepts the statement end; it is cleared when the token is
	 * shifted.
	 */
	private boolean virtualToken;

	public Parser(ProblemReporter problemReporter, boolean optimizeStringLiterals) {
		this.problemReporter = problemReporter;
		this.options = problemReporter.options;
		initializeScanner();
	}

	public void initializeScanner() {
		if (scanner == null)
			scanner = new Scanner(options.sourceLevel);
	}

	/**
	 * Clearing the array entries, not only the pointers, drops references to nodes from an earlier
	 * parse; the nesting counters restart at depth 0.
	 */
	public void initialize(boolean initializeNLS) {
		astPtr = -1;
		astLengthPtr = -1;
		expressionPtr = -1;
		expressionLengthPtr = -1;
		identifierPtr = -1;
		identifierLengthPtr = -1;
		intPtr = -1;
		nestedMethod[nestedType = 0] = 0;
		variablesCounter[varPtr = 0] = 0;
		dimensions = 0;
		realBlockPtr = -1;
		compilationUnit = null;
		referenceContext = null;
		endStatementPosition = 0;
		for (int i = 0; i < astStack.length; i++)
			astStack[i] = null;
		for (int i = 0; i < expressionStack.length; i++)
			expressionStack[i] = null;
	}

	public int getFirstToken() {
		return firstToken;
	}

	/**
	 * While the scanner's crPos is positive, a non-zero answer from lineBreakAction replaces the
	 * plain table action.
	 */
	public int tAction(int state, int token) {
		int act = ParserTables.tAction(state, token);
		// the statement ends at a line break in the restricted places ("return\nx", "a\n++b",
		// "a\nb" are two statements)
		if (scanner != null && scanner.crPos > 0) {
			int other = ParserTables.lineBreakAction(state, token, act);
			if (other != 0)
				return other;
		}
		return act;
	}

	public int ntAction(int state, int lhsSymbol) {
		return ParserTables.ntAction(state, lhsSymbol);
	}

	/**
	 * The expression of an expression goal parse, null if none.
	 */
	public Expression getExpression(boolean b) {
		// Reads the top of the expression stack without popping it.
		return expressionPtr >= 0 ? expressionStack[expressionPtr] : null;
	}

	/**
	 * Answers an automatic semicolon: the current token becomes ';' and the real token is read
	 * again after it (subclasses push a buffered scanner back themselves).
	 */
	protected void insertSemicolon() {
		currentToken = TokenNameSEMICOLON;
		virtualToken = true;
		if (!(scanner instanceof BufferedScanner))
			scanner.unreadToken();
	}

	/**
	 * Reads the token after a shift; invalid characters are reported and passed over.
	 */
	protected void checkToken(int act) throws InvalidInputException {
		// Loops until a token below TERMINAL_COUNT arrives. A scanner error is reported when
		// required and scanning goes on, and any token at or above TERMINAL_COUNT is skipped.
		for (;;) {
			try {
				currentToken = scanner.getNextToken();
			} catch (InvalidInputException e) {
				if (reportSyntaxErrorIsRequired)
					problemReporter().scannerError(scanner.startPosition, scanner.currentPosition - 1, e.getMessage());
				continue;
			}
			if (currentToken < TERMINAL_COUNT)
				return;
		}
	}

	protected ProblemReporter problemReporter() {
		// The reporter's context is replaced by this parser's, unless the reporter already has one
		// and this parser has none.
		if (problemReporter.referenceContext == null || referenceContext != null)
			problemReporter.referenceContext = referenceContext;
		return problemReporter;
	}

	protected void parse() {
		initializeScanner();
		// A BufferedScanner is handed the reporter only when errors are to be reported.
		if (reportSyntaxErrorIsRequired && scanner instanceof BufferedScanner)
			((BufferedScanner) scanner).reportErrors(problemReporter());
		int act = ParserTables.START_STATE;
		hasError = false;
		stateStackTop = -1;
		// The first token is the goal selector, not one read from the source; consumeToken gives
		// it an empty span.
		currentToken = getFirstToken();
		// shifted counts tokens shifted since the last error, polls drives the cancel check, and
		// repairs caps token insertions at 1000 per parse. shifted starts at 1 so the first error
		// is always reported.
		int shifted = 1, polls = 0, repairs = 0;
		int lastErrorStart = -1;

		ProcessTerminals:
		for (;;) {
			// The monitor is checked every 256th turn, and cancellation leaves by exception rather
			// than by return.
			if (monitor != null && (++polls & 0xff) == 0 && monitor.isCancelled())
				throw new AbortCompilation();
			// Grows the state stack when the push would pass its end; the copy keeps slots 0 to
			// stateStackTop-1.
			if ((stack.length) <= ++stateStackTop)
				System.arraycopy(stack, 0, stack = new int[stack.length + StackIncrement], 0, stateStackTop);
			stack[stateStackTop] = act;
			// Saves the AST stack pointers for this slot, to be restored if error recovery unwinds
			// to it.
			snapshot(stateStackTop);
			act = tAction(act, currentToken);
			// In loose mode after a line break, the listed actions become a virtual ';' before the
			// same token, unless that token is ';', '}' or EOF; the action is then looked up again
			// for ';'.
			if (looseMode && (scanner.crPos > 0)) {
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
						insertSemicolon();
						act = tAction(stack[stateStackTop], currentToken);
					}
				}
			}
			if (act == ParserTables.ERROR_ACTION) {
				// For this state with this goal selector, the parse stops without marking an
				// error.
				if (stack[stateStackTop] == ParserTables.EXPRESSION_STATE && firstToken == TokenNameREMAINDER)
					return;
				hasError = true;
				// EOF gets -2, so it never matches a real token start or the initial -1.
				int start = currentToken == TokenNameEOF ? -2 : scanner.startPosition;
				// Reports unless nothing was shifted since the last error at this same token,
				// which keeps recovery that makes no progress from repeating the message.
				if (shifted > 0 || start != lastErrorStart)
					reportSyntaxError();
				// a missing operand becomes null; at the end, what is open is closed
				if (repairs++ < 1000) {
					int insert = -1;
					if (currentToken != TokenNameEOF) {
						if (canShift(new int[] {TokenNamenull, currentToken}))
							insert = TokenNamenull;
					} else {
						int[] closers = {TokenNameRBRACE, TokenNameRPAREN, TokenNameRBRACKET, TokenNamenull};
						for (int i = 0; i < closers.length && insert < 0; i++) {
							if (canShift(new int[] {closers[i]}))
								insert = closers[i];
						}
					}
					if (insert >= 0) {
						// The real token is pushed back so it is read again after the inserted
						// one; at EOF nothing is pushed back.
						if (currentToken != TokenNameEOF) {
							if (scanner instanceof BufferedScanner)
								((BufferedScanner) scanner).insertVirtualSemicolon();
							else
								scanner.unreadToken();
						}
						currentToken = insert;
						virtualToken = true;
						// Pops the state pushed this turn, so the next turn pushes it again and
						// looks up the inserted token.
						act = stack[stateStackTop--];
						continue ProcessTerminals;
					}
				}
				// The same token failed again with nothing shifted in between, so it is skipped;
				// at EOF the parse ends instead.
				if (shifted == 0 && start == lastErrorStart) {
					// no progress since the last recovery: drop the token
					if (currentToken == TokenNameEOF)
						return;
					try {
						checkToken(act);
					} catch (InvalidInputException e) {
						return;
					}
					// The position of the new current token becomes the one the next error is
					// compared with.
					start = currentToken == TokenNameEOF ? -2 : scanner.startPosition;
				}
				lastErrorStart = start;
				shifted = 0;
				// Searches down from the top for the nearest state whose explicit action on the
				// error token is above NUM_RULES, that is, not a reduction.
				int k = stateStackTop;
				while (k >= 0 && ParserTables.explicitAction(stack[k], TokenNameERROR) <= ParserTables.NUM_RULES)
					k--;
				// No state on the stack handles the error token, so the token is skipped and the
				// same state is retried.
				if (k < 0) {
					// no statement to recover in (expression goal): drop the token
					if (currentToken == TokenNameEOF)
						return;
					try {
						checkToken(act);
					} catch (InvalidInputException e) {
						return;
					}
					// Counts as progress, so the next error is reported and not handled as the
					// no-progress case.
					shifted = 1;
					act = stack[stateStackTop--];
					continue ProcessTerminals;
				}
				// Discards the AST entries built after slot k by restoring the pointers saved when
				// its state was pushed; array contents above them are not cleared.
				restore(k);
				stateStackTop = k;
				int errorState = ParserTables.explicitAction(stack[k], TokenNameERROR);
				// The error token takes slot k+1 with a zero-width span at the current token's
				// start. The next turn pushes errorState there and looks up the real current token
				// again.
				ensureSymbolCapacity(k + 2);
				symbolStart[k + 1] = scanner.startPosition;
				symbolEnd[k + 1] = scanner.startPosition - 1;
				act = errorState;
				continue ProcessTerminals;
			}
			// Action ranges as these branches read them: up to NUM_RULES a reduce, below
			// ACCEPT_ACTION a shift, from ACCEPT_ACTION to below ERROR_ACTION an accept. Above
			// ERROR_ACTION it is a shift-and-reduce by rule act - ERROR_ACTION.
			if (act <= ParserTables.NUM_RULES) {
				// A plain reduce consumes no token, so the state pushed this turn is popped.
				stateStackTop--;
			} else if (act < ParserTables.ERROR_ACTION) {
				if (act < ParserTables.ACCEPT_ACTION) {
					consumeToken(currentToken);
					shifted++;
					try {
						checkToken(act);
					} catch (InvalidInputException e) {
						hasError = true;
						return;
					}
					continue ProcessTerminals;
				}
				return;
			} else {
				// Shift-and-reduce: the token's span is recorded and the next token read without
				// pushing a state, then the rule ending with that token is reduced.
				consumeToken(currentToken);
				try {
					checkToken(act);
					act -= ParserTables.ERROR_ACTION;
				} catch (InvalidInputException e) {
					hasError = true;
					return;
				}
			}
			// Reductions chain while each goto answers another rule. With the current state at
			// slot 7 and a three-symbol rule at slots 5 to 7, the pop leaves 6, then 6 - 2 gives
			// 4; the goto is taken from stack[4], and its target is pushed at slot 5, where the
			// lhs sits.
			do {
				consumeRule(act);
				stateStackTop -= (rhs[act] - 1);
				act = ntAction(stack[stateStackTop], lhs[act]);
			} while (act <= ParserTables.NUM_RULES);
		}
	}

	/**
	 * Whether the tokens would be shifted one after the other from the current parse stack,
	 * reductions simulated.
	 */
	private boolean canShift(int[] tokens) {
		// Simulates on a copy with 64 spare slots, leaving the real stack untouched. It gives up
		// after 1000 steps or when the copy is full, and it answers true on accept even with
		// tokens left.
		int top = stateStackTop;
		int[] sim = new int[top + 64];
		System.arraycopy(stack, 0, sim, 0, top + 1);
		int next = 0;
		for (int steps = 0; steps < 1000 && next < tokens.length; steps++) {
			// Goes through tAction, so the line-break alternative applies to the simulation as
			// well.
			int act = tAction(sim[top], tokens[next]);
			if (act == ParserTables.ERROR_ACTION)
				return false;
			if (act == ParserTables.ACCEPT_ACTION)
				return true;
			if (act > ParserTables.NUM_RULES) {
				if (top + 1 >= sim.length)
					return false;
				sim[++top] = act;
				next++;
				continue;
			}
			// Popping rhs[act] states here matches parse's pop of one plus rhs-1.
			top -= rhs[act];
			if (top < 0)
				return false;
			int target = ntAction(sim[top], lhs[act]);
			if (target == ParserTables.ERROR_ACTION || top + 1 >= sim.length)
				return false;
			sim[++top] = target;
		}
		return next == tokens.length;
	}

	private void snapshot(int slot) {
		// Each slot's array is allocated once and reused; the outer array grows to slot plus
		// StackIncrement.
		if (slot >= pointerSnapshots.length) {
			int[][] old = pointerSnapshots;
			System.arraycopy(old, 0, pointerSnapshots = new int[slot + StackIncrement][], 0, old.length);
		}
		int[] s = pointerSnapshots[slot];
		if (s == null)
			s = pointerSnapshots[slot] = new int[7];
		s[0] = astPtr;
		s[1] = astLengthPtr;
		s[2] = expressionPtr;
		s[3] = expressionLengthPtr;
		s[4] = identifierPtr;
		s[5] = identifierLengthPtr;
		s[6] = intPtr;
	}

	private void restore(int slot) {
		int[] s = pointerSnapshots[slot];
		astPtr = s[0];
		astLengthPtr = s[1];
		expressionPtr = s[2];
		expressionLengthPtr = s[3];
		identifierPtr = s[4];
		identifierLengthPtr = s[5];
		intPtr = s[6];
	}

	/**
	 * At EOF the error is placed on the last source character. Otherwise the message carries the
	 * current token's text and up to four terminals the state has an explicit action for, counted
	 * from terminal 1 with the error token skipped.
	 */
	protected void reportSyntaxError() {
		if (!reportSyntaxErrorIsRequired)
			return;
		if (currentToken == TokenNameEOF) {
			int end = Math.max(0, scanner.eofPosition - 1);
			problemReporter().parseErrorUnexpectedEnd(end, end, ""); //$NON-NLS-1$
			return;
		}
		String source = new String(scanner.getCurrentIdentifierSource());
		List expected = new ArrayList();
		int state = stack[stateStackTop];
		for (int t = 1; t < TERMINAL_COUNT && expected.size() < 4; t++) {
			if (t != TokenNameERROR && ParserTables.explicitAction(state, t) != 0)
				expected.add(ParserTables.terminalNames[t]);
		}
		problemReporter().parseError(scanner.startPosition, scanner.getCurrentTokenEndPosition(), source,
				(String[]) expected.toArray(new String[expected.size()]));
	}

	private void ensureSymbolCapacity(int slot) {
		if (slot >= symbolStart.length) {
			int length = slot + StackIncrement;
			int oldLength = symbolStart.length;
			System.arraycopy(symbolStart, 0, symbolStart = new int[length], 0, oldLength);
			System.arraycopy(symbolEnd, 0, symbolEnd = new int[length], 0, oldLength);
		}
	}

	/**
	 * Records the position of the token being shifted.
	 */
	protected void consumeToken(int token) {
		// A shifted token's span goes to the slot above the state stack top, where its target
		// state will be pushed.
		int slot = stateStackTop + 1;
		ensureSymbolCapacity(slot + 1);
		// A virtual token, or the first token shifted from the start state, gets an empty span
		// just after the previous symbol: in slot 1 that is start 0, end -1.
		if (virtualToken || (stateStackTop == 0 && stack[0] == ParserTables.START_STATE)) {
			virtualToken = false;
			int previous = slot > 1 ? symbolEnd[slot - 1] : -1;
			symbolStart[slot] = previous + 1;
			symbolEnd[slot] = previous;
		} else {
			symbolStart[slot] = scanner.startPosition;
			symbolEnd[slot] = scanner.getCurrentTokenEndPosition();
		}
	}

	// ---- stack helpers

	protected void pushOnAstStack(ASTNode node) {
		// Grows the array by StackIncrement when the pointer passes its end, copying the entries
		// below it.
		if (++astPtr >= astStack.length)
			System.arraycopy(astStack, 0, astStack = new ASTNode[astStack.length + StackIncrement], 0, astPtr);
		astStack[astPtr] = node;
	}

	protected void pushOnAstLengthStack(int length) {
		if (++astLengthPtr >= astLengthStack.length)
			System.arraycopy(astLengthStack, 0, astLengthStack = new int[astLengthStack.length + StackIncrement], 0, astLengthPtr);
		astLengthStack[astLengthPtr] = length;
	}

	protected void pushOnExpressionStack(Expression expression) {
		if (++expressionPtr >= expressionStack.length)
			System.arraycopy(expressionStack, 0, expressionStack = new Expression[expressionStack.length + StackIncrement], 0, expressionPtr);
		expressionStack[expressionPtr] = expression;
	}

	protected void pushOnExpressionLengthStack(int length) {
		if (++expressionLengthPtr >= expressionLengthStack.length)
			System.arraycopy(expressionLengthStack, 0, expressionLengthStack = new int[expressionLengthStack.length + StackIncrement], 0, expressionLengthPtr);
		expressionLengthStack[expressionLengthPtr] = length;
	}

	protected void pushOnIntStack(int value) {
		if (++intPtr >= intStack.length)
			System.arraycopy(intStack, 0, intStack = new int[intStack.length + StackIncrement], 0, intPtr);
		intStack[intPtr] = value;
	}

	protected void pushIdentifier(char[] name, int start, int end) {
		if (++identifierPtr >= identifierStack.length) {
			System.arraycopy(identifierStack, 0, identifierStack = new char[identifierStack.length + StackIncrement][], 0, identifierPtr);
			System.arraycopy(identifierPositionStack, 0, identifierPositionStack = new long[identifierPositionStack.length + StackIncrement], 0, identifierPtr);
		}
		identifierStack[identifierPtr] = name;
		// For example, start 10 and end 14 pack as (10 << 32) + 14; masking the end keeps a
		// negative end out of the high half.
		identifierPositionStack[identifierPtr] = (((long) start) << 32) + (end & 0xFFFFFFFFL);
		if (++identifierLengthPtr >= identifierLengthStack.length)
			System.arraycopy(identifierLengthStack, 0, identifierLengthStack = new int[identifierLengthStack.length + StackIncrement], 0, identifierLengthPtr);
		// Each identifier starts as a one-part name, which nameAdd can merge with the name before
		// it.
		identifierLengthStack[identifierLengthPtr] = 1;
	}

	private Expression popExpression() {
		return expressionStack[expressionPtr--];
	}

	private ASTNode popAst() {
		return astStack[astPtr--];
	}

	private Expression[] popExpressions() {
		// An empty list still consumes its length entry and answers null, not an empty array.
		int length = expressionLengthStack[expressionLengthPtr--];
		if (length == 0)
			return null;
		Expression[] result = new Expression[length];
		expressionPtr -= length;
		// Elements come out in push order, the first pushed at index 0.
		System.arraycopy(expressionStack, expressionPtr + 1, result, 0, length);
		return result;
	}

	/** the nodes of the top list, nulls (error statements) left out */
	private ASTNode[] popNodes(ASTNode[] result) {
		// The nulls left by nullStatement and errorStatement are skipped. The zero-length array
		// passed in fixes the element type of the result that toArray creates.
		int length = astLengthStack[astLengthPtr--];
		astPtr -= length;
		List list = new ArrayList(length);
		for (int i = 1; i <= length; i++) {
			if (astStack[astPtr + i] != null)
				list.add(astStack[astPtr + i]);
		}
		return (ASTNode[]) list.toArray(result);
	}

	private Statement[] popStatements() {
		return (Statement[]) popNodes(new Statement[0]);
	}

	private char[][] popName() {
		int length = identifierLengthStack[identifierLengthPtr--];
		char[][] name = new char[length][];
		identifierPtr -= length;
		System.arraycopy(identifierStack, identifierPtr + 1, name, 0, length);
		return name;
	}

	private char[] source(int start, int end) {
		char[] src = scanner.source;
		// Clamps the end to the source, so a span past the last character is cut and an inverted
		// span gives an empty array.
		end = Math.min(end, src.length - 1);
		if (end < start)
			return new char[0];
		char[] result = new char[end - start + 1];
		System.arraycopy(src, start, result, 0, result.length);
		return result;
	}

	/** the text of a string literal without its quotes, escapes kept */
	private char[] stringContent(int start, int end) {
		char[] src = scanner.source;
		// 'abc' at 0..4 gives abc. An unterminated 'ab at 0..2 gives ab, since the last character
		// is not the quote, and a lone quote, with end equal to start, is returned as it is.
		if (end > start && (src[start] == '"' || src[start] == '\'')) {
			char quote = src[start];
			start++;
			if (end >= start && src[end] == quote)
				end--;
		}
		return source(start, end);
	}

	private static Expression[] expressionsOf(Expression e) {
		// An unparenthesized comma list yields its elements, while a parenthesized one stays a
		// single expression.
		if (e instanceof ExpressionList && (e.bits & ASTNode.ParenthesizedMASK) == 0)
			return ((ExpressionList) e).expressions;
		return new Expression[] {e};
	}

	private static void setPosition(ASTNode node, int start, int end) {
		node.sourceStart = start;
		node.sourceEnd = end;
	}

	private Block toBlock(ASTNode node) {
		// Answers null for anything but a Block, including the nulls that error recovery leaves.
		return node instanceof Block ? (Block) node : null;
	}

	private Parameter[] popParameters() {
		Parameter[] parameters = (Parameter[]) popNodes(new Parameter[0]);
		// An empty parameter list becomes null rather than an empty array.
		return parameters.length == 0 ? null : parameters;
	}

	/**
	 * Builds the node of a rule on the stacks.
	 */
	protected void consumeRule(int act) {
		// base is the parse slot of the rule's first symbol: a three-symbol rule reduced with
		// stateStackTop 6 has its symbols at slots 5, 6 and 7.
		int n = rhs[act];
		int base = stateStackTop - n + 2;
		ensureSymbolCapacity(base + n + 1);
		int start, end;
		if (n > 0) {
			start = symbolStart[base];
			end = symbolEnd[base + n - 1];
		} else {
			end = base > 1 ? symbolEnd[base - 1] : -1;
			start = end + 1;
		}
		String action = ParserTables.ruleAction[act];
		// Rules without an action only carry their span upward.
		if (action != null)
			consumeRule(action, ParserTables.ruleArgument[act], base, start, end);
		// The lhs takes over the slot of the rule's first symbol, so its span is stored there for
		// the rules above it.
		symbolStart[base] = start;
		symbolEnd[base] = end;
	}

	private void consumeRule(String action, int argument, int base, int start, int end) {
		// Operands come off in reverse push order, so each case pops the value of the rule's last
		// symbol first. ss and se give the spans of the rule's own symbols by slot, counted from
		// base.
		int[] ss = symbolStart, se = symbolEnd;
		Expression e, e2, e3;
		ASTNode node;
		Expression[] list;
		switch (action) {
		case "program": { //$NON-NLS-1$
			// An empty program leaves statements null; the first program reduction also sets
			// referenceContext for the reporter.
			Statement[] statements = popStatements();
			if (compilationUnit == null)
				referenceContext = compilationUnit = new CompilationUnitDeclaration(problemReporter, null, scanner.source.length);
			compilationUnit.statements = statements.length == 0 ? null : statements;
			break;
		}
		case "emptyAstList": //$NON-NLS-1$
			pushOnAstLengthStack(0);
			break;
		case "astList1": //$NON-NLS-1$
			pushOnAstLengthStack(1);
			break;
		case "astListAdd": //$NON-NLS-1$
			// The list element was already pushed; only its count grows.
			astLengthStack[astLengthPtr]++;
			break;
		case "exprList1": //$NON-NLS-1$
			pushOnExpressionLengthStack(1);
			break;
		case "exprListAdd": //$NON-NLS-1$
			expressionLengthStack[expressionLengthPtr]++;
			break;
		case "emptyExpressionList": //$NON-NLS-1$
			pushOnExpressionLengthStack(0);
			break;
		case "exprList1Identifier": //$NON-NLS-1$
			pushOnExpressionStack(new IdentifierReference(source(ss[base], se[base]), ss[base], se[base]));
			pushOnExpressionLengthStack(1);
			break;
		case "exprListAddIdentifier": //$NON-NLS-1$
			pushOnExpressionStack(new IdentifierReference(source(ss[base + 1], se[base + 1]), ss[base + 1], se[base + 1]));
			expressionLengthStack[expressionLengthPtr]++;
			break;
		case "block": { //$NON-NLS-1$
			Block block = new Block();
			block.statements = popStatements();
			setPosition(block, start, end);
			block.declarationSourceStart = start;
			block.declarationSourceEnd = end;
			pushOnAstStack(block);
			break;
		}
		case "variableDeclaration": //$NON-NLS-1$
		case "variableDeclarationAttr": //$NON-NLS-1$
		case "forInitVariables": { //$NON-NLS-1$
			VariableDeclaration declaration = new VariableDeclaration();
			declaration.bindings = (VariableBinding[]) popNodes(new VariableBinding[0]);
			// The kind from varKind or constKind was pushed before the bindings, and 1 marks every
			// binding const.
			boolean constant = intStack[intPtr--] == 1;
			for (int i = 0; i < declaration.bindings.length; i++)
				declaration.bindings[i].constant = constant;
			// Attributes were pushed before everything else, so they are popped last.
			if (action.equals("variableDeclarationAttr")) //$NON-NLS-1$
				declaration.attributes = popExpressions();
			setPosition(declaration, start, end);
			pushOnAstStack(declaration);
			break;
		}
		case "varKind": //$NON-NLS-1$
			pushOnIntStack(0);
			break;
		case "constKind": //$NON-NLS-1$
			pushOnIntStack(1);
			break;
		case "binding": { //$NON-NLS-1$
			VariableBinding binding = new VariableBinding(source(ss[base], se[base]), ss[base], se[base]);
			// Both values are popped, so a missing initializer or type must be on the stack as
			// null, as nullExpression pushes it.
			binding.initializer = popExpression();
			binding.type = popExpression();
			binding.declarationSourceStart = start;
			binding.declarationSourceEnd = end;
			pushOnAstStack(binding);
			break;
		}
		case "nullExpression": //$NON-NLS-1$
			pushOnExpressionStack(null);
			break;
		case "nullStatement": //$NON-NLS-1$
			pushOnAstStack(null);
			break;
		case "wildcard": //$NON-NLS-1$
			pushOnExpressionStack(new Wildcard(start, end));
			break;
		case "identifier": //$NON-NLS-1$
			pushOnExpressionStack(new IdentifierReference(source(start, end), start, end));
			break;
		case "arrayType": { //$NON-NLS-1$
			InvokeExpression invoke = new InvokeExpression(OperatorIds.INDEX);
			invoke.receiver = popExpression();
			setPosition(invoke, start, end);
			pushOnExpressionStack(invoke);
			break;
		}
		case "member": //$NON-NLS-1$
			e2 = popExpression();
			e = popExpression();
			e3 = new BinaryExpression(e, e2, OperatorIds.MEMBER);
			setPosition(e3, start, end);
			pushOnExpressionStack(e3);
			break;
		case "superMember": //$NON-NLS-1$
			e2 = popExpression();
			e3 = new BinaryExpression(new SuperReference(ss[base], se[base]), e2, OperatorIds.MEMBER);
			setPosition(e3, start, end);
			pushOnExpressionStack(e3);
			break;
		case "emptyStatement": //$NON-NLS-1$
			pushOnAstStack(new EmptyStatement(start, end));
			break;
		case "expressionStatement": { //$NON-NLS-1$
			// An unparenthesized comma expression becomes several expressions in one statement.
			ExpressionStatement statement = new ExpressionStatement(expressionsOf(popExpression()));
			setPosition(statement, start, end);
			pushOnAstStack(statement);
			break;
		}
		case "forInitExpression": { //$NON-NLS-1$
			ExpressionStatement statement = new ExpressionStatement(expressionsOf(popExpression()));
			setPosition(statement, start, end);
			pushOnAstStack(statement);
			break;
		}
		case "ifThen": //$NON-NLS-1$
		case "ifThenElse": { //$NON-NLS-1$
			IfStatement statement = new IfStatement();
			// The else branch was pushed last, so it is popped first.
			if (action.equals("ifThenElse")) //$NON-NLS-1$
				statement.elseStatement = (Statement) popAst();
			statement.thenStatement = (Statement) popAst();
			statement.condition = popExpression();
			setPosition(statement, start, end);
			pushOnAstStack(statement);
			break;
		}
		case "doStatement": { //$NON-NLS-1$
			DoStatement statement = new DoStatement();
			// The body came before the condition, so the condition is popped first.
			statement.condition = popExpression();
			statement.action = (Statement) popAst();
			setPosition(statement, start, end);
			pushOnAstStack(statement);
			break;
		}
		case "whileStatement": { //$NON-NLS-1$
			WhileStatement statement = new WhileStatement();
			statement.action = (Statement) popAst();
			statement.condition = popExpression();
			setPosition(statement, start, end);
			pushOnAstStack(statement);
			break;
		}
		case "forStatement": { //$NON-NLS-1$
			ForStatement statement = new ForStatement();
			// Popped in reverse source order: body, increment, condition, then the init statement;
			// missing parts must be on the stacks as nulls.
			statement.action = (Statement) popAst();
			statement.increment = popExpression();
			statement.condition = popExpression();
			statement.initialization = (Statement) popAst();
			setPosition(statement, start, end);
			pushOnAstStack(statement);
			break;
		}
		case "forInStatement": //$NON-NLS-1$
		case "forEachStatement": { //$NON-NLS-1$
			ForStatement statement = new ForStatement();
			statement.action = (Statement) popAst();
			e = popExpression();
			// Only an unparenthesized x in y head is split into loop variable and collection; (x
			// in y) stays a condition.
			if (e instanceof BinaryExpression && e.getOperator() == OperatorIds.IN && (e.bits & ASTNode.ParenthesizedMASK) == 0) {
				BinaryExpression in = (BinaryExpression) e;
				ExpressionStatement init = new ExpressionStatement(new Expression[] {in.left});
				setPosition(init, in.left.sourceStart, in.left.sourceEnd);
				statement.initialization = init;
				statement.collection = in.right;
				statement.isForIn = true;
			} else {
				statement.condition = e;
			}
			statement.isForEach = action.equals("forEachStatement"); //$NON-NLS-1$
			setPosition(statement, start, end);
			pushOnAstStack(statement);
			break;
		}
		case "forInVarStatement": //$NON-NLS-1$
		case "forEachVarStatement": { //$NON-NLS-1$
			// The name is the fourth symbol of the rule, or the fifth in the each form, which has
			// one more leading token.
			int name = action.equals("forEachVarStatement") ? base + 4 : base + 3; //$NON-NLS-1$
			ForStatement statement = new ForStatement();
			statement.action = (Statement) popAst();
			statement.collection = popExpression();
			VariableBinding binding = new VariableBinding(source(ss[name], se[name]), ss[name], se[name]);
			binding.type = popExpression();
			binding.constant = intStack[intPtr--] == 1;
			binding.declarationSourceStart = ss[name];
			binding.declarationSourceEnd = se[name];
			VariableDeclaration declaration = new VariableDeclaration();
			declaration.bindings = new VariableBinding[] {binding};
			// The declaration spans from the symbol before the name through the name.
			setPosition(declaration, ss[name - 1], se[name]);
			statement.initialization = declaration;
			statement.isForIn = true;
			statement.isForEach = action.equals("forEachVarStatement"); //$NON-NLS-1$
			setPosition(statement, start, end);
			pushOnAstStack(statement);
			break;
		}
		case "continueStatement": //$NON-NLS-1$
			pushOnAstStack(new ContinueStatement(null, start, end));
			break;
		case "continueLabel": //$NON-NLS-1$
			pushOnAstStack(new ContinueStatement(source(ss[base + 1], se[base + 1]), start, end));
			break;
		case "breakStatement": //$NON-NLS-1$
			pushOnAstStack(new BreakStatement(null, start, end));
			break;
		case "breakLabel": //$NON-NLS-1$
			pushOnAstStack(new BreakStatement(source(ss[base + 1], se[base + 1]), start, end));
			break;
		case "returnVoid": //$NON-NLS-1$
			pushOnAstStack(new ReturnStatement(null, start, end));
			break;
		case "returnStatement": //$NON-NLS-1$
			pushOnAstStack(new ReturnStatement(popExpression(), start, end));
			break;
		case "withStatement": { //$NON-NLS-1$
			WithStatement statement = new WithStatement();
			statement.action = (Statement) popAst();
			statement.expression = popExpression();
			setPosition(statement, start, end);
			pushOnAstStack(statement);
			break;
		}
		case "switchStatement": { //$NON-NLS-1$
			SwitchStatement statement = new SwitchStatement();
			// An empty case list leaves statements null.
			Statement[] statements = popStatements();
			statement.statements = statements.length == 0 ? null : statements;
			statement.expression = popExpression();
			setPosition(statement, start, end);
			pushOnAstStack(statement);
			break;
		}
		case "caseLabel": //$NON-NLS-1$
			pushOnAstStack(new CaseStatement(popExpression(), start, end));
			break;
		case "defaultLabel": //$NON-NLS-1$
			pushOnAstStack(new CaseStatement(null, start, end));
			break;
		case "labelStatement": { //$NON-NLS-1$
			LabelStatement statement = new LabelStatement();
			statement.statement = (Statement) popAst();
			statement.label = source(ss[base], se[base]);
			setPosition(statement, start, end);
			pushOnAstStack(statement);
			break;
		}
		case "throwStatement": { //$NON-NLS-1$
			ThrowStatement statement = new ThrowStatement();
			statement.exception = popExpression();
			setPosition(statement, start, end);
			pushOnAstStack(statement);
			break;
		}
		case "catchClause": { //$NON-NLS-1$
			// The parameter and its block are pushed as a pair, and tryStatement reads the catch
			// list's length entry as a count of such pairs.
			ASTNode block = popAst();
			Parameter catchArgument = new Parameter(source(ss[base + 2], se[base + 2]), ss[base + 2], se[base + 2]);
			catchArgument.type = popExpression();
			pushOnAstStack(catchArgument);
			pushOnAstStack(block);
			break;
		}
		case "tryStatement": //$NON-NLS-1$
		case "tryFinally": //$NON-NLS-1$
		case "tryCatchFinally": { //$NON-NLS-1$
			TryStatement statement = new TryStatement();
			if (!action.equals("tryStatement")) //$NON-NLS-1$
				statement.finallyBlock = toBlock(popAst());
			if (!action.equals("tryFinally")) { //$NON-NLS-1$
				// Pairs come off in reverse, block before parameter, filling the arrays from the
				// end so clause order is kept.
				int length = astLengthStack[astLengthPtr--];
				statement.catchArguments = new Parameter[length];
				statement.catchBlocks = new Block[length];
				for (int i = length - 1; i >= 0; i--) {
					statement.catchBlocks[i] = toBlock(popAst());
					statement.catchArguments[i] = (Parameter) popAst();
				}
			}
			// The try block was pushed first, so it is popped last.
			statement.tryBlock = toBlock(popAst());
			setPosition(statement, start, end);
			pushOnAstStack(statement);
			break;
		}
		case "debuggerStatement": //$NON-NLS-1$
			pushOnAstStack(new DebuggerStatement(start, end));
			break;
		case "functionDeclaration": //$NON-NLS-1$
		case "functionDeclarationAttr": { //$NON-NLS-1$
			FunctionDeclaration declaration = new FunctionDeclaration();
			declaration.body = toBlock(popAst());
			declaration.resultType = popExpression();
			declaration.parameters = popParameters();
			// sourceStart is the name's start, taken from the packed high bits before popName
			// removes the entry.
			declaration.sourceStart = (int) (identifierPositionStack[identifierPtr] >>> 32);
			declaration.name = popName()[0];
			if (action.equals("functionDeclarationAttr")) //$NON-NLS-1$
				declaration.attributes = popExpressions();
			declaration.sourceEnd = end;
			declaration.declarationSourceStart = start;
			declaration.declarationSourceEnd = end;
			pushOnAstStack(declaration);
			break;
		}
		case "functionName": //$NON-NLS-1$
			pushIdentifier(source(start, end), start, end);
			break;
		case "accessorName": //$NON-NLS-1$
			e = popExpression();
			// Turns an identifier expression into a one-part name on the identifier stack.
			pushIdentifier(((IdentifierReference) e).token, e.sourceStart, e.sourceEnd);
			break;
		case "parameter": { //$NON-NLS-1$
			Parameter parameter = new Parameter(source(ss[base], se[base]), ss[base], se[base]);
			parameter.initializer = popExpression();
			parameter.type = popExpression();
			pushOnAstStack(parameter);
			break;
		}
		case "restParameter": { //$NON-NLS-1$
			// The name is the second symbol; a rest parameter pops only its type, no initializer.
			Parameter parameter = new Parameter(source(ss[base + 1], se[base + 1]), ss[base + 1], se[base + 1]);
			parameter.type = popExpression();
			parameter.bits |= ASTNode.IsRestParameter;
			pushOnAstStack(parameter);
			break;
		}
		case "classDeclaration": //$NON-NLS-1$
		case "classDeclarationAttr": //$NON-NLS-1$
		case "interfaceDeclaration": //$NON-NLS-1$
		case "interfaceDeclarationAttr": { //$NON-NLS-1$
			boolean attributes = action.endsWith("Attr"); //$NON-NLS-1$
			// The name is the second symbol, or the third after attributes.
			int name = attributes ? base + 2 : base + 1;
			TypeDeclaration declaration = new TypeDeclaration();
			declaration.isInterface = action.startsWith("interface"); //$NON-NLS-1$
			declaration.body = toBlock(popAst());
			declaration.superInterfaces = popExpressions();
			// Only classes pop a superclass; both kinds pop a super interface list, which is null
			// when empty.
			if (!declaration.isInterface)
				declaration.superclass = popExpression();
			if (attributes)
				declaration.attributes = popExpressions();
			declaration.name = source(ss[name], se[name]);
			// The node's own span is the name, while the declaration span covers the whole rule.
			setPosition(declaration, ss[name], se[name]);
			declaration.declarationSourceStart = start;
			declaration.declarationSourceEnd = end;
			pushOnAstStack(declaration);
			break;
		}
		case "packageDeclaration": //$NON-NLS-1$
		case "packageDeclarationName": { //$NON-NLS-1$
			PackageDeclaration declaration = new PackageDeclaration();
			declaration.body = toBlock(popAst());
			// The form without a name gets an empty name array rather than null.
			declaration.name = action.equals("packageDeclaration") ? new char[0][] : popName(); //$NON-NLS-1$
			setPosition(declaration, start, end);
			declaration.declarationSourceStart = start;
			declaration.declarationSourceEnd = end;
			pushOnAstStack(declaration);
			break;
		}
		case "name1": //$NON-NLS-1$
			pushIdentifier(source(start, end), start, end);
			break;
		case "nameAdd": //$NON-NLS-1$
			// Pushes the part after the dot, then drops its own length entry and bumps the
			// previous one, so a.b.c ends as one three-part name.
			pushIdentifier(source(ss[base + 2], se[base + 2]), ss[base + 2], se[base + 2]);
			identifierLengthPtr--;
			identifierLengthStack[identifierLengthPtr]++;
			break;
		case "importStatement": //$NON-NLS-1$
		case "importOnDemand": { //$NON-NLS-1$
			ImportStatement statement = new ImportStatement();
			statement.tokens = popName();
			statement.onDemand = action.equals("importOnDemand"); //$NON-NLS-1$
			setPosition(statement, start, end);
			pushOnAstStack(statement);
			break;
		}
		case "includeStatement": //$NON-NLS-1$
			// The operand is the second symbol, taken without its quotes.
			pushOnAstStack(new InclucdeStatement(stringContent(ss[base + 1], se[base + 1]), start, end));
			break;
		case "useStatement": { //$NON-NLS-1$
			UseStatement statement = new UseStatement();
			statement.namespaces = popExpression();
			setPosition(statement, start, end);
			pushOnAstStack(statement);
			break;
		}
		case "namespaceDeclaration": //$NON-NLS-1$
		case "namespaceDeclarationAttr": { //$NON-NLS-1$
			boolean attributes = action.endsWith("Attr"); //$NON-NLS-1$
			int name = attributes ? base + 2 : base + 1;
			NamespaceDeclaration declaration = new NamespaceDeclaration();
			declaration.value = popExpression();
			if (attributes)
				declaration.attributes = popExpressions();
			declaration.name = source(ss[name], se[name]);
			setPosition(declaration, start, end);
			pushOnAstStack(declaration);
			break;
		}
		case "defaultXMLNamespace": { //$NON-NLS-1$
			DefaultXMLNSStatement statement = new DefaultXMLNSStatement();
			statement.expression = popExpression();
			setPosition(statement, start, end);
			pushOnAstStack(statement);
			break;
		}
		case "errorStatement": //$NON-NLS-1$
			pushOnAstStack(null);
			break;
		case "automaticSemicolon": //$NON-NLS-1$
			// a statement ends without ';': fine before '}', at the end or at a line break
			if (currentToken != TokenNameRBRACE && currentToken != TokenNameEOF && scanner.crPos <= 0
					&& !virtualToken && reportSyntaxErrorIsRequired) {
				// The error is placed at the statement's end, raised to 0 when the span is empty
				// at the start.
				hasError = true;
				problemReporter().parseErrorInsertToComplete(Math.max(end, 0), Math.max(end, 0), ";", "Statement"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			break;
		case "thisReference": //$NON-NLS-1$
			pushOnExpressionStack(new ThisReference(start, end));
			break;
		case "nullLiteral": //$NON-NLS-1$
			pushOnExpressionStack(new NullLiteral(start, end));
			break;
		case "trueLiteral": //$NON-NLS-1$
			pushOnExpressionStack(new BooleanLiteral(true, start, end));
			break;
		case "falseLiteral": //$NON-NLS-1$
			pushOnExpressionStack(new BooleanLiteral(false, start, end));
			break;
		case "numberLiteral": //$NON-NLS-1$
			pushOnExpressionStack(new NumberLiteral(source(start, end), start, end));
			break;
		case "stringLiteral": //$NON-NLS-1$
			pushOnExpressionStack(new StringLiteral(stringContent(start, end), start, end));
			break;
		case "regExpLiteral": //$NON-NLS-1$
			pushOnExpressionStack(new RegExpLiteral(source(start, end), start, end));
			break;
		case "parenthesized": //$NON-NLS-1$
			// Works in place on the top expression: nothing is popped or pushed.
			e = expressionStack[expressionPtr];
			// The parenthesis count lives in the bits and stops at the mask's maximum, and the
			// span grows to include the parentheses.
			if ((e.bits & ASTNode.ParenthesizedMASK) != ASTNode.ParenthesizedMASK)
				e.bits += 1 << ASTNode.ParenthesizedSHIFT;
			setPosition(e, start, end);
			break;
		case "arrayInitializer": { //$NON-NLS-1$
			ArrayInitializer array = new ArrayInitializer();
			list = popExpressions();
			int length = list.length;
			// A trailing null is the empty slot after a final comma and is dropped, with a report
			// only when other elements exist. Other nulls are holes such as the middle of [a,,b],
			// which are reported and kept.
			if (list[length - 1] == null) {
				if (length > 1)
					problemReporter().unnecessaryTrailingCommaInArray(se[base + 1], se[base + 1]);
				length--;
			}
			for (int i = 0; i < length; i++) {
				if (list[i] == null)
					problemReporter().emptyArrayElement(start, end);
			}
			if (length > 0) {
				array.expressions = new Expression[length];
				System.arraycopy(list, 0, array.expressions, 0, length);
			}
			setPosition(array, start, end);
			pushOnExpressionStack(array);
			break;
		}
		case "emptyObjectInitializer": //$NON-NLS-1$
		case "objectInitializer": //$NON-NLS-1$
		case "objectInitializerComma": { //$NON-NLS-1$
			ObjectInitializer object = new ObjectInitializer();
			if (!action.equals("emptyObjectInitializer")) //$NON-NLS-1$
				object.expressions = popExpressions();
			// The comma variant reports at the span of the rule's third symbol.
			if (action.equals("objectInitializerComma")) //$NON-NLS-1$
				problemReporter().unnecessaryTrailingComma(ss[base + 2], se[base + 2]);
			setPosition(object, start, end);
			pushOnExpressionStack(object);
			break;
		}
		case "fieldLiteral": { //$NON-NLS-1$
			e2 = popExpression();
			e = popExpression();
			FieldLiteral field = new FieldLiteral(e, e2);
			setPosition(field, start, end);
			pushOnExpressionStack(field);
			break;
		}
		case "accessorLiteral": { //$NON-NLS-1$
			FunctionExpression function = new FunctionExpression();
			function.body = toBlock(popAst());
			function.parameters = popParameters();
			e = popExpression();
			// A key that is not an identifier leaves the function unnamed; the function span
			// starts at the second symbol.
			function.name = e instanceof IdentifierReference ? ((IdentifierReference) e).token : null;
			setPosition(function, ss[base + 1], end);
			function.declarationSourceStart = start;
			function.declarationSourceEnd = end;
			FieldLiteral field = new FieldLiteral(e, function);
			setPosition(field, start, end);
			pushOnExpressionStack(field);
			break;
		}
		case "functionExpression": //$NON-NLS-1$
		case "functionExpressionName": { //$NON-NLS-1$
			FunctionExpression function = new FunctionExpression();
			function.body = toBlock(popAst());
			function.resultType = popExpression();
			function.parameters = popParameters();
			function.sourceStart = start;
			if (action.equals("functionExpressionName")) { //$NON-NLS-1$
				// The name's start replaces start, and popName removes the name from the
				// identifier stack.
				function.sourceStart = (int) (identifierPositionStack[identifierPtr] >>> 32);
				function.name = popName()[0];
			}
			function.sourceEnd = end;
			function.declarationSourceStart = start;
			function.declarationSourceEnd = end;
			pushOnExpressionStack(function);
			break;
		}
		case "index": { //$NON-NLS-1$
			InvokeExpression invoke = new InvokeExpression(OperatorIds.INDEX);
			invoke.arguments = new Expression[] {popExpression()};
			invoke.receiver = popExpression();
			setPosition(invoke, start, end);
			pushOnExpressionStack(invoke);
			break;
		}
		case "newArguments": //$NON-NLS-1$
		case "call": { //$NON-NLS-1$
			// Both shapes are a receiver with an argument list, differing only in the operator.
			InvokeExpression invoke = new InvokeExpression(action.equals("call") ? OperatorIds.CALL : OperatorIds.NEW); //$NON-NLS-1$
			invoke.arguments = popExpressions();
			invoke.receiver = popExpression();
			setPosition(invoke, start, end);
			pushOnExpressionStack(invoke);
			break;
		}
		case "superCall": { //$NON-NLS-1$
			InvokeExpression invoke = new InvokeExpression(OperatorIds.CALL);
			invoke.arguments = popExpressions();
			// super has no entry on the expression stack, so it is built from the first symbol's
			// span.
			invoke.receiver = new SuperReference(ss[base], se[base]);
			setPosition(invoke, start, end);
			pushOnExpressionStack(invoke);
			break;
		}
		case "newExpression": { //$NON-NLS-1$
			InvokeExpression invoke = new InvokeExpression(OperatorIds.NEW);
			invoke.receiver = popExpression();
			setPosition(invoke, start, end);
			pushOnExpressionStack(invoke);
			break;
		}
		case "postfix": //$NON-NLS-1$
			// argument is the operator id from ParserTables.ruleArgument for this rule.
			e = new PostfixExpression(popExpression(), argument, end);
			setPosition(e, start, end);
			pushOnExpressionStack(e);
			break;
		case "prefix": //$NON-NLS-1$
			e = new PrefixExpression(popExpression(), argument, start);
			setPosition(e, start, end);
			pushOnExpressionStack(e);
			break;
		case "unary": //$NON-NLS-1$
			e = new UnaryExpression(popExpression(), argument, start);
			setPosition(e, start, end);
			pushOnExpressionStack(e);
			break;
		case "binary": //$NON-NLS-1$
			e2 = popExpression();
			e = popExpression();
			e3 = new BinaryExpression(e, e2, argument);
			setPosition(e3, start, end);
			pushOnExpressionStack(e3);
			break;
		case "conditional": //$NON-NLS-1$
			e3 = popExpression();
			e2 = popExpression();
			// Popped in reverse: the false branch, then the true branch, then the condition.
			e = new ConditionalExpression(popExpression(), e2, e3);
			setPosition(e, start, end);
			pushOnExpressionStack(e);
			break;
		case "assignment": //$NON-NLS-1$
			e2 = popExpression();
			e = new Assignment(popExpression(), e2, end);
			setPosition(e, start, end);
			pushOnExpressionStack(e);
			break;
		case "compound": //$NON-NLS-1$
			e2 = popExpression();
			e = new CompoundAssignment(popExpression(), e2, argument, end);
			setPosition(e, start, end);
			pushOnExpressionStack(e);
			break;
		case "expressionList": { //$NON-NLS-1$
			e2 = popExpression();
			e = popExpression();
			ExpressionList result;
			// Left-nested comma lists are flattened: a, b, c gives one list of three, but (a, b),
			// c keeps the parenthesized list as its first element.
			if (e instanceof ExpressionList && (e.bits & ASTNode.ParenthesizedMASK) == 0) {
				result = (ExpressionList) e;
				Expression[] old = result.expressions;
				System.arraycopy(old, 0, result.expressions = new Expression[old.length + 1], 0, old.length);
				result.expressions[old.length] = e2;
			} else {
				result = new ExpressionList();
				result.expressions = new Expression[] {e, e2};
			}
			setPosition(result, start, end);
			pushOnExpressionStack(result);
			break;
		}
		default:
			// An action name with no case here stops the parse with an exception.
			throw new IllegalStateException(action);
		}
	}
}
