package com.rallemex.js.parser;

import com.rallemex.as.internal.compiler.DefaultErrorHandlingPolicies;
import com.rallemex.as.internal.compiler.ast.ASTNode;
import com.rallemex.as.internal.compiler.ast.Assignment;
import com.rallemex.as.internal.compiler.ast.BinaryExpression;
import com.rallemex.as.internal.compiler.ast.Block;
import com.rallemex.as.internal.compiler.ast.Expression;
import com.rallemex.as.internal.compiler.ast.FieldLiteral;
import com.rallemex.as.internal.compiler.ast.FunctionExpression;
import com.rallemex.as.internal.compiler.ast.IdentifierReference;
import com.rallemex.as.internal.compiler.ast.InvokeExpression;
import com.rallemex.as.internal.compiler.ast.ObjectInitializer;
import com.rallemex.as.internal.compiler.ast.OperatorIds;
import com.rallemex.as.internal.compiler.ast.Parameter;
import com.rallemex.as.internal.compiler.ast.ReturnStatement;
import com.rallemex.as.internal.compiler.ast.ThisReference;
import com.rallemex.as.internal.compiler.ast.VariableBinding;
import com.rallemex.as.internal.compiler.impl.CompilerOptions;
import com.rallemex.as.internal.compiler.parser.BufferedScanner;
import com.rallemex.as.internal.compiler.parser.ScannerHelper;
import com.rallemex.as.internal.compiler.parser.TerminalTokens;
import com.rallemex.as.internal.compiler.problem.DefaultProblemFactory;
import com.rallemex.as.internal.compiler.problem.ProblemReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a flat outline of script source from the tokens of a BufferedScanner: functions, variable
 * bindings, assignments and returns. setLexer must be called before any parse method, because both
 * the lexer and the CompletionParser come from it.
 */
public class ScriptParser {

	/**
	 * Shared empty result, so every parse that finds nothing returns this same instance.
	 */
	static final ASTNode[] NO_NODE = new ASTNode[0];

	/**
	 * Mode bits for parse(int, int); they can be combined with |.
	 */
	public static final int F_SKIP_PAREN = 1 << 1;
	public static final int F_SKIP_BRACE = 1 << 0;
	public static final int F_SKIP_RETURN = 1 << 2;

	private BufferedScanner lexer;
	private CompletionParser parser;

	public void setLexer(BufferedScanner lexer) {
		this.lexer = lexer;

		// The CompletionParser reads from the same lexer, so its reads move this class's position
		// too. All problems are kept rather than stopping at the first.
		CompilerOptions options = new CompilerOptions();
		options.sourceLevel = lexer.sourceLevel;
		ProblemReporter problemReporter = new ProblemReporter(DefaultErrorHandlingPolicies.proceedWithAllProblems(),
				options, new DefaultProblemFactory());
		parser = new CompletionParser(problemReporter, lexer);
	}

	/**
	 * parseInitializer turns no-function mode on and the flag stays on the shared parser, so it is
	 * cleared here first.
	 */
	public Expression parseExpression() {
		parser.setNoFunction(false);
		return parser.parseExpression();
	}

	public ASTNode[] parse() {
		// All three skip bits are set and there is no offset limit, so parsing runs until
		// TokenNameEOF.
		return parse(F_SKIP_BRACE | F_SKIP_PAREN | F_SKIP_RETURN, Integer.MAX_VALUE);
	}

	public ASTNode[] parse(int mode) {
		return parse(mode, Integer.MAX_VALUE);
	}

