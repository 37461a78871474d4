package com.rallemex.js.internal.text;

import java.text.BreakIterator;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

/**
 * Breaks script text into sub-words: an identifier is split at camel-case humps and after
 * underscores, white space and runs of other characters are words of their own. Moving forward
 * over a word also skips the white space after it; moving back over white space also skips the
 * word before it.
 */
public class JSWordIterator extends BreakIterator {

	private static final int WS = 0, DELIM = 1, LOWER = 2, UPPER = 3, DIGIT = 4, UNDERSCORE = 5, OTHER = 6;

	private CharacterIterator fText = new StringCharacterIterator("");
	/** Offset of the first character of fChars within fText. */
	private int fBase;
	private char[] fChars = new char[0];
	/** The current boundary, as a text offset. */
	private int fIndex;

	public JSWordIterator() {
	}

	public void setText(CharacterIterator newText) {
		fText = newText;
		fBase = newText.getBeginIndex();
		int len = newText.getEndIndex() - fBase;
		if (newText instanceof CharSequence) {
			fChars = ((CharSequence) newText).toString().toCharArray();
		} else {
			fChars = new char[len];
			int i = 0;
			for (char c = newText.first(); c != DONE && i < len; c = newText.next())
				fChars[i++] = c;
		}
		fIndex = fBase;
	}

	public CharacterIterator getText() {
		return fText;
	}

	public int first() {
		fIndex = fBase;
		return fIndex;
	}

	public int last() {
		fIndex = fBase + fChars.length;
		return fIndex;
	}

	public int current() {
		return fIndex;
	}

	public int next() {
		int r = nextBoundary(fIndex - fBase);
		if (r != DONE)
			fIndex = r + fBase;
		return r == DONE ? DONE : fIndex;
	}

	public int previous() {
		int r = previousBoundary(fIndex - fBase);
		if (r != DONE)
			fIndex = r + fBase;
		return r == DONE ? DONE : fIndex;
	}

	public int next(int n) {
		int r = current();
		while (n > 0 && r != DONE) {
			r = next();
			n--;
		}
		while (n < 0 && r != DONE) {
			r = previous();
			n++;
		}
		return r;
	}

	public boolean isBoundary(int offset) {
		int i = offset - fBase;
		return i == 0 || i == fChars.length || (i > 0 && i < fChars.length && isBreak(i));
	}

	public int following(int offset) {
		int pos = offset - fBase;
		int first = nextBoundary(pos);
		// a word is taken together with the white space after it
		if (first != DONE && !isWhitespace(pos, first) && !isDelimiter(pos, first)) {
			int second = nextBoundary(first);
			if (second != DONE && isWhitespace(first, second))
				first = second;
		}
		return toOffset(first);
	}

	public int preceding(int offset) {
		int pos = offset - fBase;
		int first = previousBoundary(pos);
		// white space is taken together with the word before it
		if (first != DONE && isWhitespace(first, pos)) {
			int second = previousBoundary(first);
			if (second != DONE && !isDelimiter(second, first))
				first = second;
		}
		return toOffset(first);
	}

	private int toOffset(int pos) {
		if (pos == DONE)
			return DONE;
		fIndex = pos + fBase;
		return fIndex;
	}

	private int nextBoundary(int pos) {
		if (pos >= fChars.length)
			return DONE;
		int i = Math.max(pos, 0) + 1;
		while (i < fChars.length && !isBreak(i))
			i++;
		return i;
	}

	private int previousBoundary(int pos) {
		if (pos <= 0)
			return DONE;
		int i = Math.min(pos, fChars.length) - 1;
		while (i > 0 && !isBreak(i))
			i--;
		return i;
	}

	/** Whether a word boundary lies between the characters at i - 1 and i. */
	private boolean isBreak(int i) {
		char p = fChars[i - 1];
		char c = fChars[i];
		int pt = type(p), ct = type(c);
		if (pt == DELIM || ct == DELIM)
			return !(p == '\r' && c == '\n');
		if (isIdentifier(pt) && isIdentifier(ct)) {
			if (pt == UNDERSCORE)
				return ct != UNDERSCORE;
			if (ct == UPPER && (pt == LOWER || pt == DIGIT))
				return true;
			// "HTMLParser" breaks before the 'P'
			if (ct == UPPER && pt == UPPER && i + 1 < fChars.length
					&& type(fChars[i + 1]) == LOWER)
				return true;
			return false;
		}
		return pt != ct && !(isIdentifier(pt) && isIdentifier(ct));
	}

	private boolean isWhitespace(int start, int end) {
		for (int i = start; i < end; i++) {
			if (type(fChars[i]) != WS)
				return false;
		}
		return end > start;
	}

	private boolean isDelimiter(int start, int end) {
		for (int i = start; i < end; i++) {
			if (type(fChars[i]) != DELIM)
				return false;
		}
		return end > start;
	}

	private static boolean isIdentifier(int type) {
		return type == LOWER || type == UPPER || type == DIGIT || type == UNDERSCORE;
	}

	private static int type(char c) {
		if (c == '\n' || c == '\r')
			return DELIM;
		if (Character.isWhitespace(c))
			return WS;
		if (c == '_' || c == '$')
			return UNDERSCORE;
		if (Character.isUpperCase(c))
			return UPPER;
		if (Character.isDigit(c))
			return DIGIT;
		if (Character.isJavaIdentifierPart(c))
			return LOWER;
		return OTHER;
	}
}
