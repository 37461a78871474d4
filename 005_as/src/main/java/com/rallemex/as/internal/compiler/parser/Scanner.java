/*
 * Turns a char array of script source into token kinds, one for each getNextToken call, and keeps
 * startPosition and currentPosition so callers can read each token's text. scanToken skips blanks
 * and line terminators, hands comments to the comment scanners and everything else to
 * scanOperatorOrLiteral, which picks the longest matching operator, a literal, an identifier or a
 * keyword. Side tables fill up during scanning: line ends when recordLineSeparator is set, comment
 * ranges with their first tag, and task tags found in comments when taskTags is set. setSource
 * must come before scanning because it resets all of this state. The last two token kinds are kept
 * to decide whether a slash starts a regular expression.
 */
package com.rallemex.as.internal.compiler.parser;

import com.rallemex.as.core.compiler.CharOperation;
import com.rallemex.as.core.compiler.InvalidInputException;

/**
 * JavaScript scanner. Comments are skipped and recorded in the comment tables (stops negated
 * for every comment that is not a doc comment), line ends are recorded on request and task tags
 * are collected from comments.
 */
public class Scanner implements TerminalTokens {

	/** token kind of a server side include segment: Identifier (as literal) or 2000 (skipped) */
	public static int TK_SSI = 2000;
	/** markers of the server side template and include segments, 0 when off */
	public static char SST_START = 0;
	/**
	 * When SST_END or SSI_END stays 0, scanBlockComment closes the segment with the same marker
	 * that opened it.
	 */
	public static char SST_END = 0;
	public static char SSI_START = 0;
	public static char SSI_END = 0;

	/**
	 * Used here only as an argument to ScannerHelper.getKeyword when an identifier is classified.
	 */
	public int sourceLevel;
	public char[] source;
	public int startPosition;
	/**
	 * Exclusive end of the current token and the place where the next scan starts.
	 */
	public int currentPosition;
	/**
	 * Set to source.length by setSource, and every loop stops here.
	 */
	public int eofPosition;
	/** &gt; 0 when a line terminator precedes the current token */
	public int crPos;

	public boolean tokenizeComments;
	public boolean tokenizeWhiteSpace;
	public boolean recordLineSeparator;
	/**
	 * Line terminator positions in ascending order, with linePtr as the index of the last filled
	 * slot (-1 when empty). The array doubles when it is full.
	 */
	public int[] lineEnds = new int[250];
	public int linePtr = -1;

	/**
	 * Index of the last recorded comment, where -1 means none. The three arrays below are parallel
	 * and grow together in recordComment.
	 */
	public int commentPtr = -1;
	public int[] commentStarts = new int[30];
	/**
	 * Exclusive comment end, negated unless it is a doc comment; a line comment from 10 to 20 is
	 * stored as -20.
	 */
	public int[] commentStops = new int[30];
	/**
	 * Position of the first line-leading '@' in a block comment, or 0 when there is none or for
	 * other comments.
	 */
	public int[] commentTagStarts = new int[30];

	/**
	 * taskTags and taskPriorities are matched by index, and a null taskTags turns task scanning
	 * off.
	 */
	public char[][] taskTags;
	public char[][] taskPriorities;
	public boolean isTaskCaseSensitive = true;
	/**
	 * The found task arrays are parallel; only the first foundTaskCount entries are valid after a
	 * scan.
	 */
	public int foundTaskCount;
	public char[][] foundTaskTags;
	public char[][] foundTaskMessages;
	public char[][] foundTaskPriorities;
	public int[][] foundTaskPositions;

	/** true when the last string literal ended at a line break or at the end, not at its quote */
	public boolean unterminatedString;

	/** kind of the last token answered, decides between a regexp and a division */
	protected int lastToken = TokenNameSEMICOLON;
	/**
	 * Kept so unreadToken can put lastToken back to its earlier value.
	 */
	protected int beforeLastToken = TokenNameSEMICOLON;

	public Scanner(int sourceLevel) {
		// No comment or white space tokens, no task tags, and case sensitive task matching.
		this(false, false, false, sourceLevel, null, null, true);
	}

