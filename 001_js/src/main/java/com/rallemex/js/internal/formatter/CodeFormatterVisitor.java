/*
 * Formats script source by rebuilding only the text between tokens. format runs in a fixed order:
 * tokenize, then classify (bracket pairs and kinds, aborting on imbalance), then parse, whose AST
 * visit marks statement starts, brace-less bodies, brace kinds and unary operators. After that,
 * classifyColons and markStatements(boolean) complete the marks from the tokens alone. emit then
 * walks the tokens with a stack of indentation contexts, asks spacing and lineLevel for each gap,
 * and lets formatGap rebuild it. All state lives in parallel per-token arrays that are indexed by
 * token number and shared by every stage.
 */
package com.rallemex.js.internal.formatter;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.DefaultErrorHandlingPolicies;
import com.rallemex.as.internal.compiler.ast.ASTNode;
import com.rallemex.as.internal.compiler.ast.Block;
import com.rallemex.as.internal.compiler.ast.CompilationUnitDeclaration;
import com.rallemex.as.internal.compiler.ast.DoStatement;
import com.rallemex.as.internal.compiler.ast.EmptyStatement;
import com.rallemex.as.internal.compiler.ast.ForStatement;
import com.rallemex.as.internal.compiler.ast.FunctionDeclaration;
import com.rallemex.as.internal.compiler.ast.FunctionExpression;
import com.rallemex.as.internal.compiler.ast.IfStatement;
import com.rallemex.as.internal.compiler.ast.ObjectInitializer;
import com.rallemex.as.internal.compiler.ast.PostfixExpression;
import com.rallemex.as.internal.compiler.ast.PrefixExpression;
import com.rallemex.as.internal.compiler.ast.Statement;
import com.rallemex.as.internal.compiler.ast.SwitchStatement;
import com.rallemex.as.internal.compiler.ast.UnaryExpression;
import com.rallemex.as.internal.compiler.ast.WhileStatement;
import com.rallemex.as.internal.compiler.ast.WithStatement;
import com.rallemex.as.internal.compiler.impl.CompilerOptions;
import com.rallemex.as.internal.compiler.lookup.Frame;
import com.rallemex.as.internal.compiler.parser.BufferedScanner;
import com.rallemex.as.internal.compiler.parser.TerminalTokens;
import com.rallemex.as.internal.compiler.problem.DefaultProblemFactory;
import com.rallemex.as.internal.compiler.problem.ProblemReporter;
import com.rallemex.js.internal.formatter.comment.CommentRegion;
import com.rallemex.js.parser.CompletionParser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.ReplaceEdit;
import org.eclipse.text.edits.TextEdit;

/**
 * The JavaScript code formatter. The source is tokenised by the compiler's scanner and parsed;
 * the visitor marks the statement starts, bodies, function bodies, object literals and unary
 * operators of the AST on the tokens, and the whitespace between every two tokens (comments
 * included) is then rebuilt from the options. Line breaks of the source inside a statement are
 * kept (indented as continuation lines), so automatic semicolons never change meaning.
 * Unbalanced brackets abort the formatting (no edit).
 */
public class CodeFormatterVisitor extends ASTVisitor {
	// bracket kinds
	private static final int K_NONE = 0;
	/**
	 * Brackets of kind K_BLOCK, K_METHOD and K_SWITCH hold statements (see isContainer); K_OBJECT
	 * holds fields; every other kind holds expressions.
	 */
	private static final int K_BLOCK = 1;
	private static final int K_METHOD = 2;
	private static final int K_OBJECT = 3;
	private static final int K_SWITCH = 4;
	private static final int K_CTRL = 5;
	private static final int K_FOR = 6;
	private static final int K_DECL = 7;
	private static final int K_CALL = 8;
	private static final int K_PAREN = 9;
	private static final int K_INDEX = 10;
	private static final int K_ARRAY = 11;
	// colon kinds
	private static final int C_CONDITIONAL = 1;
	/**
	 * Set in colon[] for ':' tokens; 0 means the colon was not classified.
	 */
	private static final int C_CASE = 2;
	private static final int C_LABEL = 3;
	private static final int C_FIELD = 4;
	// spacing answers
	private static final int UNSPEC = -1;
	/**
	 * UNSPEC means that no option decides, so the source's own whitespace settles the gap.
	 */
	private static final int NONE = 0;
	private static final int SPACE = 1;
	private static final int NEWLINE = 2;

	/**
	 * Words that isIdentifier rejects as operands; a space is forced after most of them.
	 */
	private static final Set KEYWORDS = new HashSet(Arrays.asList(new String[] { "break", "case",
			"catch", "continue", "debugger", "default", "delete", "do", "else", "finally", "for",
			"function", "if", "in", "instanceof", "new", "return", "switch", "throw", "try",
			"typeof", "var", "void", "while", "with", "const", "let", "class", "interface",
			"package", "import", "include", "use", "extends", "implements", "this", "super", "null",
			"true", "false" }));
	/**
	 * Keywords that act as operands: they may end a statement, and a + or - after them is binary.
	 */
	private static final Set VALUE_KEYWORDS = new HashSet(Arrays.asList(new String[] { "this",
			"super", "null", "true", "false" }));
	private static final Set ASSIGNMENTS = new HashSet(Arrays.asList(new String[] { "=", "+=", "-=",
			"*=", "/=", "%=", "<<=", ">>=", ">>>=", "&=", "|=", "^=" }));
	private static final Set BINARIES = new HashSet(Arrays.asList(new String[] { "+", "-", "*", "/",
			"%", "<", ">", "<=", ">=", "==", "!=", "===", "!==", "&&", "||", "&", "|", "^", "<<",
			">>", ">>>" }));

	public DefaultCodeFormatterOptions preferences;
	private Map options;
	/**
	 * Only gaps lying wholly inside offset..offset+length are replaced; the rest of the source is
	 * left as it is.
	 */
	private int offset;
	private int length;

	private String source;
	private String lineSeparator;
	/**
	 * Number of kept tokens, with comments and EOF dropped; every per-token array is indexed from
	 * 0 to count-1.
	 */
	private int count;
	private int[] starts;
	private int[] ends;
	private String[] texts;
	/**
	 * Index of the partner bracket for brackets, -1 for other tokens.
	 */
	private int[] match;
	/**
	 * K_ constant of a bracket; a closer copies its opener's kind.
	 */
	private int[] kind;
	/**
	 * Index of the innermost open bracket around the token, -1 at top level; for a closer it is
	 * the bracket around its pair.
	 */
	private int[] encl;
	private int[] colon;
	private int[] unary; // 1 unary/prefix, 2 postfix
	/**
	 * Number of brace-less control bodies the token lies in; it is added to the indentation of
	 * statements.
	 */
	private int[] extra;
	/**
	 * statement marks the first token of a statement; body marks the first token of a brace-less
	 * control body.
	 */
	private boolean[] statement;
	private boolean[] body;

	// indentation contexts (one per open bracket)
	private int depth;
	/**
	 * The context arrays form a stack indexed by depth; slot 0 is the top level, with opener -1.
	 */
	private int[] ctxOpener;
	/**
	 * ctxContent is the level of lines inside the bracket, ctxClose the level of its closer,
	 * ctxStmt the start level of the statement currently open in it, and ctxExtra the opener's
	 * extra count.
	 */
	private int[] ctxContent;
	private int[] ctxClose;
	private int[] ctxStmt;
	private int[] ctxExtra;
	/**
	 * Level of the line that the last emitted token is on.
	 */
	private int currentLine;
	/**
	 * Output of formatGap: true when the token just handled ends up first on its line.
	 */
	private boolean startsLine;