	public ASTNode[] parse(int mode, int toParse) {
		List<ASTNode> list = new ArrayList<ASTNode>();

		lexer.prepare();

		// ip holds the offset after the last handled construct. parseAssignment scans back no
		// further than ip, and a return is read only when it is on the same line as ip.
		int ip = lexer.getOffset();
		// This is a do-while, so at least one token is read even when toParse is already at or
		// below the current offset.
		loop: do {
			ASTNode node = null;
			int t = lexer.next();
			switch (t) {
			case TerminalTokens.TokenNameLPAREN:
				// With F_SKIP_PAREN clear, a TokenNameLPAREN two tokens after a TokenNamefor is not
				// skipped, so its contents are scanned token by token.
				if ((mode & F_SKIP_PAREN) == 0 && lexer.getOffset() >= 2
						&& TerminalTokens.TokenNamefor == lexer.getToken(lexer.getOffset() - 2)) {
					break;
				}
				// A function right after TokenNameLPAREN is kept with the lexer left after it only when it comes
				// back as an InvokeExpression. Otherwise the lexer rewinds to p and the whole
				// group is skipped, though the parsed node is still added below.
				if (TerminalTokens.TokenNamefunction == lexer.peek()) {
					int p = lexer.getOffset();
					lexer.next();
					node = parseFunction();
					if (node instanceof InvokeExpression) {
						ip = lexer.getOffset();
						break;
					}
					lexer.setOffset(p);
				}
				// match compares peek() with the open token, so the token just read must be pushed
				// back first.
				lexer.unget();
				match(t, TerminalTokens.TokenNameRPAREN);
				ip = lexer.getOffset();
				break;
			case TerminalTokens.TokenNameLBRACKET:
				lexer.unget();
				match(t, TerminalTokens.TokenNameRBRACKET);
				ip = lexer.getOffset();
				break;
			case TerminalTokens.TokenNameEOF:
				break loop;
			case TerminalTokens.TokenNameLBRACE:
				// Without F_SKIP_BRACE the group is walked token by token, so declarations inside
				// it are collected too.
				if ((mode & F_SKIP_BRACE) != 0) {
					lexer.unget();
					match(t, TerminalTokens.TokenNameRBRACE);
					ip = lexer.getOffset();
				}
				break;
			case TerminalTokens.TokenNamefunction:
				node = parseFunction();
				ip = lexer.getOffset();
				break;
			case TerminalTokens.TokenNameconst:
				// TokenNameconst marks the bindings constant and TokenNamevar does not. Both add to list directly, so
				// node stays null.
				parseVariable(list, true);
				ip = lexer.getOffset();
				break;
			case TerminalTokens.TokenNamevar:
				parseVariable(list, false);
				ip = lexer.getOffset();
				break;
			case TerminalTokens.TokenNameEQUAL:
				node = parseAssignment(ip);
				ip = lexer.getOffset();
				break;
			case TerminalTokens.TokenNamereturn:
				if ((mode & F_SKIP_RETURN) != 0) {
					break;
				}
				// A return is read only on the same line as ip and not when TokenNameSEMICOLON follows. Its node
				// carries 0, 0 as positions.
				if (lexer.sameLine(ip)) {
					int peek = lexer.peek();
					if (TerminalTokens.TokenNameSEMICOLON != peek) {
						Expression expression = parseInitializer();
						if (expression != null) {
							node = new ReturnStatement(expression, 0, 0);
						}
					}
				}
				ip = lexer.getOffset();
				break;
			default:
				break;
			}
			if (node != null) {
				list.add(node);
			}
		} while (lexer.getOffset() < toParse);
		if (list.size() > 0) {
			ASTNode[] elements = new ASTNode[list.size()];
			list.toArray(elements);
			return elements;
		}
		return NO_NODE;
	}

	/**
	 * Reads bindings separated by TokenNameCOMMA, each with an optional initializer after
	 * TokenNameEQUAL, and adds one VariableBinding per name. It stops at TokenNameSEMICOLON,
	 * TokenNameRBRACE, TokenNameEOF or TokenNameLBRACE. On any other token it skips the rest
	 * of the line and pushes back the token it stopped on.
	 */
	protected void parseVariable(List<ASTNode> list, boolean let) {
		VariableBinding field = null;
		while (true) {
			int t = lexer.getNextToken();
			if (!isIdentifier(t)) {
				break;
			}
			field = new VariableBinding(lexer.getCurrentIdentifierSource(), lexer.startPosition,
					lexer.getCurrentTokenEndPosition());
			field.constant = let;
			list.add(field);

			t = lexer.next();
			int offset = lexer.getOffset();

			if (TerminalTokens.TokenNameEQUAL == t) {
				field.initializer = parseInitializer();
				// If the initializer consumed tokens and ended on a TokenNameCOMMA, that separator is already
				// used and the next binding follows. Otherwise the next token is only peeked, so
				// the caller still sees it.
				int pos = lexer.getOffset();
				if (pos > offset) {
					if (TerminalTokens.TokenNameCOMMA == lexer.getToken(pos - 1)) {
						t = TerminalTokens.TokenNameCOMMA;
					} else {
						t = lexer.peek();
					}
				} else {
					t = lexer.next();
				}
			}
			switch (t) {
			case TerminalTokens.TokenNameCOMMA:
				continue;
			case TerminalTokens.TokenNameSEMICOLON:
			case TerminalTokens.TokenNameRBRACE:
			case TerminalTokens.TokenNameEOF:
			case TerminalTokens.TokenNameLBRACE:
				return;
			default:
				offset = lexer.getOffset();
				if (lexer.sameLine(offset)) {
					// skip the rest of the current line
					while (TerminalTokens.TokenNameEOF != lexer.getNextToken()) {
						// crPos > 0 ends the skip at a line break.
						if (lexer.crPos > 0) {
							break;
						}
					}
				}
				lexer.unget();
				return;
			}
		}
	}

