package com.rallemex.js.internal.text;

import com.rallemex.as.internal.compiler.parser.Scanner;
import com.rallemex.js.text.JSPartitions;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.rules.IPartitionTokenScanner;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * Splits JavaScript source into comment, JSDoc, string, regexp and server-side partitions. Code
 * between them is returned as undefined tokens. A '/' starts a regexp only where an operand is
 * expected, which is decided from the last code character or keyword before it.
 */
public class JSPartitionScanner implements IPartitionTokenScanner {

	private static final String[] REGEXP_KEYWORDS = { "return", "typeof",
			"instanceof", "in", "of", "new", "delete", "void", "throw", "case",
			"do", "else" };

	// The types are the JSPartitions constants themselves: RemoveBlockCommentAction compares
	// them by identity.
	private final IToken fSingleLineComment = new Token(JSPartitions.JS_SINGLE_LINE_COMMENT);
	private final IToken fMultiLineComment = new Token(JSPartitions.JS_MULTI_LINE_COMMENT);
	private final IToken fJSDoc = new Token(JSPartitions.JS_DOC);
	private final IToken fString = new Token(JSPartitions.JS_STRING);
	private final IToken fRegExp = new Token(JSPartitions.JS_REGEXP);
	private final IToken fServerSide = new Token(JSPartitions.JS_SERVER_SIDE);

	private IDocument fDocument;
	private int fOffset;
	private int fEnd;
	private int fTokenOffset;
	private int fTokenLength;

	/** Whether a '/' at the current position would start a regexp. */
	private boolean fOperandExpected;

	public JSPartitionScanner() {
	}

	public void setRange(IDocument document, int offset, int length) {
		fDocument = document;
		fOffset = offset;
		fEnd = offset + length;
		fTokenOffset = offset;
		fTokenLength = 0;
		fOperandExpected = operandExpectedBefore(offset);
	}

	public void setPartialRange(IDocument document, int offset, int length,
			String contentType, int partitionOffset) {
		// Scanning resumes at the start of the partition the range begins in.
		if (contentType != null && partitionOffset >= 0 && partitionOffset < offset) {
			length += offset - partitionOffset;
			offset = partitionOffset;
		}
		setRange(document, offset, length);
	}

	public int getTokenOffset() {
		return fTokenOffset;
	}

	public int getTokenLength() {
		return fTokenLength;
	}

	public IToken nextToken() {
		fTokenOffset = fOffset;
		fTokenLength = 0;
		if (fOffset >= fEnd)
			return Token.EOF;

		IToken token = scanPartition(fOffset);
		if (token != null) {
			fTokenLength = fOffset - fTokenOffset;
			if (token == fRegExp || token == fString || token == fServerSide)
				fOperandExpected = false;
			return token;
		}

		// code up to the next partition start
		while (fOffset < fEnd) {
			int start = fOffset;
			char c = charAt(fOffset);
			if (c == '/' || c == '"' || c == '\'') {
				int save = fOffset;
				IToken t = scanPartition(fOffset);
				fOffset = save;
				if (t != null)
					break;
				fOffset++;
				fOperandExpected = true;
			} else if (Character.isJavaIdentifierStart(c)) {
				while (fOffset < fEnd && Character.isJavaIdentifierPart(charAt(fOffset)))
					fOffset++;
				fOperandExpected = isRegExpKeyword(start, fOffset);
			} else if (Character.isDigit(c)) {
				while (fOffset < fEnd && (Character.isLetterOrDigit(charAt(fOffset)) || charAt(fOffset) == '.'))
					fOffset++;
				fOperandExpected = false;
			} else if (Character.isWhitespace(c)) {
				fOffset++;
			} else {
				fOffset++;
				fOperandExpected = c != ')' && c != ']' && c != '}';
			}
		}
		fTokenLength = fOffset - fTokenOffset;
		return Token.UNDEFINED;
	}