	public CodeFormatterVisitor(DefaultCodeFormatterOptions preferences, Map options, int offset,
			int length) {
		this.preferences = preferences;
		this.options = options;
		this.offset = offset;
		this.length = length;
		// With no separator in the options, the platform's separator is used.
		this.lineSeparator = preferences.line_separator != null ? preferences.line_separator
				: System.getProperty("line.separator");
	}

	/**
	 * Formats a whole compilation unit.
	 */
	public TextEdit format(String string) {
		return format(string, false);
	}

	/**
	 * Formats the source as a compilation unit or, when expression is true, as one expression
	 * (JSON). Answers null when the source cannot be formatted.
	 */
	public TextEdit format(String string, boolean expression) {
		this.source = string;
		try {
			BufferedScanner scanner = new BufferedScanner(6);
			scanner.setSource(string.toCharArray());
			scanner.prepare();
			tokenize(scanner);
			// classify throws AbortFormatting on unbalanced brackets before any parsing is done.
			classify(expression);
			ASTNode node = parse(scanner, expression);
			// ast becomes true only when the traversal finished. A failed traversal can leave
			// partial marks, and markStatements(false) then adds the line-break rule on top of
			// them.
			boolean ast = false;
			if (node != null) {
				try {
					node.traverse(this, null);
					ast = true;
				} catch (RuntimeException e) {
					// the token rules alone still give a sound layout
				}
			}
			// Colons are classified after the visit because markBrace can turn a brace into
			// K_OBJECT, and that makes its colons fields.
			classifyColons();
			// A compilation unit without statements counts as having no AST, so the line-break
			// rule applies.
			markStatements(ast && !(node instanceof CompilationUnitDeclaration
					&& ((CompilationUnitDeclaration) node).statements == null));
			return emit();
		} catch (AbortFormatting e) {
			return null;
		}
	}

	/**
	 * Formats one comment; the indentation is the one of the line the comment starts on.
	 */
	public TextEdit format(String string, CommentRegion region) {
		this.source = string;
		IDocument document = region.getDocument();
		try {
			int line = document.getLineOfOffset(region.getOffset());
			int lineStart = document.getLineOffset(line);
			String before = document.get(lineStart, region.getOffset() - lineStart);
			int i = 0;
			while (i < before.length() && Character.isWhitespace(before.charAt(i)))
				i++;
			return region.format(before.substring(0, i), i == before.length());
		} catch (BadLocationException e) {
			return null;
		}
	}

	/**
	 * Indentation string of a level, as DefaultCodeFormatter.createIndentationString.
	 */
	public String createIndentationString(int level) {
		StringBuffer buffer = new StringBuffer();
		indent(buffer, level);
		return buffer.toString();
	}

	/**
	 * Column width of an indentation prefix (tabs count tab_size).
	 */
	public int getWidth(String prefix) {
		int width = 0;
		// Guards a tab size of zero against division by zero.
		int tab = Math.max(1, preferences.tab_size);
		// A tab advances to the next tab stop. With tab size 4, the prefix "  \t " gives 2, then 4
		// at the tab, then 5.
		for (int i = 0; i < prefix.length(); i++) {
			if (prefix.charAt(i) == '\t')
				width += tab - (width % tab);
			else
				width++;
		}
		return width;
	}

	public String getLineSeparator() {
		return lineSeparator;
	}

	private void indent(StringBuffer buffer, int level) {
		if (level <= 0)
			return;
		switch (preferences.tab_char) {
			// The SPACE style writes level times tab_size spaces.
			case DefaultCodeFormatterOptions.SPACE:
				// as DefaultCodeFormatter.createIndentationString
				for (int i = 0, n = level * preferences.tab_size; i < n; i++)
					buffer.append(' ');
				break;
			case DefaultCodeFormatterOptions.MIXED:
				// MIXED fills the columns with whole tabs first. For level 3, indentation_size 4
				// and tab size 8, that is 12 columns: one tab and four spaces.
				int columns = level * preferences.indentation_size;
				int tab = Math.max(1, preferences.tab_size);
				for (int i = 0; i < columns / tab; i++)
					buffer.append('\t');
				for (int i = 0; i < columns % tab; i++)
					buffer.append(' ');
				break;
			default:
				for (int i = 0; i < level; i++)
					buffer.append('\t');
		}
	}

	// ---------------------------------------------------------------- tokens

	private void tokenize(BufferedScanner scanner) {
		// The arrays are sized for every buffered token; count tracks how many are kept.
		int size = scanner.getSize();
		starts = new int[size];
		ends = new int[size];
		texts = new String[size];
		count = 0;
		int last = 0;
		for (int i = 0; i < size; i++) {
			if (scanner.getToken(i) == TerminalTokens.TokenNameEOF)
				continue;
			int start = scanner.getTokenStart(i);
			// getTokenEnd is taken as inclusive, so one is added to get an exclusive end for
			// substring.
			int end = scanner.getTokenEnd(i) + 1;
			// Tokens that overlap the previous one, are empty or run past the source are skipped.
			// The kept tokens are therefore ordered and disjoint, which tokenAt's binary search
			// needs.
			if (start < last || end <= start || end > source.length())
				continue;
			String text = source.substring(start, end);
			// comments are rebuilt from the gaps
			if (text.startsWith("//") || text.startsWith("/*"))
				continue;
			starts[count] = start;
			ends[count] = end;
			texts[count++] = text;
			last = end;
		}
		match = new int[count];
		kind = new int[count];
		encl = new int[count];
		colon = new int[count];
		unary = new int[count];
		extra = new int[count];
		statement = new boolean[count];
		body = new boolean[count];
	}

	private String text(int i) {
		// Out-of-range indexes give an empty text, so lookbehind before the first token needs no
		// bounds check.
		return i >= 0 && i < count ? texts[i] : "";
	}

	private static boolean isOpener(String s) {
		return s.equals("(") || s.equals("[") || s.equals("{");
	}

	private static boolean isCloser(String s) {
		return s.equals(")") || s.equals("]") || s.equals("}");
	}

	/**
	 * Keywords such as this or null are not identifiers here; VALUE_KEYWORDS covers those
	 * separately.
	 */
	private static boolean isIdentifier(String s) {
		// operands: names, numbers (also ".5") and strings
		return s.length() > 0 && (Character.isJavaIdentifierPart(s.charAt(0)) || s.charAt(0) == '"'
				|| s.charAt(0) == '\'' || s.length() > 1 && s.charAt(0) == '.'
				&& Character.isDigit(s.charAt(1))) && !KEYWORDS.contains(s);
	}

	private boolean isContainer(int opener) {
		// The top level (-1) counts as a container, so top-level tokens follow the statement
		// rules.
		if (opener < 0)
			return true;
		int k = kind[opener];
		return k == K_BLOCK || k == K_METHOD || k == K_SWITCH;
	}

	private boolean newlineBefore(int i) {
		// Scans the raw gap, comments included; for i == count it scans to the end of the source.
		int from = i > 0 ? ends[i - 1] : 0;
		int to = i < count ? starts[i] : source.length();
		for (int j = from; j < to; j++) {
			char c = source.charAt(j);
			if (c == '\n' || c == '\r')
				return true;
		}
		return false;
	}

