/*
 * Classifies characters for the scanner and maps a scanned word to its keyword token. Words are
 * looked up in two pairs of parallel string and token tables. The second pair, the declaration
 * keywords, is searched only when the source level has bit 0x10 set, so a word such as use is a
 * keyword in one dialect and an identifier in the other.
 */
package com.rallemex.as.internal.compiler.parser;

/**
 * Character classes and keyword tables of the scanner.
 */
public class ScannerHelper implements TerminalTokens {

	/**
	 * Parallel to JS_TOKENS: the word at index i scans as the token at index i, so both arrays
	 * must keep the same order and length, as must AS_KEYWORDS and AS_TOKENS.
	 */
	private static final String[] JS_KEYWORDS = {
		"break", "case", "catch", "const", "continue", "debugger", "default", "delete", "do", "else",
		"false", "finally", "for", "function", "if", "in", "instanceof", "new", "null", "return",
		"super", "switch", "this", "throw", "true", "try", "typeof", "var", "void", "while", "with"
	};
	private static final int[] JS_TOKENS = {
		TokenNamebreak, TokenNamecase, TokenNamecatch, TokenNameconst, TokenNamecontinue, TokenNamedebugger,
		TokenNamedefault, TokenNamedelete, TokenNamedo, TokenNameelse, TokenNamefalse, TokenNamefinally,
		TokenNamefor, TokenNamefunction, TokenNameif, TokenNamein, TokenNameinstanceof, TokenNamenew,
		TokenNamenull, TokenNamereturn, TokenNamesuper, TokenNameswitch, TokenNamethis, TokenNamethrow,
		TokenNametrue, TokenNametry, TokenNametypeof, TokenNamevar, TokenNamevoid, TokenNamewhile, TokenNamewith
	};
	// declaration keywords of the ActionScript-like profile dialect
	private static final String[] AS_KEYWORDS = {
		"class", "extends", "implements", "import", "include", "interface", "namespace", "package", "use"
	};
	private static final int[] AS_TOKENS = {
		TokenNameclass, TokenNameextends, TokenNameimplements, TokenNameimport, TokenNameinclude,
		TokenNameinterface, TokenNamenamespace, TokenNamepackage, TokenNameuse
	};

	/**
	 * Answers true for the tokens of reserved words.
	 */
	public static boolean isKeywrod(int token) {
		switch (token) {
		case TokenNamein:
		case TokenNameinstanceof:
		case TokenNametypeof:
		case TokenNamedelete:
		case TokenNamevoid:
		case TokenNamefunction:
		case TokenNamenew:
		case TokenNamesuper:
		case TokenNamethis:
		case TokenNamenull:
		case TokenNametrue:
		case TokenNamefalse:
			return true;
		}
		// Apart from the listed operator-like words, every token numbered from TokenNameif to
		// TokenNamenamespace counts as a keyword except RBRACKET and EQUAL, so the answer depends
		// on the numbering of the TerminalTokens constants.
		return token >= TokenNameif && token <= TokenNamenamespace && token != TokenNameRBRACKET
				&& token != TokenNameEQUAL;
	}

	/**
	 * JavaScript white space, line terminators included.
	 */
	public static boolean isWhitespace(char c) {
		switch (c) {
		case '\n':
		case '\r':
		case ' ':
		case '\t':
		case '\f':
		case 0x0B:
		case 0xA0:
		case 0xFEFF:
			return true;
		}
		// Other Unicode space separators count only above ASCII; U+2028 and U+2029 are not
		// SPACE_SEPARATOR, so they answer false here although isLineTerminator accepts them.
		return c > 0x7f && Character.getType(c) == Character.SPACE_SEPARATOR;
	}

	public static boolean isLineTerminator(char c) {
		return c == '\n' || c == '\r' || c == 0x2028 || c == 0x2029;
	}

	public static boolean isIdentifierStart(char c) {
		return c == '$' || c == '_' || Character.isLetter(c);
	}

	public static boolean isIdentifierPart(char c) {
		return c == '$' || c == '_' || Character.isLetterOrDigit(c);
	}

	/**
	 * The keyword token of source[start..end), or Identifier. The declaration keywords are only
	 * known with the class syntax bit (0x10) of the source level.
	 */
	public static int getKeyword(char[] source, int start, int end, int sourceLevel) {
		int length = end - start;
		// Every keyword is 2 to 10 lowercase letters long, so a word like "x" or "Foo" is an
		// Identifier without scanning the tables.
		if (length < 2 || length > 10 || source[start] < 'a' || source[start] > 'z')
			return TokenNameIdentifier;
		int token = find(JS_KEYWORDS, JS_TOKENS, source, start, length);
		// Example: "use" misses the first table; at level 5139 (0x1413, bit 0x10 set) it becomes
		// TokenNameuse, at level 6 it stays TokenNameIdentifier.
		if (token == TokenNameIdentifier && (sourceLevel & 0x10) != 0)
			token = find(AS_KEYWORDS, AS_TOKENS, source, start, length);
		return token;
	}

	private static int find(String[] words, int[] tokens, char[] source, int start, int length) {
		next: for (int i = 0; i < words.length; i++) {
			String w = words[i];
			if (w.length() != length)
				continue;
			for (int j = 0; j < length; j++) {
				if (w.charAt(j) != source[start + j])
					continue next;
			}
			return tokens[i];
		}
		return TokenNameIdentifier;
	}
}
