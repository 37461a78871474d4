package com.rallemex.as.internal.compiler.parser;

import com.rallemex.as.core.compiler.InvalidInputException;
import com.rallemex.as.internal.compiler.problem.ProblemReporter;

/**
 * Scanner that tokenizes the whole source once (prepare) and then answers the tokens from
 * arrays through a cursor. Token indexes are absolute; a range limits what next() and
 * getNextToken() answer before EOF. Copies share the tokens and have their own cursor.
 */
public class BufferedScanner extends Scanner {

	public int flags;

	private int[] tokens;
	private int[] starts;
	private int[] ends;
	private int[] breaks;
	private int size;
	private boolean prepared;

	private int offset;
	private int rangeStart;
	private int rangeEnd;

	private boolean recordError;
	private int errorCount;
	// the errors met by tokenize when recording: start, end (inclusive) and error name
	private int[] errorStarts;
	private int[] errorEnds;
	private String[] errorNames;

	// the tables found by prepare, restored by every prepare
	private int savedCommentPtr = -1;
	private int[] savedCommentStarts;
	private int[] savedCommentStops;
	private int[] savedCommentTagStarts;

	public BufferedScanner(int sourceLevel) {
		super(sourceLevel);
	}

	public BufferedScanner(int sourceLevel, char[][] taskTags, char[][] taskPriorities, boolean isTaskCaseSensitive) {
		super(false, false, false, sourceLevel, taskTags, taskPriorities, isTaskCaseSensitive);
	}

	public BufferedScanner(BufferedScanner other) {
		this(other, 0, other.size, false);
	}

	/**
	 * A view of the tokens [startToken, endToken) of other, with the same token indexes.
	 */
	public BufferedScanner(BufferedScanner other, int startToken, int endToken, boolean b) {
		super(other.sourceLevel);
		source = other.source;
		eofPosition = other.eofPosition;
		flags = other.flags;
		recordLineSeparator = other.recordLineSeparator;
		tokens = other.tokens;
		starts = other.starts;
		ends = other.ends;
		breaks = other.breaks;
		size = other.size;
		prepared = other.prepared;
		lineEnds = other.lineEnds;
		linePtr = other.linePtr;
		savedCommentPtr = other.savedCommentPtr;
		savedCommentStarts = other.savedCommentStarts;
		savedCommentStops = other.savedCommentStops;
		savedCommentTagStarts = other.savedCommentTagStarts;
		foundTaskCount = other.foundTaskCount;
		foundTaskTags = other.foundTaskTags;
		foundTaskMessages = other.foundTaskMessages;
		foundTaskPriorities = other.foundTaskPriorities;
		foundTaskPositions = other.foundTaskPositions;
		errorCount = other.errorCount;
		errorStarts = other.errorStarts;
		errorEnds = other.errorEnds;
		errorNames = other.errorNames;
		restoreComments();
		setRange(startToken, endToken);
	}

	public void setSource(char[] sourceString) {
		super.setSource(sourceString);
		prepared = false;
		size = 0;
	}

	public void setRecodeError(boolean b) {
		recordError = b;
	}

	/**
	 * Tokenizes the source once and builds the comment, task and line tables; later calls only
	 * restore the comment tables and put the cursor at the range start.
	 */
	public void prepare() {
		if (!prepared) {
			if (source == null)
				setSource(null);
			tokenize();
			prepared = true;
			rangeStart = 0;
			rangeEnd = size;
		}
		restoreComments();
		offset = rangeStart;
	}

	private void tokenize() {
		int capacity = source.length / 4 + 16;
		tokens = new int[capacity];
		starts = new int[capacity];
		ends = new int[capacity];
		breaks = new int[capacity];
		size = 0;
		errorCount = 0;
		currentPosition = 0;
		for (;;) {
			int token;
			try {
				token = super.getNextToken();
			} catch (InvalidInputException e) {
				// the invalid character is passed over
				if (recordError)
					recordError(e.getMessage());
				continue;
			}
			if (token == TokenNameEOF)
				break;
			if (token == TokenNameStringLiteral && unterminatedString && recordError)
				recordError("Unterminated_String"); //$NON-NLS-1$
			if (token > TERMINAL_COUNT)
				continue;
			if (size == tokens.length) {
				int length = size * 2;
				System.arraycopy(tokens, 0, tokens = new int[length], 0, size);
				System.arraycopy(starts, 0, starts = new int[length], 0, size);
				System.arraycopy(ends, 0, ends = new int[length], 0, size);
				System.arraycopy(breaks, 0, breaks = new int[length], 0, size);
			}
			tokens[size] = token;
			starts[size] = startPosition;
			ends[size] = currentPosition - 1;
			breaks[size] = crPos;
			size++;
		}
		savedCommentPtr = commentPtr;
		savedCommentStarts = commentStarts;
		savedCommentStops = commentStops;
		savedCommentTagStarts = commentTagStarts;
		commentStarts = commentStops = commentTagStarts = null;
	}