	/**
	 * Matches the brackets and gives every bracket its kind from the tokens around it.
	 */
	private void classify(boolean expression) {
		int[] stack = new int[count + 1];
		int top = -1;
		for (int i = 0; i < count; i++) {
			String t = texts[i];
			// encl of an opener is the bracket around it, recorded before the opener is pushed.
			encl[i] = top >= 0 ? stack[top] : -1;
			match[i] = -1;
			if (isOpener(t)) {
				kind[i] = openerKind(i, expression);
				stack[++top] = i;
			} else if (isCloser(t)) {
				// The closer must pair with the opener on top of the stack; closes lets a '{' pair
				// only with '}'.
				if (top < 0 || !closes(texts[stack[top]], t))
					throw new AbortFormatting("unbalanced " + t);
				int o = stack[top--];
				match[i] = o;
				match[o] = i;
				kind[i] = kind[o];
				encl[i] = top >= 0 ? stack[top] : -1;
			}
		}
		if (top >= 0)
			throw new AbortFormatting("unbalanced");
	}

	private void classifyColons() {
		// colons: a pending "?" makes a conditional, a pending case a case label
		int[] questions = new int[count + 1];
		boolean[] cases = new boolean[count + 1];
		for (int i = 0; i < count; i++) {
			String t = texts[i];
			// The key is encl shifted by one so that the top level (-1) uses slot 0. Counts are
			// kept per enclosing bracket, so a '?' inside parentheses never pairs with a ':'
			// outside them.
			int key = encl[i] + 1;
			if (t.equals("?")) {
				questions[key]++;
			} else if ((t.equals("case") || t.equals("default"))
					&& (encl[i] < 0 || kind[encl[i]] == K_SWITCH)) {
				cases[key] = true;
			} else if (t.equals(":")) {
				// Checks run in this order: conditional, object field, case, label. In "{x: a ? b
				// : c}", the first ':' has no pending '?' and sits in an object, so it is a field;
				// the second one closes the '?' and is a conditional.
				if (questions[key] > 0) {
					questions[key]--;
					colon[i] = C_CONDITIONAL;
				} else if (encl[i] >= 0 && kind[encl[i]] == K_OBJECT) {
					colon[i] = C_FIELD;
				} else if (cases[key]) {
					cases[key] = false;
					colon[i] = C_CASE;
				} else if (i > 0 && isIdentifier(texts[i - 1]) && (i == 1 || boundary(i - 2))) {
					colon[i] = C_LABEL;
				}
			} else if (t.equals("{") && i > 0 && texts[i - 1].equals(":")
					&& (colon[i - 1] == C_CASE || colon[i - 1] == C_LABEL)) {
				kind[i] = kind[match[i]] = K_BLOCK;
			}
		}
	}

	private static boolean closes(String open, String close) {
		return open.equals("(") ? close.equals(")") : open.equals("[") ? close.equals("]")
				: close.equals("}");
	}

	private boolean boundary(int i) {
		String t = texts[i];
		// Conditional and field colons sit inside expressions, so they do not end a statement.
		return t.equals(";") || t.equals("{") || t.equals("}")
				|| (t.equals(":") && colon[i] != C_CONDITIONAL && colon[i] != C_FIELD);
	}

	private int openerKind(int i, boolean expression) {
		// Decides from the preceding tokens only; brackets to the left are already classified and
		// are consulted through match.
		String t = texts[i];
		String p = text(i - 1);
		if (t.equals("(")) {
			if (p.equals("for"))
				return K_FOR;
			if (p.equals("if") || p.equals("while") || p.equals("switch") || p.equals("catch")
					|| p.equals("with"))
				return K_CTRL;
			// "function(" and "function name(" open parameter lists; "f(", "a[0](" and "(g)(" are
			// calls.
			if (p.equals("function") || (isIdentifier(p) && text(i - 2).equals("function")))
				return K_DECL;
			if (isIdentifier(p) || p.equals(")") || p.equals("]") || p.equals("this")
					|| p.equals("super") || (p.equals("}") && kind[match[i - 1]] == K_METHOD))
				return K_CALL;
			return K_PAREN;
		}
		if (t.equals("[")) {
			if (isIdentifier(p) || p.equals(")") || p.equals("]") || p.equals("this")
					|| p.equals("super"))
				return K_INDEX;
			return K_ARRAY;
		}
		// "{"
		if (i == 0)
			return expression ? K_OBJECT : K_BLOCK;
		if (p.equals(")")) {
			int o = match[i - 1];
			if (kind[o] == K_DECL)
				return K_METHOD;
			if (kind[o] == K_CTRL)
				return text(o - 1).equals("switch") ? K_SWITCH : K_BLOCK;
			if (kind[o] == K_FOR)
				return K_BLOCK;
			// After the ')' of a call or a parenthesised expression, a '{' on a new line is read
			// as a block and one on the same line as an object literal.
			return newlineBefore(i) ? K_BLOCK : K_OBJECT;
		}
		if (p.equals("else") || p.equals("try") || p.equals("finally") || p.equals("do")
				|| p.equals(";") || p.equals("{") || p.equals("}"))
			return K_BLOCK;
		// Before '{', an operand other than a string literal makes a block; strings and operators
		// such as '=', ':' or '(' lead to an object literal.
		if (isIdentifier(p) && !p.startsWith("\"") && !p.startsWith("'"))
			return K_BLOCK;
		return K_OBJECT;
	}

	// ---------------------------------------------------------------- AST

	private ASTNode parse(BufferedScanner scanner, boolean expression) {
		try {
			CompilerOptions compilerOptions = new CompilerOptions();
			compilerOptions.sourceLevel = scanner.sourceLevel;
			ProblemReporter problemReporter = new ProblemReporter(
					DefaultErrorHandlingPolicies.proceedWithAllProblems(), compilerOptions,
					new DefaultProblemFactory());
			CompletionParser parser = new CompletionParser(problemReporter, scanner);
			// The parser reads the whole buffered range, the same tokens that tokenize walked.
			scanner.setRange(0, scanner.getSize());
			return expression ? (ASTNode) parser.parseExpression() : parser.parseProgram();
		} catch (RuntimeException e) {
			// On a parser failure the formatting relies on the token rules only.
			return null;
		}
	}