	/**
	 * recordLineSeparator is not a parameter, so it stays false until a caller sets the field.
	 */
	public Scanner(boolean tokenizeComments, boolean tokenizeWhiteSpace, boolean checkNonExternalizedStringLiterals,
			int sourceLevel, char[][] taskTags, char[][] taskPriorities, boolean isTaskCaseSensitive) {
		this.tokenizeComments = tokenizeComments;
		this.tokenizeWhiteSpace = tokenizeWhiteSpace;
		this.sourceLevel = sourceLevel;
		this.taskTags = taskTags;
		this.taskPriorities = taskPriorities;
		this.isTaskCaseSensitive = isTaskCaseSensitive;
	}

	public void setSource(char[] sourceString) {
		// A null source becomes an empty array, so the first scan answers EOF.
		source = sourceString == null ? CharOperation.NO_CHAR : sourceString;
		startPosition = 0;
		currentPosition = 0;
		eofPosition = source.length;
		crPos = 0;
		linePtr = -1;
		commentPtr = -1;
		// The found task arrays are kept and overwritten from index 0.
		foundTaskCount = 0;
		// With a semicolon as the previous token, a slash at the very start is scanned as a
		// regular expression.
		lastToken = beforeLastToken = TokenNameSEMICOLON;
	}

	public char[] getCurrentIdentifierSource() {
		// A new array from startPosition up to, but not including, currentPosition.
		return copy(startPosition, currentPosition);
	}

	public int getCurrentTokenStartPosition() {
		return startPosition;
	}

	public int getCurrentTokenEndPosition() {
		// Inclusive end; a token filling positions 4 to 6 has currentPosition 7, so this answers
		// 6.
		return currentPosition - 1;
	}

	public int[] getLineEnds() {
		// Answers a trimmed copy, so the spare capacity of lineEnds is not exposed.
		if (linePtr == -1)
			return new int[0];
		int[] copy = new int[linePtr + 1];
		System.arraycopy(lineEnds, 0, copy, 0, linePtr + 1);
		return copy;
	}

	/**
	 * Moves back to the start of the current token, so the next read answers it again.
	 */
	public void unreadToken() {
		// startPosition lies after any skipped blanks and comments, so those are not scanned
		// again; a second call in a row changes nothing.
		currentPosition = startPosition;
		lastToken = beforeLastToken;
	}

	public int getNextToken() throws InvalidInputException {
		int token = scanToken();
		// The update comes after scanToken, so regExpAllowed sees the previous token while the new
		// one is scanned.
		beforeLastToken = lastToken;
		lastToken = token;
		return token;
	}

	private int scanToken() throws InvalidInputException {
		// Cleared on each scan, so it is non-zero only when a line terminator was skipped before
		// this token.
		crPos = 0;
		char[] src = source;
		int eof = eofPosition;
		for (;;) {
			int pos = currentPosition;
			// white space and line terminators
			while (pos < eof) {
				char c = src[pos];
				if (ScannerHelper.isLineTerminator(c)) {
					crPos = pos + 1;
					// For "\r\n" only the '\n' is recorded, so the pair counts as one line end.
					if (recordLineSeparator && !(c == '\r' && pos + 1 < eof && src[pos + 1] == '\n'))
						pushLineSeparator(pos);
				} else if (!ScannerHelper.isWhitespace(c)) {
					break;
				}
				pos++;
			}
			startPosition = currentPosition = pos;
			if (pos >= eof) {
				startPosition = currentPosition = eof;
				return TokenNameEOF;
			}
			char c = src[pos];
			// n is 0 past the end, so the lookahead tests need no bounds check.
			char n = pos + 1 < eof ? src[pos + 1] : 0;
			if (c == '/' && n == '*') {
				int kind = scanBlockComment(pos);
				// A server side template segment is answered as an identifier even when comments
				// are not tokenized.
				if (kind == TokenNameIdentifier)
					return TokenNameIdentifier;
				// Kind 2000 marks a skipped include segment and is never answered.
				if (tokenizeComments && kind != 2000)
					return kind;
				// The comment is skipped, and the loop scans again from currentPosition.
				continue;
			}
			if (c == '/' && n == '/') {
				int end = pos + 2;
				// Stops before the terminator, so the next pass records it as a line end and sets
				// crPos.
				while (end < eof && !ScannerHelper.isLineTerminator(src[end]))
					end++;
				currentPosition = end;
				recordComment(pos, end, false);
				if (tokenizeComments)
					return TokenNameCOMMENT_LINE;
				continue;
			}
			// "<!--" acts as a line comment; it is recorded but never answered as a token, even
			// with tokenizeComments.
			if (c == '<' && n == '!' && pos + 3 < eof && src[pos + 2] == '-' && src[pos + 3] == '-') {
				// html comment opener in a script block, up to the end of the line
				int end = pos + 4;
				while (end < eof && !ScannerHelper.isLineTerminator(src[end]))
					end++;
				currentPosition = end;
				recordComment(pos, end, false);
				continue;
			}
			return scanOperatorOrLiteral(pos, c, n);
		}
	}

