/*
 * Static equality and splitting helpers on char arrays. Identical references, including two nulls,
 * always count as equal.
 */
package com.rallemex.as.core.compiler;

/**
 * Static helpers on char arrays. Null arrays are handled where noted.
 */
public final class CharOperation {

	public static final char[] NO_CHAR = new char[0];

	public static final char[][] NO_CHAR_CHAR = new char[0][];

	private CharOperation() {
	}

	/**
	 * Two null arrays are equal; a null and a non-null array are not.
	 */
	public static final boolean equals(char[] first, char[] second) {
		if (first == second)
			return true;
		if (first == null || second == null)
			return false;
		if (first.length != second.length)
			return false;
		for (int i = first.length; --i >= 0;)
			if (first[i] != second[i])
				return false;
		return true;
	}

	/**
	 * Compares first with second[secondStart..secondEnd), secondEnd exclusive.
	 */
	public static final boolean equals(char[] first, char[] second, int secondStart, int secondEnd) {
		if (first == second)
			return true;
		if (first == null || second == null)
			return false;
		// The range must lie within second. Its length, secondEnd - secondStart, has to equal
		// first.length before any char is read.
		if (first.length != secondEnd - secondStart)
			return false;
		for (int i = first.length; --i >= 0;)
			if (first[i] != second[i + secondStart])
				return false;
		return true;
	}

	public static final boolean equals(char[] first, char[] second, boolean isCaseSensitive) {
		if (isCaseSensitive)
			return equals(first, second);
		if (first == second)
			return true;
		if (first == null || second == null)
			return false;
		if (first.length != second.length)
			return false;
		// Case is folded with toLowerCase only, so 'A' and 'a' match.
		for (int i = first.length; --i >= 0;)
			if (Character.toLowerCase(first[i]) != Character.toLowerCase(second[i]))
				return false;
		return true;
	}

	/**
	 * Splits on every divider: "qx.ui.Foo" gives {qx, ui, Foo}. Empty segments are kept.
	 */
	public static final char[][] splitOn(char divider, char[] array) {
		// A null or empty array gives no segments, not one empty segment.
		int length = array == null ? 0 : array.length;
		if (length == 0)
			return NO_CHAR_CHAR;
		// There is one more segment than there are dividers: "a..b" has two dividers and gives {a,
		// "", b}.
		int wordCount = 1;
		for (int i = 0; i < length; i++)
			if (array[i] == divider)
				wordCount++;
		char[][] split = new char[wordCount][];
		int last = 0, currentWord = 0;
		for (int i = 0; i < length; i++) {
			if (array[i] == divider) {
				split[currentWord] = new char[i - last];
				System.arraycopy(array, last, split[currentWord++], 0, i - last);
				last = i + 1;
			}
		}
		// The last segment runs from after the final divider to the end, and it is empty when the
		// array ends with the divider.
		split[currentWord] = new char[length - last];
		System.arraycopy(array, last, split[currentWord], 0, length - last);
		return split;
	}
}
