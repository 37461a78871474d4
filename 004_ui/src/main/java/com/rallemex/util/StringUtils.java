/*
 * String and char-array helpers that take null as a value rather than an error: null-safe equality
 * and prefix tests with an optional case-insensitive comparison, splitting into trimmed parts, and
 * a lenient boolean parse.
 */
package com.rallemex.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers. Where a boolean <code>caseSensitive</code> is taken, false compares ignoring
 * case.
 */
public final class StringUtils {

	public static final char[] EMPTY_CHARS = new char[0];

	public static final String EMPTY_STRING = "";

	public static final String[] EMPTY_STRINGS = new String[0];

	private StringUtils() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static String makeNullIfEmpty(String s) {
		return isEmpty(s) ? null : s;
	}

	/**
	 * Null-safe equality: two nulls are equal.
	 */
	public static boolean equals(String s1, String s2) {
		return s1 == null ? s2 == null : s1.equals(s2);
	}

	public static boolean equals(String s, char[] chars, boolean caseSensitive) {
		if (s == null || chars == null) {
			// Gives true only when both are null; one null and one non-null gives false.
			return s == null && chars == null;
		}
		int len = s.length();
		if (len != chars.length) {
			return false;
		}
		// The lengths are equal here, so comparing the first len chars covers both values fully.
		return regionMatches(s, chars, len, caseSensitive);
	}

	public static boolean startsWith(String s, char[] prefix, boolean caseSensitive) {
		if (s == null || prefix == null) {
			return false;
		}
		if (s.length() < prefix.length) {
			return false;
		}
		return regionMatches(s, prefix, prefix.length, caseSensitive);
	}

	public static boolean startsWith(String s, String prefix, boolean caseSensitive) {
		if (s == null || prefix == null) {
			return false;
		}
		// String.regionMatches returns false when prefix is longer than s, so no separate length
		// check is needed.
		return s.regionMatches(!caseSensitive, 0, prefix, 0, prefix.length());
	}

	/**
	 * Both inputs must hold at least len chars. Without caseSensitive, a pair matches if either
	 * its lower-case or its upper-case forms agree, so 'a' and 'A' pass.
	 */
	private static boolean regionMatches(String s, char[] chars, int len, boolean caseSensitive) {
		for (int i = 0; i < len; i++) {
			char c1 = s.charAt(i);
			char c2 = chars[i];
			if (c1 != c2) {
				if (caseSensitive) {
					return false;
				}
				if (Character.toLowerCase(c1) != Character.toLowerCase(c2)
						&& Character.toUpperCase(c1) != Character.toUpperCase(c2)) {
					return false;
				}
			}
		}
		return true;
	}

	public static String[] split(String s, char delimiter) {
		return split(s, new char[] { delimiter }, false);
	}

	public static String[] split(String s, char delimiter, boolean skipEmpty) {
		return split(s, new char[] { delimiter }, skipEmpty);
	}

	/**
	 * Splits at any of the delimiters and trims each part. Empty parts are kept unless skipEmpty,
	 * so "a;;b" gives {"a", "", "b"}. A null or empty string gives no parts.
	 */
	public static String[] split(String s, char[] delimiters, boolean skipEmpty) {
		if (s == null || s.length() == 0) {
			return EMPTY_STRINGS;
		}
		List parts = new ArrayList();
		int start = 0;
		int len = s.length();
		for (int i = 0; i < len; i++) {
			char ch = s.charAt(i);
			for (int j = 0; j < delimiters.length; j++) {
				if (ch == delimiters[j]) {
					// Each delimiter closes a part, so "a;" yields "a" here and then an empty last
					// part after the loop.
					add(parts, s.substring(start, i).trim(), skipEmpty);
					start = i + 1;
					break;
				}
			}
		}
		// The text after the last delimiter, or the whole string when none was found, becomes the
		// last part, subject to skipEmpty.
		add(parts, s.substring(start, len).trim(), skipEmpty);
		return (String[]) parts.toArray(new String[parts.size()]);
	}

	private static void add(List parts, String part, boolean skipEmpty) {
		if (!skipEmpty || part.length() > 0) {
			parts.add(part);
		}
	}

	/**
	 * "true" (any case) gives true, any other text false; null gives the default.
	 */
	public static boolean toBoolean(String s, boolean defaultValue) {
		if (s == null) {
			return defaultValue;
		}
		// Boolean.valueOf is true only for "true" in any case, so " TRUE " gives true after
		// trimming and "yes" gives false.
		return Boolean.valueOf(s.trim()).booleanValue();
	}
}