	private int scanBlockComment(int pos) {
		char[] src = source;
		int eof = eofPosition;
		int end = pos + 2;
		while (end < eof && !(src[end] == '*' && end + 1 < eof && src[end + 1] == '/')) {
			if (ScannerHelper.isLineTerminator(src[end])) {
				crPos = end + 1;
				if (recordLineSeparator && !(src[end] == '\r' && end + 1 < eof && src[end + 1] == '\n'))
					pushLineSeparator(end);
			}
			end++;
		}
		end = Math.min(end + 2, eof);
		currentPosition = end;
		// server side segments: /*X*/ ... /*Y*/
		if (end - pos == 5) {
			char m = src[pos + 2];
			if (SST_START != 0 && m == SST_START) {
				currentPosition = scanToMarker(end, SST_END == 0 ? SST_START : SST_END);
				return TokenNameIdentifier;
			}
			if (SSI_START != 0 && m == SSI_START) {
				currentPosition = scanToMarker(end, SSI_END == 0 ? SSI_START : SSI_END);
				return TK_SSI == TokenNameIdentifier ? TokenNameIdentifier : 2000;
			}
		}
		boolean doc = end - pos > 4 && src[pos + 2] == '*' && src[pos + 3] != '/';
		recordComment(pos, end, doc);
		return doc ? TokenNameCOMMENT_JAVADOC : TokenNameCOMMENT_BLOCK;
	}

	private int scanToMarker(int i, char marker) {
		char[] src = source;
		int eof = eofPosition;
		// Five characters are read at i, so a marker in the last four positions is never found and
		// the segment runs to eof.
		for (; i + 4 < eof; i++) {
			if (src[i] == '/' && src[i + 1] == '*' && src[i + 2] == marker && src[i + 3] == '*' && src[i + 4] == '/')
				return i + 5;
			if (ScannerHelper.isLineTerminator(src[i]) && recordLineSeparator
					&& !(src[i] == '\r' && src[i + 1] == '\n'))
				pushLineSeparator(i);
		}
		return eof;
	}

	/**
	 * A slash after a token that ends a value is a division. In "a / b" the identifier makes it a
	 * divide, while after "=" the text "/x/" is a regexp.
	 */
	private boolean regExpAllowed() {
		switch (lastToken) {
		case TokenNameIdentifier:
		case TokenNameNumberLiteral:
		case TokenNameStringLiteral:
		case TokenNameRegExpLiteral:
		case TokenNameRPAREN:
		case TokenNameRBRACKET:
		case TokenNamethis:
		case TokenNamesuper:
		case TokenNamenull:
		case TokenNametrue:
		case TokenNamefalse:
		case TokenNamePLUS_PLUS:
		case TokenNameMINUS_MINUS:
			return false;
		}
		return true;
	}

