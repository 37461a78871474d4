/*
 * Colours doc comment text with rules tried in order: inline "{@...}" tags on one line, HTML tags,
 * "@" words and task tags, with JAVADOC_DEFAULT for the rest. The inline rule comes first, so the
 * "@link" inside "{@link x}" is not coloured as a block tag.
 */
package com.rallemex.js.internal.text;

import com.rallemex.js.text.JSStyleConstants;
import com.rallemex.ui.text.ConfigurableScanner;
import com.rallemex.ui.text.IColorManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.WordRule;

/**
 * Colours doc comments: block tags such as &#64;param, inline links, HTML tags, task tags and the
 * text.
 */
public class JSDocScanner extends ConfigurableScanner {

	private static final String[] PROPERTIES = {
			JSStyleConstants.JAVADOC_DEFAULT, JSStyleConstants.JAVADOC_KEYWORD,
			JSStyleConstants.JAVADOC_TAG, JSStyleConstants.JAVADOC_LINK,
			JSStyleConstants.TASK_TAG };

	public JSDocScanner(IColorManager manager, IPreferenceStore store) {
		super(manager, store);
		initialize();
	}

	protected String[] getTokenProperties() {
		return PROPERTIES;
	}

	protected List createRules() {
		List rules = new ArrayList();
		IToken defaultToken = getToken(JSStyleConstants.JAVADOC_DEFAULT);
		setDefaultReturnToken(defaultToken);

		rules.add(new SingleLineRule("{@", "}", getToken(JSStyleConstants.JAVADOC_LINK)));
		rules.add(new HTMLTagRule(getToken(JSStyleConstants.JAVADOC_TAG)));
		// No words are added, so this rule gives the keyword token to every '@' followed by
		// letters, and to a lone '@' too.
		rules.add(new WordRule(new IWordDetector() {
			public boolean isWordStart(char c) {
				return c == '@';
			}

			public boolean isWordPart(char c) {
				return Character.isLetter(c);
			}
		}, getToken(JSStyleConstants.JAVADOC_KEYWORD)));
		JSCommentScanner.addTaskTagRule(rules, getToken(JSStyleConstants.TASK_TAG), defaultToken);
		return rules;
	}

	/**
	 * An HTML tag on one line: "&lt;" followed by a letter or '/', up to "&gt;".
	 */
	private static class HTMLTagRule extends SingleLineRule {
		HTMLTagRule(IToken token) {
			super("<", ">", token);
		}

		protected boolean sequenceDetected(org.eclipse.jface.text.rules.ICharacterScanner scanner,
				char[] sequence, boolean eofAllowed) {
			boolean found = super.sequenceDetected(scanner, sequence, eofAllowed);
			// The next character is peeked and put back only after the opening '<': "<b>" and
			// "</b>" match, while "a < b" does not. EOF is not a letter either.
			if (found && sequence == fStartSequence) {
				int c = scanner.read();
				scanner.unread();
				return Character.isLetter((char) c) || c == '/';
			}
			return found;
		}
	}
}
