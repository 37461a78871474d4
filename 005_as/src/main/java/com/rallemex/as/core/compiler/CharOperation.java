package com.rallemex.as.core.compiler;

/**
 * Static helpers on char arrays. Null arrays are handled where noted.
 */
public final class CharOperation {

	public static final char[] NO_CHAR = new char[0];

	public static final char[][] NO_CHAR_CHAR = new char[0][];

	public static final String[] NO_STRINGS = new String[0];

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
		for (int i = first.length; --i >= 0;)
			if (Character.toLowerCase(first[i]) != Character.toLowerCase(second[i]))
				return false;
		return true;
	}

	public static final boolean prefixEquals(char[] prefix, char[] name) {
		int max = prefix.length;
		if (name.length < max)
			return false;
		for (int i = max; --i >= 0;)
			if (prefix[i] != name[i])
				return false;
		return true;
	}

	public static final int indexOf(char toBeFound, char[] array) {
		return indexOf(toBeFound, array, 0);
	}

	public static final int indexOf(char toBeFound, char[] array, int start) {
		for (int i = start; i < array.length; i++)
			if (toBeFound == array[i])
				return i;
		return -1;
	}

	/**
	 * Index of toBeFound in array[start..end), or -1.
	 */
	public static final int indexOf(char[] toBeFound, char[] array, boolean isCaseSensitive, int start, int end) {
		int toBeFoundLength = toBeFound.length;
		if (toBeFoundLength > end || start < 0)
			return -1;
		if (toBeFoundLength == 0)
			return 0;
		arrayLoop: for (int i = start, max = end - toBeFoundLength + 1; i < max; i++) {
			for (int j = 0; j < toBeFoundLength; j++) {
				char a = array[i + j], b = toBeFound[j];
				if (a != b && (isCaseSensitive || Character.toLowerCase(a) != Character.toLowerCase(b)))
					continue arrayLoop;
			}
			return i;
		}
		return -1;
	}

	/**
	 * array[start..end), or null when the bounds are out of order. end -1 means the array end.
	 */
	public static final char[] subarray(char[] array, int start, int end) {
		if (end == -1)
			end = array.length;
		if (start > end)
			return null;
		if (start < 0)
			return null;
		if (end > array.length)
			return null;
		char[] result = new char[end - start];
		System.arraycopy(array, start, result, 0, end - start);
		return result;
	}

	public static final char[] concat(char[] first, char[] second) {
		if (first == null)
			return second;
		if (second == null)
			return first;
		char[] result = new char[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * Splits on every divider: "qx.ui.Foo" gives {qx, ui, Foo}. Empty segments are kept.
	 */
	public static final char[][] splitOn(char divider, char[] array) {
		int length = array == null ? 0 : array.length;
		if (length == 0)
			return NO_CHAR_CHAR;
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
		split[currentWord] = new char[length - last];
		System.arraycopy(array, last, split[currentWord], 0, length - last);
		return split;
	}

	public static final char[] toLowerCase(char[] chars) {
		if (chars == null)
			return null;
		char[] result = new char[chars.length];
		for (int i = 0; i < chars.length; i++)
			result[i] = Character.toLowerCase(chars[i]);
		return result;
	}

	/**
	 * The array without leading and trailing white space (chars up to ' ').
	 */
	public static final char[] trim(char[] chars) {
		if (chars == null)
			return null;
		int start = 0, length = chars.length, end = length - 1;
		while (start < length && chars[start] <= ' ')
			start++;
		while (end > start && chars[end] <= ' ')
			end--;
		if (start != 0 || end != length - 1)
			return subarray(chars, start, end + 1);
		return chars;
	}

	public static final String toString(char[][] array) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			if (i > 0)
				buffer.append('.');
			buffer.append(array[i]);
		}
		return buffer.toString();
	}
}