	private int scanOperatorOrLiteral(int pos, char c, char n) throws InvalidInputException {
		char[] src = source;
		int eof = eofPosition;
		currentPosition = pos + 1;
		switch (c) {
		case '(' : return TokenNameLPAREN;
		case ')' : return TokenNameRPAREN;
		case '[' : return TokenNameLBRACKET;
		case ']' : return TokenNameRBRACKET;
		case '{' : return TokenNameLBRACE;
		case '}' : return TokenNameRBRACE;
		case ';' : return TokenNameSEMICOLON;
		case ',' : return TokenNameCOMMA;
		case ':' : return TokenNameCOLON;
		case '?' : return TokenNameQUESTION;
		case '~' : return TokenNameTWIDDLE;
		case '.' :
			// ".5" is scanned as a number, not a dot.
			if (n >= '0' && n <= '9')
				return scanNumber(pos);
			if (n == '.' && pos + 2 < eof && src[pos + 2] == '.') {
				currentPosition = pos + 3;
				return TokenNameELLIPSIS;
			}
			return TokenNameDOT;
		case '"' :
		case '\'' :
			return scanString(pos, c);
		case '=' :
			if (n == '=') {
				if (pos + 2 < eof && src[pos + 2] == '=') {
					currentPosition = pos + 3;
					return TokenNameEQUAL_EQUAL_EQUAL;
				}
				currentPosition = pos + 2;
				return TokenNameEQUAL_EQUAL;
			}
			return TokenNameEQUAL;
		case '!' :
			if (n == '=') {
				if (pos + 2 < eof && src[pos + 2] == '=') {
					currentPosition = pos + 3;
					return TokenNameNOT_EQUAL_EQUAL;
				}
				currentPosition = pos + 2;
				return TokenNameNOT_EQUAL;
			}
			return TokenNameNOT;
		case '+' :
			if (n == '+') { currentPosition = pos + 2; return TokenNamePLUS_PLUS; }
			if (n == '=') { currentPosition = pos + 2; return TokenNamePLUS_EQUAL; }
			return TokenNamePLUS;
		case '-' :
			if (n == '-') { currentPosition = pos + 2; return TokenNameMINUS_MINUS; }
			if (n == '=') { currentPosition = pos + 2; return TokenNameMINUS_EQUAL; }
			return TokenNameMINUS;
		case '*' :
			if (n == '=') { currentPosition = pos + 2; return TokenNameMULTIPLY_EQUAL; }
			return TokenNameMULTIPLY;
		case '%' :
			if (n == '=') { currentPosition = pos + 2; return TokenNameREMAINDER_EQUAL; }
			return TokenNameREMAINDER;
		case '^' :
			if (n == '=') { currentPosition = pos + 2; return TokenNameXOR_EQUAL; }
			return TokenNameXOR;
		case '&' :
			if (n == '&') { currentPosition = pos + 2; return TokenNameAND_AND; }
			if (n == '=') { currentPosition = pos + 2; return TokenNameAND_EQUAL; }
			return TokenNameAND;
		case '|' :
			if (n == '|') { currentPosition = pos + 2; return TokenNameOR_OR; }
			if (n == '=') { currentPosition = pos + 2; return TokenNameOR_EQUAL; }
			return TokenNameOR;
		case '<' :
			if (n == '<') {
				if (pos + 2 < eof && src[pos + 2] == '=') { currentPosition = pos + 3; return TokenNameLEFT_SHIFT_EQUAL; }
				currentPosition = pos + 2;
				return TokenNameLEFT_SHIFT;
			}
			if (n == '=') { currentPosition = pos + 2; return TokenNameLESS_EQUAL; }
			return TokenNameLESS;
		case '>' :
			if (n == '>') {
				char c2 = pos + 2 < eof ? src[pos + 2] : 0;
				if (c2 == '>') {
					if (pos + 3 < eof && src[pos + 3] == '=') { currentPosition = pos + 4; return TokenNameUNSIGNED_RIGHT_SHIFT_EQUAL; }
					currentPosition = pos + 3;
					return TokenNameUNSIGNED_RIGHT_SHIFT;
				}
				if (c2 == '=') { currentPosition = pos + 3; return TokenNameRIGHT_SHIFT_EQUAL; }
				currentPosition = pos + 2;
				return TokenNameRIGHT_SHIFT;
			}
			if (n == '=') { currentPosition = pos + 2; return TokenNameGREATER_EQUAL; }
			return TokenNameGREATER;
		case '/' :
			// When the line ends before a closing slash, scanRegExp answers -1 and the slash falls
			// back to a divide or "/=".
			if (regExpAllowed()) {
				int end = scanRegExp(pos + 1);
				if (end != -1) {
					currentPosition = end;
					return TokenNameRegExpLiteral;
				}
			}
			if (n == '=') { currentPosition = pos + 2; return TokenNameDIVIDE_EQUAL; }
			return TokenNameDIVIDE;
		}
		if (c >= '0' && c <= '9')
			return scanNumber(pos);
		if (ScannerHelper.isIdentifierStart(c) || c == '\\') {
			int end = pos + 1;
			while (end < eof && (ScannerHelper.isIdentifierPart(src[end]) || src[end] == '\\'))
				end++;
			currentPosition = end;
			return ScannerHelper.getKeyword(src, pos, end, sourceLevel);
		}
		// currentPosition has already moved past the bad character.
		throw new InvalidInputException("Invalid_Character"); //$NON-NLS-1$
	}