	/**
	 * Scans a partition starting at offset and advances fOffset past it. Returns null, leaving
	 * fOffset alone, when no partition starts there.
	 */
	private IToken scanPartition(int offset) {
		char c = charAt(offset);
		if (c == '"' || c == '\'') {
			fOffset = scanString(offset + 1, c);
			return fString;
		}
		if (c != '/')
			return null;
		char n = charAt(offset + 1);
		if (n == '*') {
			if (Scanner.SST_START != 0 && isMarker(offset, Scanner.SST_START)) {
				fOffset = scanToMarker(offset + 5, Scanner.SST_END);
				return fServerSide;
			}
			if (Scanner.SSI_START != 0 && isMarker(offset, Scanner.SSI_START)) {
				fOffset = scanToMarker(offset + 5, Scanner.SSI_END);
				return fServerSide;
			}
			// "/**/" is an empty plain comment, not JSDoc
			boolean doc = charAt(offset + 2) == '*' && charAt(offset + 3) != '/';
			int end = indexOf("*/", offset + 2);
			fOffset = end == -1 ? fEnd : end + 2;
			return doc ? fJSDoc : fMultiLineComment;
		}
		if (n == '/') {
			int i = offset + 2;
			while (i < fEnd && !isLineEnd(charAt(i)))
				i++;
			// the line break belongs to the comment, so the end of its line is no code
			if (i < fEnd && charAt(i) == '\r')
				i++;
			if (i < fEnd && charAt(i) == '\n')
				i++;
			fOffset = i;
			return fSingleLineComment;
		}
		if (fOperandExpected) {
			int end = scanRegExp(offset + 1);
			if (end != -1) {
				fOffset = end;
				return fRegExp;
			}
		}
		return null;
	}

	private int scanString(int i, char quote) {
		while (i < fEnd) {
			char c = charAt(i);
			if (c == '\\') {
				// an escaped line break continues the string
				i += charAt(i + 1) == '\r' && charAt(i + 2) == '\n' ? 3 : 2;
				continue;
			}
			if (c == quote)
				return i + 1;
			if (isLineEnd(c))
				return i;
			i++;
		}
		return fEnd;
	}

	/**
	 * Returns the end of the regexp literal whose body starts at i, flags included, or -1 when
	 * the line ends first.
	 */
	private int scanRegExp(int i) {
		boolean inClass = false;
		if (i >= fEnd || charAt(i) == '*')
			return -1;
		while (i < fEnd) {
			char c = charAt(i);
			if (isLineEnd(c))
				return -1;
			if (c == '\\') {
				i += 2;
				continue;
			}
			if (c == '[')
				inClass = true;
			else if (c == ']')
				inClass = false;
			else if (c == '/' && !inClass) {
				i++;
				while (i < fEnd && Character.isLetter(charAt(i)))
					i++;
				return i;
			}
			i++;
		}
		return -1;
	}

	/** Whether "/*" + marker + "*&#47;" starts at offset. */
	private boolean isMarker(int offset, char marker) {
		return charAt(offset + 2) == marker && charAt(offset + 3) == '*'
				&& charAt(offset + 4) == '/';
	}

	private int scanToMarker(int i, char marker) {
		while (i < fEnd) {
			if (charAt(i) == '/' && charAt(i + 1) == '*' && isMarker(i, marker))
				return i + 5;
			i++;
		}
		return fEnd;
	}

	private int indexOf(String s, int from) {
		for (int i = from; i + s.length() <= fEnd; i++) {
			if (charAt(i) == s.charAt(0) && charAt(i + 1) == s.charAt(1))
				return i;
		}
		return -1;
	}

	private boolean isRegExpKeyword(int start, int end) {
		int len = end - start;
		for (int k = 0; k < REGEXP_KEYWORDS.length; k++) {
			String kw = REGEXP_KEYWORDS[k];
			if (kw.length() != len)
				continue;
			int j = 0;
			while (j < len && charAt(start + j) == kw.charAt(j))
				j++;
			if (j == len)
				return true;
		}
		return false;
	}

	/**
	 * Looks back from offset over white space to decide whether an operand is expected there.
	 */
	private boolean operandExpectedBefore(int offset) {
		int i = offset - 1;
		while (i >= 0 && Character.isWhitespace(charAt(i)))
			i--;
		if (i < 0)
			return true;
		char c = charAt(i);
		if (Character.isJavaIdentifierPart(c)) {
			int end = i + 1;
			while (i >= 0 && Character.isJavaIdentifierPart(charAt(i)))
				i--;
			return isRegExpKeyword(i + 1, end);
		}
		return c != ')' && c != ']' && c != '}' && c != '"' && c != '\'';
	}

	private static boolean isLineEnd(char c) {
		return c == '\n' || c == '\r';
	}

	private char charAt(int offset) {
		try {
			if (offset >= 0 && offset < fDocument.getLength())
				return fDocument.getChar(offset);
		} catch (BadLocationException e) {
		}
		return 0;
	}
}