	/**
	 * Index of the first token ending after the offset.
	 */
	private int tokenAt(int position) {
		// Binary search for the first token whose end is past the position. With ends 3, 5 and 9,
		// position 5 gives index 2; the answer is count when no token qualifies.
		int low = 0, high = count - 1, answer = count;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			if (ends[mid] > position) {
				answer = mid;
				high = mid - 1;
			} else {
				low = mid + 1;
			}
		}
		return answer;
	}

	private int firstToken(ASTNode node) {
		int t = tokenAt(node.sourceStart);
		if (t >= count)
			return -1;
		// A 'function' token directly before the node's start belongs to the declaration.
		if (node instanceof FunctionDeclaration && t > 0 && texts[t - 1].equals("function"))
			t--;
		// The start widens over enclosing plain parentheses, so "(a).b()" starts at its '('.
		while (t > 0 && texts[t - 1].equals("(") && kind[t - 1] == K_PAREN)
			t--;
		return t;
	}

	private int lastToken(ASTNode node, int first) {
		int t = tokenAt(node.sourceEnd) ;
		// The token found may begin after sourceEnd and then belongs to what follows, so the
		// search steps back one.
		if (t >= count || starts[t] > node.sourceEnd)
			t--;
		// A directly following ';' belongs to the statement.
		if (t + 1 < count && texts[t + 1].equals(";"))
			t++;
		return Math.max(t, first);
	}

	private void markStatements(Statement[] statements) {
		if (statements == null)
			return;
		for (int i = 0; i < statements.length; i++) {
			if (statements[i] == null)
				continue;
			int t = firstToken(statements[i]);
			// Only tokens whose innermost bracket is a container, or none, become statement
			// starts.
			if (t >= 0 && isContainer(encl[t]))
				statement[t] = true;
		}
	}

	private void markBody(Statement s) {
		// A block has its own braces and an empty statement has nothing to indent.
		if (s == null || s instanceof Block || s instanceof EmptyStatement)
			return;
		int first = firstToken(s);
		if (first < 0)
			return;
		int last = lastToken(s, first);
		body[first] = true;
		// Every token of the body, trailing ';' included, gets one more extra level, and nested
		// bodies add up: in "if (a) if (b) c();" the token c has extra 2.
		for (int i = first; i <= last; i++)
			extra[i]++;
	}

	private void markBrace(int position, int braceKind) {
		int t = tokenAt(position);
		// The kind is rewritten only when the node starts at a '{', and it is set on both braces.
		if (t < count && texts[t].equals("{"))
			kind[t] = kind[match[t]] = braceKind;
	}

	public boolean visit(CompilationUnitDeclaration unit, Frame frame) {
		markStatements(unit.statements);
		return true;
	}

	public boolean visit(Block block, Frame frame) {
		markStatements(block.statements);
		return true;
	}

	public boolean visit(SwitchStatement statement, Frame frame) {
		markStatements(statement.statements);
		return true;
	}

	public boolean visit(IfStatement statement, Frame frame) {
		markBody(statement.thenStatement);
		// With compact_else_if an else-if is left to the token rules, which keep the if on the
		// else line.
		if (!(statement.elseStatement instanceof IfStatement && preferences.compact_else_if))
			markBody(statement.elseStatement);
		return true;
	}

	public boolean visit(ForStatement statement, Frame frame) {
		markBody(statement.action);
		return true;
	}

	public boolean visit(WhileStatement statement, Frame frame) {
		markBody(statement.action);
		return true;
	}

	public boolean visit(DoStatement statement, Frame frame) {
		markBody(statement.action);
		return true;
	}

	public boolean visit(WithStatement statement, Frame frame) {
		markBody(statement.action);
		return true;
	}

	public boolean visit(FunctionDeclaration declaration, Frame frame) {
		if (declaration.body != null)
			markBrace(declaration.body.sourceStart, K_METHOD);
		return true;
	}

	public boolean visit(FunctionExpression expression, Frame frame) {
		if (expression.body != null)
			markBrace(expression.body.sourceStart, K_METHOD);
		return true;
	}

	public boolean visit(ObjectInitializer initializer, Frame frame) {
		markBrace(initializer.sourceStart, K_OBJECT);
		return true;
	}

	public boolean visit(UnaryExpression expression, Frame frame) {
		markOperator(tokenAt(expression.sourceStart), 1);
		return true;
	}

	public boolean visit(PrefixExpression expression, Frame frame) {
		markOperator(tokenAt(expression.sourceStart), 1);
		return true;
	}

	public boolean visit(PostfixExpression expression, Frame frame) {
		int t = tokenAt(expression.sourceEnd);
		// The operator is the last token of the expression; the step back is the same as in
		// lastToken.
		if (t < count && starts[t] > expression.sourceEnd)
			t--;
		markOperator(t, 2);
		return true;
	}

	private void markOperator(int t, int how) {
		// Only + - ++ -- take marks; isUnary judges ! and ~ from the text alone.
		if (t >= 0 && t < count
				&& (texts[t].equals("++") || texts[t].equals("--") || texts[t].equals("-")
				|| texts[t].equals("+")))
			unary[t] = how;
	}

	/**
	 * Completes the AST marks with the statement starts the tokens show, and the bodies of
	 * control statements without braces. Without an AST, a line break between a token that may
	 * end a statement and one that may start one also starts a statement.
	 */
	private void markStatements(boolean ast) {
		for (int i = 0; i < count; i++) {
			String t = texts[i];
			// Closers, else, catch, finally and the while of a do-while never start a statement.
			if (isCloser(t) || stmtLike(i))
				continue;
			int p = i - 1;
			if (p < 0) {
				statement[i] = true;
				continue;
			}
			String a = texts[p];
			if (a.equals(";") && isContainer(encl[i])) {
				statement[i] = true;
			} else if (a.equals("{") && isContainer(p)) {
				statement[i] = true;
			} else if (a.equals("}") && isContainer(encl[i]) && match[p] >= 0) {
				int k = kind[p];
				if (k == K_BLOCK || k == K_SWITCH || (k == K_METHOD && (isIdentifier(t)
						|| KEYWORDS.contains(t) && !t.equals("in") && !t.equals("instanceof"))))
					statement[i] = true;
			} else if (a.equals(":") && colon[p] == C_CASE) {
				// the AST marks a block after a case as a statement; end_of_line keeps it after
				// the label
				statement[i] = !(t.equals("{")
						&& preferences.brace_position_for_block_in_case.equals("end_of_line"));
			} else if ((a.equals(")") && (kind[p] == K_CTRL || kind[p] == K_FOR)
					&& !text(match[p] - 1).equals("switch") && !text(match[p] - 1).equals("catch")
					&& !stmtLike(match[p] - 1)) || a.equals("else") || a.equals("do")) {
				// Braces, an else-if under compact_else_if and bodies the AST already marked are
				// skipped.
				if (!t.equals("{")
						&& !(a.equals("else") && t.equals("if") && preferences.compact_else_if)
						&& !body[i]) {
					// no AST: the body ends at the first semicolon of its level
					body[i] = true;
					// Nested brackets are passed over whole with their tokens counted. In "if (a)
					// x = f(1, 2); y();", every token from x to ';' gets one more level, but y
					// does not.
					for (int j = i; j < count; j++) {
						extra[j]++;
						if (texts[j].equals(";") && encl[j] == encl[i])
							break;
						if (isOpener(texts[j]) && match[j] > j) {
							for (int k = j + 1; k <= match[j]; k++)
								extra[k]++;
							j = match[j];
							if (texts[j].equals("}"))
								break;
						}
					}
				}
			}
			if (body[i])
				statement[i] = true;
			// Without an AST, a line break between a token that may end a statement and a name, a
			// keyword other than in or instanceof, or ++ or -- starts a statement; in "a\nb" the
			// token b starts one.
			if (!ast && !statement[i] && isContainer(encl[i]) && newlineBefore(i) && mayEnd(p)
					&& (isIdentifier(t) || KEYWORDS.contains(t) && !t.equals("in")
					&& !t.equals("instanceof") || t.equals("++") || t.equals("--")))
				statement[i] = true;
			// The token after a label's colon is not counted as a statement start, so it stays on
			// the label's line.
			if (colon[i] == 0 && p >= 0 && a.equals(":") && colon[p] == C_LABEL)
				statement[i] = false;
		}
	}

	private boolean mayEnd(int i) {
		String t = texts[i];
		return isIdentifier(t) || VALUE_KEYWORDS.contains(t) || t.equals(")") || t.equals("]")
				|| t.equals("}") || t.equals("++") || t.equals("--") || t.equals("break")
				|| t.equals("continue") || t.equals("return")
				|| t.startsWith("/") && t.length() > 1;
	}

	private boolean stmtLike(int i) {
		String t = texts[i];
		if (t.equals("else") || t.equals("catch") || t.equals("finally"))
			return true;
		// A while counts only when it follows a '}' whose '{' comes right after do.
		return t.equals("while") && i > 0 && texts[i - 1].equals("}")
				&& text(match[i - 1] - 1).equals("do");
	}

	// ---------------------------------------------------------------- output

	private TextEdit emit() {
		MultiTextEdit edit = new MultiTextEdit();
		depth = 0;
		// count + 2 slots: at most one context per opener, plus the top level.
		ctxOpener = new int[count + 2];
		ctxContent = new int[count + 2];
		ctxClose = new int[count + 2];
		ctxStmt = new int[count + 2];
		ctxExtra = new int[count + 2];
		int base = preferences.initial_indentation_level;
		ctxOpener[0] = -1;
		ctxContent[0] = ctxClose[0] = ctxStmt[0] = base;
		currentLine = base;
		// The loop runs to count inclusive; the last pass rebuilds the trailing gap at the initial
		// level.
		for (int i = 0; i <= count; i++) {
			int from = i > 0 ? ends[i - 1] : 0;
			int to = i < count ? starts[i] : source.length();
			String gap;
			if (i < count) {
				int level = lineLevel(i);
				int commentLevel = level;
				// Comments before the closer of the current block or object are indented like the
				// content, not like the closer.
				if (texts[i].equals("}") && match[i] == ctxOpener[depth]
						&& (isContainer(match[i]) || kind[i] == K_OBJECT))
					commentLevel = ctxContent[depth];
				gap = formatGap(i, from, to, spacing(i), level, commentLevel);
				// currentLine follows the last token that began a line, and ctxStmt records where
				// the current statement started; push and lineLevel read both.
				if (startsLine)
					currentLine = level;
				if (statement[i] || stmtLike(i) || fieldStart(i))
					ctxStmt[depth] = startsLine ? level : currentLine;
				// Closers pop before openers push, and depth never drops below the top level.
				if (isCloser(texts[i])) {
					if (depth > 0)
						depth--;
				} else if (isOpener(texts[i])) {
					push(i);
				}
			} else {
				gap = formatGap(i, from, to, NONE, preferences.initial_indentation_level,
						preferences.initial_indentation_level);
			}
			if (!gap.equals(source.substring(from, to)) && from >= offset && to <= offset + length)
				edit.addChild(new ReplaceEdit(from, to - from, gap));
		}
		return edit;
	}

	private void push(int i) {
		int k = kind[i];
		boolean container = k == K_BLOCK || k == K_METHOD || k == K_SWITCH;
		int base;
		// A block brace that does not begin its line, inside a container or object, bases its
		// content on the statement's start level. For "if (a &&\n b) {" at level 1, the base is 1,
		// not the continuation level of the line with b.
		if (container && !startsLine
				&& (isContainer(ctxOpener[depth]) || kind[ctxOpener[depth]] == K_OBJECT))
			base = ctxStmt[depth];
		else
			base = currentLine;
		int content;
		switch (k) {
			case K_BLOCK:
				// With a next_line_shifted brace the content gets no extra level from the option.
				content = base + (preferences.indent_statements_compare_to_block
						&& !braceShifted(i) ? 1 : 0);
				break;
			case K_METHOD:
				content = base + (preferences.indent_statements_compare_to_body
						&& !braceShifted(i) ? 1 : 0);
				break;
			case K_SWITCH:
				content = base + (preferences.indent_switchstatements_compare_to_switch
						&& !braceShifted(i) ? 1 : 0);
				break;
			case K_OBJECT:
				content = base + (preferences.indent_statements_compare_to_object ? 1 : 0);
				break;
			case K_ARRAY:
				content = base + preferences.continuation_indentation_for_array_initializer;
				break;
			default:
				content = base + preferences.continuation_indentation;
		}
		depth++;
		ctxOpener[depth] = i;
		ctxContent[depth] = content;
		// The closer lines up with the base level.
		ctxClose[depth] = base;
		ctxStmt[depth] = content;
		// Saved so that lineLevel counts brace-less bodies relative to this bracket.
		ctxExtra[depth] = extra[i];
	}

	private String bracePosition(int i) {
		// K_BLOCK and every kind not listed use the block option.
		switch (kind[i]) {
			case K_METHOD:
				return preferences.brace_position_for_method_declaration;
			case K_SWITCH:
				return preferences.brace_position_for_switch;
			case K_OBJECT:
				return preferences.brace_position_for_object_initializer;
			default:
				return preferences.brace_position_for_block;
		}
	}

	private boolean braceShifted(int i) {
		return "next_line_shifted".equals(bracePosition(i));
	}

	private boolean fieldStart(int i) {
		// True for the first token of an object-literal entry: right after the '{', or after a ','
		// at the literal's own level and not one nested in a call.
		int p = i - 1;
		if (p < 0 || encl[i] < 0 || kind[encl[i]] != K_OBJECT || isCloser(texts[i]))
			return false;
		return p == encl[i] || (texts[p].equals(",") && encl[p] == encl[i]);
	}

	/**
	 * Indentation level of the token when it starts a line.
	 */
	private int lineLevel(int i) {
		String t = texts[i];
		int opener = ctxOpener[depth];
		// The closer of the current context goes back to its close level.
		if (isCloser(t) && match[i] == opener)
			return ctxClose[depth];
		if (isContainer(opener)) {
			boolean label = (t.equals("case") || t.equals("default")) && opener >= 0
					&& kind[opener] == K_SWITCH;
			if (statement[i] || stmtLike(i) || label) {
				// Content level plus the body levels that were opened inside this bracket. With
				// content 2, a token extra of 2 and an opener extra of 1, the level is 3.
				int level = ctxContent[depth] + extra[i] - ctxExtra[depth];
				// Statements under a case get one more level when the option is set; a break gets
				// it only with indent_breaks_compare_to_cases.
				if (opener >= 0 && kind[opener] == K_SWITCH && !label
						&& preferences.indent_switchstatements_compare_to_cases
						&& (preferences.indent_breaks_compare_to_cases || !t.equals("break")))
					level++;
				return level;
			}
			// A brace that is placed on its own line aligns with its statement, one level deeper
			// when shifted.
			if (t.equals("{") && !"end_of_line".equals(bracePosition(i))
					&& !"next_line_on_wrap".equals(bracePosition(i)))
				return ctxStmt[depth] + (braceShifted(i) ? 1 : 0);
			// Any other token that starts a line inside a container continues the current
			// statement.
			return ctxStmt[depth] + preferences.continuation_indentation;
		}
		if (kind[opener] == K_OBJECT) {
			if (fieldStart(i))
				return ctxContent[depth];
			return ctxStmt[depth] + preferences.continuation_indentation;
		}
		// Inside expression brackets every wrapped line uses the content level, that is, the base
		// plus the continuation indentation.
		return ctxContent[depth];
	}

	/**
	 * What goes between token i-1 and token i: NONE, SPACE or NEWLINE.
	 */
	private int spacing(int i) {
		if (i == 0)
			return NONE;
		int p = i - 1;
		String a = texts[p], b = texts[i];
		// a new line after return/throw/break/continue or before a postfix operator would end the
		// statement there
		boolean restricted = !newlineBefore(i)
				&& (a.equals("return") || a.equals("throw") || a.equals("break")
				|| a.equals("continue") || (b.equals("++") || b.equals("--")) && mayEnd(p));
		// A statement start gets a line break unless breaking the line would end the statement
		// early; in that case the rules below decide.
		if (statement[i] && !restricted) {
			if (a.equals(":") && colon[p] == C_LABEL)
				return SPACE;
			if (body[i]) {
				// A brace-less body can stay on the line when the option allows, as in "if (a)
				// b();" with keep_then_statement_on_same_line.
				if (b.equals(";"))
					return preferences.put_empty_statement_on_new_line ? NEWLINE : NONE;
				if (a.equals("else") ? preferences.keep_else_statement_on_same_line
						: a.equals(")") && text(match[p] - 1).equals("if")
						&& preferences.keep_then_statement_on_same_line)
					return SPACE;
			}
			return NEWLINE;
		}
		if (b.equals("}")) {
			int k = kind[i];
			// Empty braces "{}" follow the empty-block, empty-body or object options.
			if (match[i] == p) {
				if (k == K_BLOCK || k == K_SWITCH)
					return preferences.insert_new_line_in_empty_block ? NEWLINE : NONE;
				if (k == K_METHOD)
					return preferences.insert_new_line_in_empty_method_body ? NEWLINE : NONE;
				return preferences.insert_space_between_empty_braces_in_object_initializer ? SPACE
						: NONE;
			}
			return NEWLINE;
		}
		// Content after the '{' of a block, body or object always begins a new line, and so does
		// every entry after an object-literal comma.
		if (a.equals("{") && (isContainer(p) || kind[p] == K_OBJECT))
			return NEWLINE;
		if (a.equals(",") && encl[p] >= 0 && kind[encl[p]] == K_OBJECT)
			return NEWLINE;
		if (b.equals("]") && kind[i] == K_ARRAY && match[i] != p
				&& preferences.insert_new_line_before_closing_brace_in_array_initializer)
			return NEWLINE;
		if (a.equals("[") && kind[p] == K_ARRAY && !b.equals("]")
				&& preferences.insert_new_line_after_opening_brace_in_array_initializer)
			return NEWLINE;
		// else, catch, finally and the while of a do-while go on a new line unless they follow
		// '}', where their own options decide.
		if (stmtLike(i)) {
			if (!a.equals("}"))
				return NEWLINE;
			boolean newline = b.equals("else")
					? preferences.insert_new_line_before_else_in_if_statement
					: b.equals("catch")
					? preferences.insert_new_line_before_catch_in_try_statement
					: b.equals("finally")
					? preferences.insert_new_line_before_finally_in_try_statement
					: preferences.insert_new_line_before_while_in_do_statement;
			return newline ? NEWLINE
					: preferences.insert_space_after_closing_brace_in_block ? SPACE : NONE;
		}
		// The brace options move only block-like braces, and object literals after '=', to the
		// next line.
		if (b.equals("{") && (isContainer(i) || kind[i] == K_OBJECT && a.equals("="))) {
			String position = bracePosition(i);
			if (position.equals("next_line") || position.equals("next_line_shifted"))
				return NEWLINE;
		}
		// In "var a = 1, b = 2" each binding after a comma can go on its own line.
		if (a.equals(",") && preferences.insert_new_line_before_variable_binding
				&& isContainer(encl[p]) && varStatement(p))
			return NEWLINE;
		int rule = space(i);
		// A line break from the source is kept unless the next token can be joined to the previous
		// line; this is how continuation lines survive.
		if (newlineBefore(i) && !joinable(i))
			return NEWLINE;
		if (rule == UNSPEC)
			return hasWhitespaceBefore(i) ? SPACE : NONE;
		return rule;
	}

	private boolean joinable(int i) {
		String b = texts[i];
		// Closers, ',' and ';' join the previous line, as does a block brace after ')' or after
		// else, try, finally or do.
		if (b.equals(")") || b.equals("]") || b.equals(",") || b.equals(";"))
			return true;
		if (b.equals("{") && isContainer(i) && texts[i - 1].equals(")"))
			return true;
		return b.equals("{") && isContainer(i)
				&& (texts[i - 1].equals("else") || texts[i - 1].equals("try")
				|| texts[i - 1].equals("finally") || texts[i - 1].equals("do"));
	}

	private boolean hasWhitespaceBefore(int i) {
		return i > 0 && starts[i] > ends[i - 1];
	}

	private boolean varStatement(int i) {
		// Walks back to the nearest statement start at the same bracket level and checks whether
		// it declares variables.
		for (int j = i; j >= 0; j--) {
			if (encl[j] == encl[i] && statement[j])
				return texts[j].equals("var") || texts[j].equals("const") || texts[j].equals("let");
		}
		return false;
	}

	private boolean inFor(int i) {
		return encl[i] >= 0 && kind[encl[i]] == K_FOR;
	}

	private static int pref(boolean b) {
		return b ? SPACE : NONE;
	}

	private boolean isUnary(int i) {
		String t = texts[i];
		if (t.equals("!") || t.equals("~"))
			return true;
		if (!(t.equals("+") || t.equals("-") || t.equals("++") || t.equals("--")))
			return false;
		// AST marks decide first. Without them, in "a - -b" the first '-' follows an operand and
		// is binary, while the second follows an operator and is unary.
		if (unary[i] != 0)
			return unary[i] == 1;
		if (i == 0)
			return true;
		String p = texts[i - 1];
		// A ++ or -- after a line break is taken as prefix of the next operand.
		if (t.length() == 2 && newlineBefore(i))
			return true;
		// In "a++ + b", the ++ is postfix because it follows a, so the '+' after it counts as
		// binary.
		return !(isIdentifier(p) || VALUE_KEYWORDS.contains(p) || isCloser(p)
				|| p.equals("++") && !isUnary(i - 1) || p.equals("--") && !isUnary(i - 1));
	}

	private boolean isPostfix(int i) {
		String t = texts[i];
		return (t.equals("++") || t.equals("--")) && !isUnary(i);
	}

	private boolean isBinary(int i) {
		return BINARIES.contains(texts[i]) && !isUnary(i);
	}

	/**
	 * The space rule between token i-1 and token i; UNSPEC when no option speaks.
	 */
	private int space(int i) {
		int p = i - 1;
		String a = texts[p], b = texts[i];
		// Tokens that would fuse or change meaning when joined always get a space, whatever the
		// options say.
		if (mustSeparate(a, b))
			return SPACE;
		// decisive rules of the second token
		if (b.equals(";"))
			return pref(inFor(i) ? preferences.insert_space_before_semicolon_in_for
					: preferences.insert_space_before_semicolon);
		// The ';', ',', '.', bracket and parenthesis rules are decisive and are tried in this
		// order before the two sides vote.
		if (a.equals(";") && inFor(p))
			return b.equals(";") || b.equals(")") ? NONE
					: pref(preferences.insert_space_after_semicolon_in_for);
		if (b.equals(","))
			return pref(commaBefore(encl[i]));
		if (b.equals(".") || a.equals("."))
			return NONE;
		if (b.equals(")"))
			return a.equals("(") ? emptyParens(p) : closingParen(match[i]);
		if (a.equals("("))
			return openingParen(p);
		if (b.equals("]")) {
			if (a.equals("["))
				return kind[i] == K_ARRAY
						? pref(preferences.insert_space_between_empty_braces_in_array_initializer)
						: NONE;
			return pref(kind[i] == K_INDEX
					? preferences.insert_space_before_closing_bracket_in_array_reference
					: preferences.insert_space_before_closing_brace_in_array_initializer);
		}
		if (a.equals("["))
			return pref(kind[p] == K_INDEX
					? preferences.insert_space_after_opening_bracket_in_array_reference
					: preferences.insert_space_after_opening_brace_in_array_initializer);
		if (b.equals("[") && kind[i] == K_INDEX)
			return pref(preferences.insert_space_before_opening_bracket_in_array_reference);
		if (b.equals("(")) {
			int rule = parenBefore(i);
			if (rule != UNSPEC)
				return rule;
		}
		if (isPostfix(i))
			return pref(preferences.insert_space_before_postfix_operator);
		if (isPostfix(p) && !isBinary(i) && !ASSIGNMENTS.contains(b) && !b.equals("?")
				&& !b.equals(":"))
			return pref(preferences.insert_space_after_postfix_operator);
		// in and instanceof are always surrounded by spaces.
		if (b.equals("in") || b.equals("instanceof") || a.equals("in") || a.equals("instanceof"))
			return SPACE;
		// otherwise either side may ask for a space
		int before = before(i);
		int after = after(p);
		if (before == SPACE || after == SPACE)
			return SPACE;
		if (before == NONE || after == NONE)
			return NONE;
		return UNSPEC;
	}

	private int before(int i) {
		String b = texts[i];
		if (ASSIGNMENTS.contains(b))
			return pref(preferences.insert_space_before_assignment_operator);
		if (isBinary(i))
			return pref(preferences.insert_space_before_binary_operator);
		// The two-character operators here are ++ and --, so they use the prefix options; + - ! ~
		// use the unary options.
		if (isUnary(i))
			return pref(b.length() == 2 ? preferences.insert_space_before_prefix_operator
					: preferences.insert_space_before_unary_operator);
		if (b.equals("?"))
			return pref(preferences.insert_space_before_question_in_conditional);
		if (b.equals(":")) {
			switch (colon[i]) {
				case C_CONDITIONAL:
					return pref(preferences.insert_space_before_colon_in_conditional);
				case C_CASE:
					return pref(texts[i - 1].equals("default")
							? preferences.insert_space_before_colon_in_default
							: preferences.insert_space_before_colon_in_case);
				case C_LABEL:
					return pref(preferences.insert_space_before_colon_in_labeled_statement);
				case C_FIELD:
					return pref(preferences.insert_space_before_colon_in_field);
			}
			return UNSPEC;
		}
		if (b.equals("{")) {
			switch (kind[i]) {
				case K_BLOCK:
					return pref(preferences.insert_space_before_opening_brace_in_block);
				case K_METHOD:
					return pref(preferences.insert_space_before_opening_brace_in_method_declaration);
				case K_SWITCH:
					return pref(preferences.insert_space_before_opening_brace_in_switch);
				default:
					return pref(preferences.insert_space_before_opening_brace_in_object_initializer);
			}
		}
		if (b.equals("(") && kind[i] == K_PAREN)
			return pref(preferences.insert_space_before_opening_paren_in_parenthesized_expression);
		return UNSPEC;
	}

	private int after(int p) {
		String a = texts[p];
		if (ASSIGNMENTS.contains(a))
			return pref(preferences.insert_space_after_assignment_operator);
		if (isBinary(p))
			return pref(preferences.insert_space_after_binary_operator);
		if (isUnary(p))
			return pref(a.length() == 2 ? preferences.insert_space_after_prefix_operator
					: preferences.insert_space_after_unary_operator);
		if (a.equals("?"))
			return pref(preferences.insert_space_after_question_in_conditional);
		if (a.equals(",")) 
			return pref(commaAfter(encl[p]));
		if (a.equals(":")) {
			switch (colon[p]) {
				case C_CONDITIONAL:
					return pref(preferences.insert_space_after_colon_in_conditional);
				case C_CASE:
					return pref(preferences.insert_space_after_colon_in_case);
				case C_LABEL:
					return pref(preferences.insert_space_after_colon_in_labeled_statement);
				case C_FIELD:
					return pref(preferences.insert_space_after_colon_in_field);
			}
			return UNSPEC;
		}
		// The ')' that closes a control header is always followed by a space.
		if (a.equals(")") && (kind[p] == K_CTRL || kind[p] == K_FOR))
			return SPACE;
		if (a.equals("}") && (isContainer(p)))
			return pref(preferences.insert_space_after_closing_brace_in_block);
		// Non-value keywords such as return or var always have a space after them.
		if (KEYWORDS.contains(a) && !VALUE_KEYWORDS.contains(a))
			return SPACE;
		return UNSPEC;
	}

	/**
	 * "a" then "in" would fuse into one word, "+" then "++" would read as "++" then "+", "/" then
	 * "/" would start a comment, and "1" then "." would become a decimal point.
	 */
	private static boolean mustSeparate(String a, String b) {
		char last = a.charAt(a.length() - 1), first = b.charAt(0);
		if ((Character.isJavaIdentifierPart(last) || last == '$')
				&& (Character.isJavaIdentifierPart(first) || first == '$'))
			return true;
		if ((last == '+' || last == '-') && first == last)
			return true;
		if (last == '/' && (first == '/' || first == '*'))
			return true;
		return Character.isDigit(a.charAt(0)) && a.indexOf('.') < 0 && first == '.';
	}

	private boolean commaBefore(int opener) {
		// The top level and statement brackets treat commas as separators of variable
		// declarations; object literals use the array-initializer option.
		switch (opener < 0 ? K_NONE : kind[opener]) {
			case K_CALL:
				return preferences.insert_space_before_comma_in_method_invocation_arguments;
			case K_DECL:
				return preferences.insert_space_before_comma_in_method_declaration_parameters;
			case K_ARRAY:
			case K_OBJECT:
				return preferences.insert_space_before_comma_in_array_initializer;
			case K_FOR:
				return preferences.insert_space_before_comma_in_for_inits;
			case K_NONE:
			case K_BLOCK:
			case K_METHOD:
			case K_SWITCH:
				return preferences.insert_space_before_comma_in_multiple_local_declarations;
			default:
				return preferences.insert_space_before_comma_in_list_exp;
		}
	}

	private boolean commaAfter(int opener) {
		switch (opener < 0 ? K_NONE : kind[opener]) {
			case K_CALL:
				return preferences.insert_space_after_comma_in_method_invocation_arguments;
			case K_DECL:
				return preferences.insert_space_after_comma_in_method_declaration_parameters;
			case K_ARRAY:
			case K_OBJECT:
				return preferences.insert_space_after_comma_in_array_initializer;
			case K_FOR:
				return preferences.insert_space_after_comma_in_for_inits;
			case K_NONE:
			case K_BLOCK:
			case K_METHOD:
			case K_SWITCH:
				return preferences.insert_space_after_comma_in_multiple_local_declarations;
			default:
				return preferences.insert_space_after_comma_in_list_exp;
		}
	}

	private int parenBefore(int i) {
		String a = texts[i - 1];
		switch (kind[i]) {
			case K_FOR:
				return pref(preferences.insert_space_before_opening_paren_in_for);
			case K_CTRL:
				if (a.equals("if"))
					return pref(preferences.insert_space_before_opening_paren_in_if);
				if (a.equals("while"))
					return pref(preferences.insert_space_before_opening_paren_in_while);
				if (a.equals("switch"))
					return pref(preferences.insert_space_before_opening_paren_in_switch);
				if (a.equals("catch"))
					return pref(preferences.insert_space_before_opening_paren_in_catch);
				return pref(preferences.insert_space_before_opening_paren_in_with);
			case K_DECL:
				// The function keyword directly before '(' marks an anonymous function.
				return pref(a.equals("function")
						? preferences.insert_space_before_opening_paren_in_anonymous_method_declaration
						: preferences.insert_space_before_opening_paren_in_method_declaration);
			case K_CALL:
				return pref(preferences.insert_space_before_opening_paren_in_method_invocation);
		}
		// Parentheses after return or throw that do not belong to a header have their own options.
		if (a.equals("return"))
			return pref(preferences.insert_space_before_parenthesized_expression_in_return);
		if (a.equals("throw"))
			return pref(preferences.insert_space_before_parenthesized_expression_in_throw);
		if (KEYWORDS.contains(a) && !VALUE_KEYWORDS.contains(a))
			return SPACE;
		return UNSPEC;
	}

	private int openingParen(int o) {
		String keyword = text(o - 1);
		switch (kind[o]) {
			case K_FOR:
				return pref(preferences.insert_space_after_opening_paren_in_for);
			case K_CTRL:
				if (keyword.equals("if"))
					return pref(preferences.insert_space_after_opening_paren_in_if);
				if (keyword.equals("while"))
					return pref(preferences.insert_space_after_opening_paren_in_while);
				if (keyword.equals("switch"))
					return pref(preferences.insert_space_after_opening_paren_in_switch);
				if (keyword.equals("catch"))
					return pref(preferences.insert_space_after_opening_paren_in_catch);
				return pref(preferences.insert_space_after_opening_paren_in_with);
			case K_DECL:
				return pref(preferences.insert_space_after_opening_paren_in_method_declaration);
			case K_CALL:
				return pref(preferences.insert_space_after_opening_paren_in_method_invocation);
			default:
				return pref(preferences.insert_space_after_opening_paren_in_parenthesized_expression);
		}
	}

	private int closingParen(int o) {
		String keyword = text(o - 1);
		switch (kind[o]) {
			case K_FOR:
				return pref(preferences.insert_space_before_closing_paren_in_for);
			case K_CTRL:
				if (keyword.equals("if"))
					return pref(preferences.insert_space_before_closing_paren_in_if);
				if (keyword.equals("while"))
					return pref(preferences.insert_space_before_closing_paren_in_while);
				if (keyword.equals("switch"))
					return pref(preferences.insert_space_before_closing_paren_in_switch);
				if (keyword.equals("catch"))
					return pref(preferences.insert_space_before_closing_paren_in_catch);
				return pref(preferences.insert_space_before_closing_paren_in_with);
			case K_DECL:
				return pref(preferences.insert_space_before_closing_paren_in_method_declaration);
			case K_CALL:
				return pref(preferences.insert_space_before_closing_paren_in_method_invocation);
			default:
				return pref(preferences.insert_space_before_closing_paren_in_parenthesized_expression);
		}
	}

	private int emptyParens(int o) {
		switch (kind[o]) {
			case K_DECL:
				return pref(preferences.insert_space_between_empty_parens_in_method_declaration);
			case K_CALL:
				return pref(preferences.insert_space_between_empty_parens_in_method_invocation);
			default:
				// Empty parentheses of other kinds stay closed.
				return NONE;
		}
	}

	// ---------------------------------------------------------------- gaps

	private void newlines(StringBuffer out, int lineBreaks) {
		// Writes lineBreaks - 1 blank lines, capped by number_of_empty_lines_to_preserve, and at
		// least one separator. With 4 breaks and a cap of 1, that is 1 blank line, so two
		// separators.
		int blank = Math.min(Math.max(lineBreaks - 1, 0),
				Math.max(preferences.number_of_empty_lines_to_preserve, 0));
		for (int i = 0; i <= blank; i++)
			out.append(lineSeparator);
	}

	/**
	 * Rebuilds the whitespace and comments between token i-1 and token i (i == count: the end of
	 * the source). Sets startsLine when token i ends up first on its line.
	 */
	private String formatGap(int i, int from, int to, int directive, int level, int commentLevel) {
		String gap = source.substring(from, to);
		StringBuffer out = new StringBuffer();
		int length = gap.length();
		int pos = 0;
		int lineBreaks = 0;
		int whitespace = 0; // start of the pending whitespace
		boolean lineComment = false;
		boolean comments = false;
		boolean brokenLine = from == 0; // a line break was written since the previous token
		while (pos < length) {
			char c = gap.charAt(pos);
			if (c == '\n' || c == '\r') {
				// A CRLF pair counts as one line break.
				if (c == '\r' && pos + 1 < length && gap.charAt(pos + 1) == '\n')
					pos++;
				pos++;
				lineBreaks++;
				continue;
			}
			if (Character.isWhitespace(c)) {
				pos++;
				continue;
			}
			int end;
			if (gap.startsWith("//", pos)) {
				end = pos;
				while (end < length && gap.charAt(end) != '\n' && gap.charAt(end) != '\r')
					end++;
				lineComment = true;
			} else if (gap.startsWith("/*", pos)) {
				end = gap.indexOf("*/", pos + 2);
				end = end < 0 ? length : end + 2;
				lineComment = false;
			} else {
				end = pos;
				while (end < length && !Character.isWhitespace(gap.charAt(end))
						&& !gap.startsWith("//", end) && !gap.startsWith("/*", end))
					end++;
				lineComment = false;
			}
			String comment = gap.substring(pos, end);
			// A comment on a new line, or the very first thing in the source, is reindented at
			// commentLevel with the preserved blank lines; a comment on the same line keeps its
			// original whitespace before it.
			if (lineBreaks > 0 || from == 0 && !comments) {
				// No line break is written before the first thing in the source.
				if (out.length() > 0 || from > 0)
					newlines(out, lineBreaks);
				String indentation = createIndentationString(commentLevel);
				out.append(indentation).append(reindent(comment, from + pos, indentation));
				brokenLine = true;
			} else {
				out.append(gap.substring(whitespace, pos));
				out.append(comment);
			}
			comments = true;
			lineBreaks = 0;
			pos = whitespace = end;
		}
		startsLine = false;
		if (i == count) {
			// At the end of the source, one final separator is written when the source ended with
			// a line break or the option asks for one and there are tokens.
			if (lineBreaks > 0
					|| preferences.insert_new_line_at_end_of_file_if_missing && count > 0)
				out.append(lineSeparator);
			return out.toString();
		}
		// The first token of a source with no comments before it is only indented.
		if (from == 0 && !comments) {
			startsLine = true;
			indent(out, level);
		} else if (lineComment || comments && lineBreaks > 0
				|| directive == NEWLINE && !(brokenLine && comments)) {
			newlines(out, Math.max(lineBreaks, 1));
			indent(out, level);
			startsLine = true;
		} else if (comments) {
			// The token stays on the comment's line and starts a line only if the comment did; it
			// gets a space only when the source had whitespace after the comment.
			startsLine = brokenLine;
			if (whitespace < length)
				out.append(' ');
		} else if (directive == SPACE) {
			out.append(' ');
		}
		return out.toString();
	}

	/**
	 * Moves the following lines of a block comment with its first line.
	 */
	private String reindent(String comment, int position, String indentation) {
		if (comment.indexOf('\n') < 0 && comment.indexOf('\r') < 0)
			return comment;
		int lineStart = position;
		// Takes the text before the comment on its source line. Only when that text is whitespace
		// and differs from the new indentation are the comment's later lines shifted.
		while (lineStart > 0 && source.charAt(lineStart - 1) != '\n'
				&& source.charAt(lineStart - 1) != '\r')
			lineStart--;
		String old = source.substring(lineStart, position);
		if (old.trim().length() > 0 || old.equals(indentation))
			return comment;
		StringBuffer out = new StringBuffer();
		int i = 0;
		while (i < comment.length()) {
			char c = comment.charAt(i);
			out.append(c);
			i++;
			if (c == '\r' && i < comment.length() && comment.charAt(i) == '\n') {
				out.append('\n');
				i++;
			}
			// Each later line that begins with the old indentation gets the new one instead; lines
			// indented differently stay unchanged. With old "\t" and new four spaces, "\n\t * x"
			// becomes "\n     * x".
			if ((c == '\n' || c == '\r') && comment.startsWith(old, i)) {
				out.append(indentation);
				i += old.length();
			}
		}
		return out.toString();
	}
}