	private int scanString(int pos, char quote) {
		char[] src = source;
		int eof = eofPosition;
		int i = pos + 1;
		// Stays true unless the closing quote is reached.
		unterminatedString = true;
		while (i < eof) {
			char c = src[i];
			if (c == '\\') {
				// an escaped line break continues the string
				int skip = (i + 2 < eof && src[i + 1] == '\r' && src[i + 2] == '\n') ? 3 : 2;
				if (recordLineSeparator && i + 1 < eof && ScannerHelper.isLineTerminator(src[i + 1]))
					pushLineSeparator(i + skip - 1);
				i += skip;
				continue;
			}
			if (c == quote) {
				i++;
				unterminatedString = false;
				break;
			}
			// An unescaped line terminator ends the string without being consumed.
			if (ScannerHelper.isLineTerminator(c))
				break;
			i++;
		}
		// An escape at the last character skips past eof, giving i = eof + 1.
		currentPosition = Math.min(i, eof);
		return TokenNameStringLiteral;
	}

	private int scanNumber(int pos) {
		char[] src = source;
		int eof = eofPosition;
		int i = pos;
		// Hex digits are tested with Character.digit, so "0x1F" is one token; "0x" alone is also
		// taken as a number.
		if (src[i] == '0' && i + 1 < eof && (src[i + 1] == 'x' || src[i + 1] == 'X')) {
			i += 2;
			while (i < eof && Character.digit(src[i], 16) >= 0)
				i++;
		} else {
			while (i < eof && src[i] >= '0' && src[i] <= '9')
				i++;
			if (i < eof && src[i] == '.') {
				i++;
				while (i < eof && src[i] >= '0' && src[i] <= '9')
					i++;
			}
			// The exponent is used only when a digit follows, so "1e" scans as the number "1" and
			// then the identifier "e"; "1.5e+3" is one token.
			if (i < eof && (src[i] == 'e' || src[i] == 'E')) {
				int j = i + 1;
				if (j < eof && (src[j] == '+' || src[j] == '-'))
					j++;
				if (j < eof && src[j] >= '0' && src[j] <= '9') {
					i = j;
					while (i < eof && src[i] >= '0' && src[i] <= '9')
						i++;
				}
			}
		}
		currentPosition = i;
		return TokenNameNumberLiteral;
	}

	/**
	 * Answers the end (exclusive) of a regular expression literal whose body starts at i, or -1
	 * when the line ends first.
	 */
	private int scanRegExp(int i) {
		char[] src = source;
		int eof = eofPosition;
		boolean inClass = false;
		// A body starting with '*' or '/' is not a regexp literal.
		if (i < eof && (src[i] == '*' || src[i] == '/'))
			return -1;
		while (i < eof) {
			char c = src[i];
			if (ScannerHelper.isLineTerminator(c))
				return -1;
			if (c == '\\') {
				// The escaped character is skipped, so "\/" does not end the literal; stepping
				// past eof ends the loop with -1.
				i += 2;
				continue;
			}
			// Inside a class a '/' does not end the literal, as in /[/]/.
			if (c == '[') {
				inClass = true;
			} else if (c == ']') {
				inClass = false;
			} else if (c == '/' && !inClass) {
				i++;
				// Flags are consumed, so /ab/gi ends after the 'i'.
				while (i < eof && ScannerHelper.isIdentifierPart(src[i]))
					i++;
				return i;
			}
			i++;
		}
		return -1;
	}

	protected void pushLineSeparator(int pos) {
		// Positions not beyond the last recorded one are ignored, so scanning the same text again
		// adds no duplicates.
		if (linePtr >= 0 && lineEnds[linePtr] >= pos)
			return;
		if (++linePtr >= lineEnds.length)
			System.arraycopy(lineEnds, 0, lineEnds = new int[lineEnds.length * 2], 0, linePtr);
		lineEnds[linePtr] = pos;
	}

	protected void recordComment(int start, int end, boolean doc) {
		// a comment is recorded once, also when a token is read again
		if (commentPtr >= 0 && commentStarts[commentPtr] >= start)
			return;
		if (++commentPtr >= commentStarts.length) {
			int length = commentStarts.length * 2;
			System.arraycopy(commentStarts, 0, commentStarts = new int[length], 0, commentPtr);
			System.arraycopy(commentStops, 0, commentStops = new int[length], 0, commentPtr);
			System.arraycopy(commentTagStarts, 0, commentTagStarts = new int[length], 0, commentPtr);
		}
		commentStarts[commentPtr] = start;
		commentStops[commentPtr] = doc ? end : -end;
		commentTagStarts[commentPtr] = source[start + 1] == '*' ? tagStart(start + 2, end) : 0;
		if (taskTags != null)
			checkTaskTag(start, end);
	}

