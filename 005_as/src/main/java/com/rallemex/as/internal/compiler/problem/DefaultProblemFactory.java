/*
 * Builds problems whose text comes from a resource bundle loaded once in the constructor; a
 * missing bundle or key falls back to a "Problem <id>" text instead of failing.
 */
package com.rallemex.as.internal.compiler.problem;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.rallemex.as.core.compiler.IProblem;
import com.rallemex.as.internal.compiler.IProblemFactory;

/**
 * Makes DefaultProblems with messages from messages.properties, keyed by the problem id without
 * its category bits. {0}, {1} ... are replaced by the arguments.
 */
public class DefaultProblemFactory implements IProblemFactory {

	private static final String BUNDLE_NAME = "com.rallemex.as.internal.compiler.problem.messages"; //$NON-NLS-1$

	private ResourceBundle bundle;

	public DefaultProblemFactory() {
		this(Locale.getDefault());
	}

	public DefaultProblemFactory(Locale loc) {
		try {
			bundle = ResourceBundle.getBundle(BUNDLE_NAME, loc, DefaultProblemFactory.class.getClassLoader());
		} catch (MissingResourceException e) {
			bundle = null;
		}
	}

	public IProblem createProblem(char[] originatingFileName, int problemId, String[] problemArguments, int severity,
			int startPosition, int endPosition, int lineNumber) {
		return new DefaultProblem(getLocalizedMessage(problemId, problemArguments), problemId, severity,
				startPosition, endPosition, lineNumber);
	}

	public String getLocalizedMessage(int id, String[] problemArguments) {
		String message = null;
		if (bundle != null) {
			try {
				// Keys are the id's low 24 bits in decimal, so ids that differ only in the top
				// byte share a message.
				message = bundle.getString(Integer.toString(id & 0xFFFFFF));
			} catch (MissingResourceException e) {
				message = null;
			}
		}
		if (message == null)
			return "Problem " + (id & 0xFFFFFF); //$NON-NLS-1$
		// Without arguments, any placeholders stay in the text unreplaced.
		if (problemArguments == null)
			return message;
		StringBuffer output = new StringBuffer(message.length() + 20);
		int length = message.length();
		for (int i = 0; i < length; i++) {
			char c = message.charAt(i);
			int end;
			// A placeholder needs at least one character between the braces: "{}" and "{x}" are
			// copied as text, and an index past the arguments becomes empty. Example: "{0}
			// expected" with {";"} gives "; expected".
			if (c == '{' && (end = message.indexOf('}', i)) > i + 1) {
				try {
					int index = Integer.parseInt(message.substring(i + 1, end));
					output.append(index < problemArguments.length ? problemArguments[index] : ""); //$NON-NLS-1$
					// Jumps to the closing brace; the loop's i++ then moves on to the character
					// after it.
					i = end;
					continue;
				} catch (NumberFormatException e) {
					// not an argument, kept as text
				}
			}
			output.append(c);
		}
		return output.toString();
	}
}