	/**
	 * Expects the TokenNamefunction token to have just been consumed. Reads an optional name, a
	 * parameter list with optional TokenNameCOLON types, and a body between TokenNameLBRACE and
	 * TokenNameRBRACE. A body followed by TokenNameLPAREN is wrapped in an
	 * InvokeExpression, so an immediately called function comes back as the call.
	 */
	protected Expression parseFunction() {
		FunctionExpression expression = null;
		Expression result = expression = new FunctionExpression(null);
		expression.sourceStart = lexer.getTokenStart(lexer.getOffset() - 1);
		if (isIdentifier(lexer.peek())) {
			lexer.getNextToken();
			expression.name = lexer.getCurrentIdentifierSource();
			expression.sourceStart = lexer.startPosition;
			expression.sourceEnd = lexer.getCurrentTokenEndPosition();
		}
		if (TerminalTokens.TokenNameLPAREN == lexer.peek()) {
			lexer.next();
			List<Parameter> parameters = null;
			while (isIdentifier(lexer.peek())) {
				if (parameters == null) {
					parameters = new ArrayList<Parameter>(4);
				}
				lexer.getNextToken();

				Parameter field = new Parameter(lexer.getCurrentIdentifierSource(), lexer.startPosition,
						lexer.getCurrentTokenEndPosition());
				parameters.add(field);
				int t = lexer.peek();
				if (TerminalTokens.TokenNameCOLON == t) {
					lexer.next();
					t = lexer.peek();
					if (isIdentifier(t)) {
						lexer.getNextToken();
						field.type = new IdentifierReference(lexer.getCurrentIdentifierSource(), lexer.startPosition,
								lexer.getCurrentTokenEndPosition());
						t = lexer.peek();
					}
				}
				if (TerminalTokens.TokenNameCOMMA != t) {
					break;
				}
				lexer.next();
			}
			// parameters stays unset when there are none.
			if (parameters != null && parameters.size() > 0) {
				parameters.toArray(expression.parameters = new Parameter[parameters.size()]);
			}
			// Any remaining tokens are passed over up to the closing TokenNameRPAREN or TokenNameEOF.
			for (;;) {
				int t = lexer.next();
				if (TerminalTokens.TokenNameRPAREN == t || TerminalTokens.TokenNameEOF == t) {
					break;
				}
				if (TerminalTokens.TokenNameLBRACE == t) {
					// leave the body start for the block parsing below
					lexer.unget();
					break;
				}
			}
		}
		if (TerminalTokens.TokenNameLBRACE == lexer.peek()) {
			Block block = expression.body = new Block();
			// declarationSourceStart and declarationSourceEnd hold token offsets, while
			// sourceStart and sourceEnd hold character positions.
			block.declarationSourceStart = lexer.getOffset();
			block.sourceStart = lexer.getTokenStart(block.declarationSourceStart) + 1;
			match(TerminalTokens.TokenNameLBRACE, TerminalTokens.TokenNameRBRACE);
			block.declarationSourceEnd = lexer.getOffset() - 1;
			// An unterminated body runs to the end of input, so its end falls back to eofPosition.
			if (block.declarationSourceEnd < lexer.getSize()) {
				block.sourceEnd = lexer.getTokenStart(block.declarationSourceEnd);
			} else {
				block.sourceEnd = lexer.eofPosition;
			}

			if (TerminalTokens.TokenNameRPAREN == lexer.peek()) {
				lexer.next();
			}
			if (TerminalTokens.TokenNameLPAREN == lexer.peek()) {
				InvokeExpression ie = new InvokeExpression(OperatorIds.CALL);
				ie.receiver = expression;
				ie.sourceStart = expression.sourceStart;
				result = ie;
				match(TerminalTokens.TokenNameLPAREN, TerminalTokens.TokenNameRPAREN);
				ie.sourceEnd = lexer.getTokenEnd(lexer.getOffset() - 1);
			}
		}
		return result;

	}

