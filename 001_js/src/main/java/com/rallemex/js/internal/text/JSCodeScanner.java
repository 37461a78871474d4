/*
 * Splits script code into coloured tokens by trying its rules in order: blanks, then words, then
 * operator runs. Words found in KEYWORDS or RESERVED, and "return", get their own style keys. Any
 * other word, and any character that no rule claims, gets the JS_DEFAULT token. PROPERTIES lists
 * the five style keys that the tokens are looked up by.
 */
package com.rallemex.js.internal.text;

import com.rallemex.js.text.JSStyleConstants;
import com.rallemex.ui.text.ConfigurableScanner;
import com.rallemex.ui.text.IColorManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;
import org.eclipse.jface.text.rules.WordRule;

/**
 * Colours script code: keywords, the return keyword, future reserved words, operators and the
 * rest.
 */
public class JSCodeScanner extends ConfigurableScanner {

	static final String[] KEYWORDS = { "break", "case", "catch", "continue",
			"debugger", "default", "delete", "do", "else", "false", "finally",
			"for", "function", "if", "in", "instanceof", "new", "null", "switch",
			"this", "throw", "true", "try", "typeof", "undefined", "var", "void",
			"while", "with" };

	static final String[] RESERVED = { "abstract", "boolean", "byte", "char",
			"class", "const", "double", "enum", "export", "extends", "final",
			"float", "goto", "implements", "import", "int", "interface", "let",
			"long", "native", "package", "private", "protected", "public",
			"short", "static", "super", "synchronized", "throws", "transient",
			"volatile", "yield" };

	private static final String OPERATORS = "+-*/%=<>!&|^~?:";

	private static final String[] PROPERTIES = { JSStyleConstants.JS_DEFAULT,
			JSStyleConstants.JS_KEYWORD, JSStyleConstants.JS_KEYWORD_RETURN,
			JSStyleConstants.JS_RESERVED, JSStyleConstants.JS_OPERATOR };

	public JSCodeScanner(IColorManager manager, IPreferenceStore store) {
		super(manager, store);
		initialize();
	}

	protected String[] getTokenProperties() {
		return PROPERTIES;
	}

	protected List createRules() {
		List rules = new ArrayList();
		IToken defaultToken = getToken(JSStyleConstants.JS_DEFAULT);
		// Characters that no rule matches are returned with this token.
		setDefaultReturnToken(defaultToken);

		rules.add(new WhitespaceRule(new JSWhitespaceDetector()));

		// Words missing from the lists get defaultToken, so identifiers show as plain text.
		WordRule words = new WordRule(new JSWordDetector(), defaultToken);
		IToken keyword = getToken(JSStyleConstants.JS_KEYWORD);
		for (int i = 0; i < KEYWORDS.length; i++)
			words.addWord(KEYWORDS[i], keyword);
		IToken reserved = getToken(JSStyleConstants.JS_RESERVED);
		for (int i = 0; i < RESERVED.length; i++)
			words.addWord(RESERVED[i], reserved);
		// "return" is not in KEYWORDS and gets a style key of its own.
		words.addWord("return", getToken(JSStyleConstants.JS_KEYWORD_RETURN));
		rules.add(words);

		rules.add(new OperatorRule(getToken(JSStyleConstants.JS_OPERATOR)));
		return rules;
	}

	/**
	 * A run of operator characters.
	 */
	private static class OperatorRule implements IRule {
		private final IToken fToken;

		OperatorRule(IToken token) {
			fToken = token;
		}

		public IToken evaluate(ICharacterScanner scanner) {
			int c = scanner.read();
			// A first character that is not an operator is put back, and UNDEFINED lets the next
			// rule or the default token handle it.
			if (c == ICharacterScanner.EOF || OPERATORS.indexOf(c) == -1) {
				scanner.unread();
				return Token.UNDEFINED;
			}
			// This takes the longest run, so "+=" or "===" is one token. The final unread puts
			// back the character, or EOF, that ended the run.
			do {
				c = scanner.read();
			} while (c != ICharacterScanner.EOF && OPERATORS.indexOf(c) != -1);
			scanner.unread();
			return fToken;
		}
	}
}