	private void recordError(String name) {
		// new tables for a new source, views of the old one keep theirs
		if (errorCount == 0) {
			errorStarts = new int[5];
			errorEnds = new int[5];
			errorNames = new String[5];
		} else if (errorCount == errorNames.length) {
			int length = errorCount * 2;
			System.arraycopy(errorStarts, 0, errorStarts = new int[length], 0, errorCount);
			System.arraycopy(errorEnds, 0, errorEnds = new int[length], 0, errorCount);
			System.arraycopy(errorNames, 0, errorNames = new String[length], 0, errorCount);
		}
		errorStarts[errorCount] = startPosition;
		errorEnds[errorCount] = currentPosition - 1;
		errorNames[errorCount++] = name;
	}

	/**
	 * Reports the errors that tokenizing met while recording was on (setRecodeError).
	 */
	public void reportErrors(ProblemReporter reporter) {
		for (int i = 0; i < errorCount; i++)
			reporter.scannerError(errorStarts[i], errorEnds[i], errorNames[i]);
	}

	private void restoreComments() {
		commentPtr = savedCommentPtr;
		if (savedCommentStarts != null) {
			commentStarts = savedCommentStarts.clone();
			commentStops = savedCommentStops.clone();
			commentTagStarts = savedCommentTagStarts.clone();
		}
	}

	public int getSize() {
		return size;
	}

	public int getLength() {
		return source == null ? 0 : source.length;
	}

	public int getSourceOffset() {
		return 0;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getStart() {
		return rangeStart;
	}

	public int getEnd() {
		return rangeEnd;
	}

	/**
	 * Moves the range start and the cursor back to index.
	 */
	public void setStart(int index) {
		rangeStart = offset = index;
	}

	public void setRange(int startToken, int endToken) {
		rangeStart = Math.max(0, startToken);
		rangeEnd = Math.min(endToken, size);
		offset = rangeStart;
	}

	public int next() {
		int i = offset++;
		return i >= rangeEnd || i < 0 ? TokenNameEOF : tokens[i];
	}

	public int peek() {
		return offset >= rangeEnd || offset < 0 ? TokenNameEOF : tokens[offset];
	}

	public void unget() {
		offset--;
	}

	public int getNextToken() {
		int i = offset++;
		if (i >= rangeEnd || i < 0) {
			startPosition = currentPosition = i >= 0 && i < size ? starts[i] : eofPosition;
			crPos = 0;
			return TokenNameEOF;
		}
		startPosition = starts[i];
		currentPosition = ends[i] + 1;
		crPos = breaks[i];
		return tokens[i];
	}

	/**
	 * Pushes the token just read back, so it is answered again after an inserted semicolon.
	 */
	public void insertVirtualSemicolon() {
		offset--;
	}

	public int getToken(int index) {
		return index >= 0 && index < size ? tokens[index] : TokenNameEOF;
	}

	/**
	 * The index of the token that contains or follows pos; getSize() after the last token.
	 */
	public int getTokenIndex(int pos) {
		if (pos < 0)
			return -1;
		int low = 0, high = size - 1;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			if (ends[mid] < pos)
				low = mid + 1;
			else
				high = mid - 1;
		}
		return low;
	}

	public int getTokenStart(int index) {
		if (index >= size)
			return eofPosition;
		return starts[index];
	}

	public int getTokenEnd(int index) {
		if (index >= size)
			return eofPosition;
		return ends[index];
	}

	public char[] getTokenSource(int index) {
		return copy(starts[index], ends[index] + 1);
	}

	/**
	 * The content of a string literal token without its quotes.
	 */
	public char[] getTokenSourceString(int index) {
		int start = starts[index], end = ends[index] + 1;
		if (tokens[index] == TokenNameStringLiteral && end > start) {
			char quote = source[start];
			start++;
			if (end > start && source[end - 1] == quote)
				end--;
		}
		return copy(start, end);
	}

	/**
	 * True when no line terminator lies between the token at index and the current token.
	 */
	public boolean sameLine(int index) {
		int current = Math.min(offset - 1, size - 1);
		for (int i = Math.max(index + 1, 0); i <= current; i++) {
			if (breaks[i] > 0)
				return false;
		}
		return true;
	}
}