	/**
	 * Walks tokens backward from offset down to sp to rebuild an assignment target. flag is 0 at
	 * the start and 1 after a name, when a TokenNameDOT may extend the chain. It is 2 inside a
	 * TokenNameRBRACKET ... TokenNameLBRACKET group, where only TokenNameStringLiteral keys are
	 * taken, and -1 to reject. A chain whose leftmost name is a
	 * keyword is also rejected.
	 */
	private static Expression parseLHSExpression(BufferedScanner lexer, int sp, int offset) {
		int flag = 0;
		boolean first = false;
		List<Expression> list = new ArrayList<Expression>(4);
		scan: for (int i = offset; i >= sp; i--) {
			int t = lexer.getToken(i);
			if (!isIdentifier(t)) {
				switch (t) {
				case TerminalTokens.TokenNameLBRACKET:
					if (flag == 2) {
						flag = 0;
						continue;
					}
					break scan;
				case TerminalTokens.TokenNameDOT:
					if (flag == 1) {
						flag = 0;
						continue;
					}
					flag = -1;
					break scan;
				case TerminalTokens.TokenNameStringLiteral:
					first = false;
					if (flag == 0 && i == offset) {
						int n = lexer.getToken(offset + 1);
						if (TerminalTokens.TokenNameRBRACKET != n && TerminalTokens.TokenNameEOF != n) {
							break;
						}
						flag = 2;
						list.add(new IdentifierReference(lexer.getTokenSourceString(i), lexer.getTokenStart(i),
								lexer.getTokenEnd(i)));
						continue;
					}
					if (flag == 2) {
						list.add(new IdentifierReference(lexer.getTokenSourceString(i), lexer.getTokenStart(i),
								lexer.getTokenEnd(i)));
						continue;
					}
					break;
				case TerminalTokens.TokenNamethis:
					first = false;
					if (flag == 0 && list.size() > 0) {
						flag = 1;
						list.add(new ThisReference(lexer.getTokenStart(i), lexer.getTokenEnd(i)));
						break scan;
					}
					flag = -1;
					break scan;
				case TerminalTokens.TokenNameRBRACKET:
					if (flag == 2) {
						flag = -1;
						break scan;
					}
					flag = 2;
					continue;
				default:
					break;
				}
				// any other token ends the reference
				if (flag == 2) {
					flag = -1;
				} else {
					flag = 1;
				}
				break;
			} else {
				// Two names in a row end the chain. A keyword ends it quietly, and any other name
				// rejects it.
				if (flag != 0) {
					if (!ScannerHelper.isKeywrod(t)) {
						flag = -1;
					}
					break;
				}
				flag = 1;
				first = ScannerHelper.isKeywrod(t);
				list.add(new IdentifierReference(lexer.getTokenSource(i), lexer.getTokenStart(i), lexer.getTokenEnd(i)));
			}
		}
		// The list runs right to left, so it is folded from its last entry: [c, b, a] gives ((a.b).c).
		if (flag == 1 && !first && list.size() > 0) {
			if (list.size() == 1) {
				return list.get(0);
			} else {
				Expression ret = list.get(list.size() - 1);
				for (int i = list.size() - 2; i >= 0; i--) {
					ret = new BinaryExpression(ret, list.get(i), OperatorIds.MEMBER);
				}
				return ret;
			}

		} else {
			return null;
		}
	}

	/**
	 * The right side is parsed even when the target is not recognized, so the lexer still moves
	 * past it. In that case null is returned.
	 */
	protected Assignment parseAssignment(int ip) {
		Assignment assignment = null;
		// offset - 2 is the token before the TokenNameEQUAL just read.
		Expression lhs = parseLHSExpression(lexer, ip, lexer.getOffset() - 2);
		if (lhs != null) {
			assignment = new Assignment();
			assignment.lhs = lhs;
		}
		Expression expression =  parseInitializer();
		if(assignment != null) {
			assignment.expression = expression;
		}
		return assignment;
	}

