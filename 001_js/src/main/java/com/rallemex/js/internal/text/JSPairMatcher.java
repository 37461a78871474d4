package com.rallemex.js.internal.text;

import org.eclipse.jface.text.source.DefaultCharacterPairMatcher;

/**
 * Bracket matcher for script sources. Only brackets in a partition of the same type as the
 * bracket at the caret are matched, so brackets in strings and comments do not pair with code.
 */
public class JSPairMatcher extends DefaultCharacterPairMatcher {

	private static final char[] BRACKETS = { '{', '}', '(', ')', '[', ']' };

	public JSPairMatcher(Partitioner partitioner) {
		this(partitioner, BRACKETS);
	}

	public JSPairMatcher(Partitioner partitioner, char[] pairs) {
		super(pairs, partitioner.getPartitioning());
	}
}
