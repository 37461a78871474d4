/*
 * Colours comment text under a style key given by the caller, with whole words from TASK_TAGS
 * under the TASK_TAG key. addTaskTagRule is static and is also used by JSDocScanner.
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
import org.eclipse.jface.text.rules.WordRule;

/**
 * Colours a comment in its own style, with the task tags (TODO, FIXME, XXX) in the task tag
 * style.
 */
public class JSCommentScanner extends ConfigurableScanner {

	static final String[] TASK_TAGS = { "TODO", "FIXME", "XXX" };

	private final String fDefaultKey;

	public JSCommentScanner(IColorManager manager, IPreferenceStore store, String defaultKey) {
		super(manager, store);
		fDefaultKey = defaultKey;
		initialize();
	}

	protected String[] getTokenProperties() {
		// The array is built per instance because its first key is the one passed to the
		// constructor.
		return new String[] { fDefaultKey, JSStyleConstants.TASK_TAG };
	}

	protected List createRules() {
		List rules = new ArrayList();
		IToken defaultToken = getToken(fDefaultKey);
		setDefaultReturnToken(defaultToken);
		addTaskTagRule(rules, getToken(JSStyleConstants.TASK_TAG), defaultToken);
		return rules;
	}

	static void addTaskTagRule(List rules, IToken taskToken, IToken defaultToken) {
		WordRule rule = new WordRule(new IWordDetector() {
			public boolean isWordStart(char c) {
				return Character.isJavaIdentifierStart(c);
			}

			public boolean isWordPart(char c) {
				return Character.isJavaIdentifierPart(c);
			}
		}, defaultToken);
		for (int i = 0; i < TASK_TAGS.length; i++)
			rule.addWord(TASK_TAGS[i], taskToken);
		rules.add(rule);
	}
}