	/**
	 * The first '@' that starts a line of a block comment (after blanks and '*'), 0 if none.
	 */
	private int tagStart(int i, int end) {
		char[] src = source;
		boolean lineStart = true;
		for (; i < end; i++) {
			char c = src[i];
			if (c == '@' && lineStart)
				return i;
			if (ScannerHelper.isLineTerminator(c))
				lineStart = true;
			else if (c != '*' && !ScannerHelper.isWhitespace(c))
				lineStart = false;
		}
		return 0;
	}

	private void checkTaskTag(int commentStart, int commentEnd) {
		char[] src = source;
		boolean block = src[commentStart + 1] == '*';
		int end = block && commentEnd - 2 > commentStart + 2 ? commentEnd - 2 : commentEnd;
		for (int i = commentStart + 2; i < end; i++) {
			if (i > 0 && ScannerHelper.isIdentifierPart(src[i - 1]))
				continue;
			for (int t = 0; t < taskTags.length; t++) {
				char[] tag = taskTags[t];
				int tagEnd = i + tag.length;
				if (tag.length == 0 || tagEnd > end || !matches(tag, i))
					continue;
				if (tagEnd < end && ScannerHelper.isIdentifierPart(src[tagEnd])
						&& ScannerHelper.isIdentifierPart(tag[tag.length - 1]))
					continue;
				int msgEnd = tagEnd;
				// The message runs to the end of the line or of the comment.
				while (msgEnd < end && !ScannerHelper.isLineTerminator(src[msgEnd]))
					msgEnd++;
				int msgStart = tagEnd;
				while (msgStart < msgEnd && ScannerHelper.isWhitespace(src[msgStart]))
					msgStart++;
				int last = msgEnd;
				while (last > msgStart && (ScannerHelper.isWhitespace(src[last - 1]) || (block && src[last - 1] == '*')))
					last--;
				if (foundTaskTags == null) {
					foundTaskTags = new char[5][];
					foundTaskMessages = new char[5][];
					foundTaskPriorities = new char[5][];
					foundTaskPositions = new int[5][];
				} else if (foundTaskCount == foundTaskTags.length) {
					int l = foundTaskCount * 2;
					System.arraycopy(foundTaskTags, 0, foundTaskTags = new char[l][], 0, foundTaskCount);
					System.arraycopy(foundTaskMessages, 0, foundTaskMessages = new char[l][], 0, foundTaskCount);
					System.arraycopy(foundTaskPriorities, 0, foundTaskPriorities = new char[l][], 0, foundTaskCount);
					System.arraycopy(foundTaskPositions, 0, foundTaskPositions = new int[l][], 0, foundTaskCount);
				}
				foundTaskTags[foundTaskCount] = tag;
				foundTaskMessages[foundTaskCount] = copy(msgStart, last);
				foundTaskPriorities[foundTaskCount] = taskPriorities != null && t < taskPriorities.length ? taskPriorities[t] : null;
				// Start of the tag and inclusive end of the message, or of the tag when the
				// message is empty.
				foundTaskPositions[foundTaskCount] = new int[] {i, Math.max(last, tagEnd) - 1};
				foundTaskCount++;
				// The search resumes after this line, and the break means the first matching tag
				// in taskTags order wins, so each line yields at most one task.
				i = msgEnd;
				break;
			}
		}
	}

	protected char[] copy(int start, int end) {
		// end is exclusive and must not be less than start.
		char[] result = new char[end - start];
		System.arraycopy(source, start, result, 0, end - start);
		return result;
	}

	/**
	 * The caller guarantees at + tag.length is within the source; without case sensitivity each
	 * pair is compared after Character.toLowerCase.
	 */
	private boolean matches(char[] tag, int at) {
		for (int j = 0; j < tag.length; j++) {
			char a = source[at + j], b = tag[j];
			if (a != b && (isTaskCaseSensitive || Character.toLowerCase(a) != Character.toLowerCase(b)))
				return false;
		}
		return true;
	}
}