	/**
	 * Functions, objects, and the TokenNamenew or TokenNameLPAREN forms followed by
	 * TokenNamefunction are parsed here. Anything else goes
	 * to the CompletionParser in no-function mode.
	 */
	protected Expression parseInitializer() {
		Expression initializer = null;

		int peek = lexer.peek();
		if (TerminalTokens.TokenNamefunction == peek) {
			lexer.next();
			initializer = parseFunction();
		} else if (TerminalTokens.TokenNameLBRACE == peek) {
			int start = lexer.getOffset();
			match(TerminalTokens.TokenNameLBRACE, TerminalTokens.TokenNameRBRACE);
			initializer = parseObjectInitializer(start, lexer.getOffset());
		} else if (TerminalTokens.TokenNamenew == peek && TerminalTokens.TokenNamefunction == lexer.getToken(lexer.getOffset() + 1)) {
			lexer.next();
			lexer.next();
			initializer = parseFunction();
			if (initializer != null) {
				InvokeExpression expression = new InvokeExpression(OperatorIds.NEW);
				expression.receiver = initializer;
				initializer = expression;
			}
		} else if (TerminalTokens.TokenNameLPAREN == peek && TerminalTokens.TokenNamefunction == lexer.getToken(lexer.getOffset() + 1)) {
			lexer.next();
			lexer.next();
			initializer = parseFunction();
		} else {
			int start = lexer.getOffset();
			parser.setNoFunction(true);
			try {
				initializer = parser.parseExpression();
			} catch (IllegalStateException e1) {
				int start2 = lexer.getStart();
				int eof = lexer.getEnd();
				int ip = lexer.getOffset();
				lexer.setRange(start, ip - 2);
				Expression expression = parser.parseExpression();
				lexer.setRange(start2, eof);
				lexer.setOffset(ip - 1);

				Assignment last = null;
				while (expression instanceof Assignment) {
					Assignment e = (Assignment) expression;
					last = e;
					expression = e.expression;

				}
				Assignment e;
				if (last == null) {
					e = new Assignment();
				} else {
					last.expression = new Assignment();
					e = (Assignment) last.expression;
				}
				e.lhs = expression;
				initializer = e;
				e.expression = parseInitializer();
			}
		}

		return initializer;
	}

	/**
	 * spos is the offset of the opening TokenNameLBRACE and epos the offset just after its match.
	 * Each TokenNameCOLON whose preceding token is a name or a TokenNameStringLiteral yields a
	 * FieldLiteral; other tokens are passed over.
	 */
	public Expression parseObjectInitializer(int spos, int epos) {
		ObjectInitializer object = new ObjectInitializer();
		object.sourceStart = lexer.getTokenStart(spos);
		if (epos == spos + 1) {
			return object;
		}

		int ss = lexer.getStart();
		int ee = lexer.getEnd();

		List<Expression> list = new ArrayList<Expression>();
		// Narrowing the range makes TokenNameEOF mark the object's end. The range is restored and the
		// position set to epos before returning.
		lexer.setRange(spos, epos);
		for (;;) {
			int t = lexer.next();
			if (TerminalTokens.TokenNameEOF == t) {
				lexer.setRange(ss, ee);
				lexer.setOffset(epos);

				if (list.size() > 0) {
					Expression[] expressions = new Expression[list.size()];
					list.toArray(expressions);
					object.expressions = expressions;
				}
				return object;
			}
			if (TerminalTokens.TokenNameCOLON != t) {
				continue;
			}
			IdentifierReference field = null;
			int ip = lexer.getOffset() - 2;
			t = lexer.getToken(ip);
			if (isIdentifier(t)) {
				field = new IdentifierReference(lexer.getTokenSource(ip), lexer.getTokenStart(ip),
						lexer.getTokenEnd(ip));
			} else if (TerminalTokens.TokenNameStringLiteral == t) {
				field = new IdentifierReference(lexer.getTokenSourceString(ip), lexer.getTokenStart(ip),
						lexer.getTokenEnd(ip));
			} else {
				continue;
			}
			ip = lexer.getOffset();
			Expression expression = parseInitializer();
			// If the value consumed nothing, one token is skipped so the loop advances.
			if (lexer.getOffset() > ip) {
				lexer.peek();
			} else {
				lexer.next();
			}
			if (field != null) {
				list.add(new FieldLiteral(field, expression));
			}
		}
	}

	/**
	 * Skips a nested group. With open { and close }, the tokens { { } } move the count 1, 2, 1, 0,
	 * and it returns true just after the last one. It returns false without reading when the next
	 * token is not open, or at TokenNameEOF after consuming the rest.
	 */
	protected boolean match(int open, int close) {
		if (lexer.peek() == open) {
			int c = 1;
			lexer.next();
			for (;;) {
				int t = lexer.next();
				if (t == open) {
					c++;
				} else if (t == close) {
					c--;
					if (c == 0) {
						return true;
					}
				} else if (TerminalTokens.TokenNameEOF == t) {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * TokenNameIdentifier and keywords count as names, so keywords can serve as binding, parameter
	 * or key names. TokenNamethis is rejected before the keyword test.
	 */
	public static boolean isIdentifier(int c) {
		if (TerminalTokens.TokenNameIdentifier == c) {
			return true;
		}
		if (TerminalTokens.TokenNamethis == c) {
			return false;
		}
		if (ScannerHelper.isKeywrod(c)) {
			return true;
		}
		return false;
	}
}
