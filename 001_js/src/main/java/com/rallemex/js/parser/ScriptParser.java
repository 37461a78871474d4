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
import com.rallemex.as.internal.compiler.ast.Parameter;
import com.rallemex.as.internal.compiler.ast.ReturnStatement;
import com.rallemex.as.internal.compiler.ast.ThisReference;
import com.rallemex.as.internal.compiler.ast.VariableBinding;
import com.rallemex.as.internal.compiler.impl.CompilerOptions;
import com.rallemex.as.internal.compiler.parser.BufferedScanner;
import com.rallemex.as.internal.compiler.parser.ScannerHelper;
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
		// All three skip bits are set and there is no offset limit, so parsing runs until token
		// 45.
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
			case 4:
				// With F_SKIP_PAREN clear, a 4 two tokens after a 77 is not skipped, so its
				// contents are scanned token by token.
				if ((mode & F_SKIP_PAREN) == 0 && lexer.getOffset() >= 2
						&& 77 == lexer.getToken(lexer.getOffset() - 2)) {
					break;
				}
				// A function right after 4 is kept with the lexer left after it only when it comes
				// back as an InvokeExpression. Otherwise the lexer rewinds to p and the whole
				// group is skipped, though the parsed node is still added below.
				if (50 == lexer.peek()) {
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
				match(t, 48);
				ip = lexer.getOffset();
				break;
			case 5:
				lexer.unget();
				match(t, 69);
				ip = lexer.getOffset();
				break;
			case 45:
				break loop;
			case 46:
				// Without F_SKIP_BRACE the group is walked token by token, so declarations inside
				// it are collected too.
				if ((mode & F_SKIP_BRACE) != 0) {
					lexer.unget();
					match(t, 44);
					ip = lexer.getOffset();
				}
				break;
			case 50:
				node = parseFunction();
				ip = lexer.getOffset();
				break;
			case 67:
				// 67 marks the bindings constant and 68 does not. Both add to list directly, so
				// node stays null.
				parseVariable(list, true);
				ip = lexer.getOffset();
				break;
			case 68:
				parseVariable(list, false);
				ip = lexer.getOffset();
				break;
			case 70:
				node = parseAssignment(ip);
				ip = lexer.getOffset();
				break;
			case 79:
				if ((mode & F_SKIP_RETURN) != 0) {
					break;
				}
				// A return is read only on the same line as ip and not when 36 follows. Its node
				// carries 0, 0 as positions.
				if (lexer.sameLine(ip)) {
					int peek = lexer.peek();
					if (36 != peek) {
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
	 * Reads bindings separated by 31, each with an optional initializer after 70, and adds one
	 * VariableBinding per name. It stops at 36, 44, 45 or 46. On any other token it skips the rest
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

			if (70 == t) {
				field.initializer = parseInitializer();
				// If the initializer consumed tokens and ended on a 31, that separator is already
				// used and the next binding follows. Otherwise the next token is only peeked, so
				// the caller still sees it.
				int pos = lexer.getOffset();
				if (pos > offset) {
					if (31 == lexer.getToken(pos - 1)) {
						t = 31;
					} else {
						t = lexer.peek();
					}
				} else {
					t = lexer.next();
				}
			}
			switch (t) {
			case 31:
				continue;
			case 36:
			case 44:
			case 45:
			case 46:
				return;
			default:
				offset = lexer.getOffset();
				if (lexer.sameLine(offset)) {
					// skip the rest of the current line
					while (45 != lexer.getNextToken()) {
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
	 * Expects the 50 token to have just been consumed. Reads an optional name, a parameter list
	 * with optional 53 types, and a body between 46 and 44. A body followed by 4 is wrapped in an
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
		if (4 == lexer.peek()) {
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
				if (53 == t) {
					lexer.next();
					t = lexer.peek();
					if (isIdentifier(t)) {
						lexer.getNextToken();
						field.type = new IdentifierReference(lexer.getCurrentIdentifierSource(), lexer.startPosition,
								lexer.getCurrentTokenEndPosition());
						t = lexer.peek();
					}
				}
				if (31 != t) {
					break;
				}
				lexer.next();
			}
			// parameters stays unset when there are none.
			if (parameters != null && parameters.size() > 0) {
				parameters.toArray(expression.parameters = new Parameter[parameters.size()]);
			}
			// Any remaining tokens are passed over up to the closing 48 or 45.
			for (;;) {
				int t = lexer.next();
				if (48 == t || 45 == t) {
					break;
				}
				if (46 == t) {
					// leave the body start for the block parsing below
					lexer.unget();
					break;
				}
			}
		}
		if (46 == lexer.peek()) {
			Block block = expression.body = new Block();
			// declarationSourceStart and declarationSourceEnd hold token offsets, while
			// sourceStart and sourceEnd hold character positions.
			block.declarationSourceStart = lexer.getOffset();
			block.sourceStart = lexer.getTokenStart(block.declarationSourceStart) + 1;
			match(46, 44);
			block.declarationSourceEnd = lexer.getOffset() - 1;
			// An unterminated body runs to the end of input, so its end falls back to eofPosition.
			if (block.declarationSourceEnd < lexer.getSize()) {
				block.sourceEnd = lexer.getTokenStart(block.declarationSourceEnd);
			} else {
				block.sourceEnd = lexer.eofPosition;
			}

			if (48 == lexer.peek()) {
				lexer.next();
			}
			if (4 == lexer.peek()) {
				InvokeExpression ie = new InvokeExpression(0);
				ie.receiver = expression;
				ie.sourceStart = expression.sourceStart;
				result = ie;
				match(4, 48);
				ie.sourceEnd = lexer.getTokenEnd(lexer.getOffset() - 1);
			}
		}
		return result;

	}

	/**
	 * Walks tokens backward from offset down to sp to rebuild an assignment target. flag is 0 at
	 * the start and 1 after a name, when a 11 may extend the chain. It is 2 inside a 69 ... 5
	 * group, where only 51 keys are taken, and -1 to reject. A chain whose leftmost name is a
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
				case 5:
					if (flag == 2) {
						flag = 0;
						continue;
					}
					break scan;
				case 11:
					if (flag == 1) {
						flag = 0;
						continue;
					}
					flag = -1;
					break scan;
				case 51:
					first = false;
					if (flag == 0 && i == offset) {
						int n = lexer.getToken(offset + 1);
						if (69 != n && 45 != n) {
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
				case 57:
					first = false;
					if (flag == 0 && list.size() > 0) {
						flag = 1;
						list.add(new ThisReference(lexer.getTokenStart(i), lexer.getTokenEnd(i)));
						break scan;
					}
					flag = -1;
					break scan;
				case 69:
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
		// The list runs right to left, so it is folded from its last entry: [c, b, a] gives ((a 44
		// b) 44 c).
		if (flag == 1 && !first && list.size() > 0) {
			if (list.size() == 1) {
				return list.get(0);
			} else {
				Expression ret = list.get(list.size() - 1);
				for (int i = list.size() - 2; i >= 0; i--) {
					ret = new BinaryExpression(ret, list.get(i), 44);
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
		// offset - 2 is the token before the 70 just read.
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
	 * Functions, objects, and the 54 or 4 forms followed by 50 are parsed here. Anything else goes
	 * to the CompletionParser in no-function mode.
	 */
	protected Expression parseInitializer() {
		Expression initializer = null;

		int peek = lexer.peek();
		if (50 == peek) {
			lexer.next();
			initializer = parseFunction();
		} else if (46 == peek) {
			int start = lexer.getOffset();
			match(46, 44);
			initializer = parseObjectInitializer(start, lexer.getOffset());
		} else if (54 == peek && 50 == lexer.getToken(lexer.getOffset() + 1)) {
			lexer.next();
			lexer.next();
			initializer = parseFunction();
			if (initializer != null) {
				InvokeExpression expression = new InvokeExpression(50);
				expression.receiver = initializer;
				initializer = expression;
			}
		} else if (4 == peek && 50 == lexer.getToken(lexer.getOffset() + 1)) {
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
	 * spos is the offset of the opening 46 and epos the offset just after its match. Each 53 whose
	 * preceding token is a name or a 51 yields a FieldLiteral; other tokens are passed over.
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
		// Narrowing the range makes 45 mark the object's end. The range is restored and the
		// position set to epos before returning.
		lexer.setRange(spos, epos);
		for (;;) {
			int t = lexer.next();
			if (45 == t) {
				lexer.setRange(ss, ee);
				lexer.setOffset(epos);

				if (list.size() > 0) {
					Expression[] expressions = new Expression[list.size()];
					list.toArray(expressions);
					object.expressions = expressions;
				}
				return object;
			}
			if (53 != t) {
				continue;
			}
			IdentifierReference field = null;
			int ip = lexer.getOffset() - 2;
			t = lexer.getToken(ip);
			if (isIdentifier(t)) {
				field = new IdentifierReference(lexer.getTokenSource(ip), lexer.getTokenStart(ip),
						lexer.getTokenEnd(ip));
			} else if (51 == t) {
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
	 * Skips a nested group. With open 46 and close 44, the tokens 46 46 44 44 move the count 1, 2,
	 * 1, 0, and it returns true just after the last one. It returns false without reading when the
	 * next token is not open, or at 45 after consuming the rest.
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
				} else if (45 == t) {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * 37 and keywords count as names, so keywords can serve as binding, parameter or key names. 57
	 * is rejected before the keyword test.
	 */
	public static boolean isIdentifier(int c) {
		if (37 == c) {
			return true;
		}
		if (57 == c) {
			return false;
		}
		if (ScannerHelper.isKeywrod(c)) {
			return true;
		}
		return false;
	}
}
