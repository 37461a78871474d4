/*
 * Supplies the JSDoc of a declaration by locating the doc comment before a source offset in a
 * scanner and reading a few tags from it on first access. The getters call prepare, which runs
 * once under F_INIT. It copies the comment text, sets F_CLASS for @class or @constructor and
 * F_PRIVATE for @private, and reads an @type name. It then drops the scanner and the source.
 * getTypes falls back to {"jQuery"} when no @type was parsed, and the namespace and parameter
 * queries always return null or zero.
 */
package com.rallemex.js.profile;

import com.rallemex.as.internal.compiler.parser.BufferedScanner;
import com.rallemex.as.internal.compiler.parser.TerminalTokens;
import com.rallemex.js.model.JSDoc;
import com.rallemex.js.model.JSDocImpl;
import com.rallemex.js.model.JSNamespace;

/**
 * Documentation of jQuery functions, typed jQuery by default
 */
public class JQueryDoc implements JSDoc {

	private static final int F_INIT = 1;
	private static final int F_CLASS = 2;
	private static final int F_PRIVATE = 4;

	private static String[] TYPES = {"jQuery"};

	/**
	 * start and end are the cursor and the limit within source while the comment is parsed; flags
	 * combines the F_ bits.
	 */
	private int fOffset;
	private BufferedScanner lexer;
	private char[] source;
	private int flags;
	private String comment;
	private int start;
	private int end;
	private String[] types;
	
	/**
	 * Constructor
	 * 
	 * @param offset
	 * @param scanner
	 */
	public JQueryDoc(int offset, BufferedScanner scanner) {
		fOffset = offset;
		lexer = scanner;
	}

	public String getComment() {
		prepare();
		return comment;
	}

	public JSNamespace getNamespace() {
		return null;
	}

	public int getNumberOfParameters() {
		return 0;
	}
	
	public Param getParameter(int index) {
		return null;
	}
	
	public Param getParameter(String name) {
		return null;
	}
	
	public String[] getTypes() {
		prepare();
		return types == null ? TYPES : types;
	}
	
	public boolean hasClassTag() {
		prepare();
		return (flags & F_CLASS) != 0;
	}
	
	public boolean hasPrivateTag() {
		prepare();
		return (flags & F_PRIVATE) != 0;
	}
	
	/**
	 * Before prepare runs, validity means a comment can be found. After it runs, the lexer is gone
	 * and validity means the copied comment text is non-empty.
	 */
	public boolean isValid() {
		if ((flags & F_INIT) == 0 && lexer != null) {
			return getCommentIndex() != -1;
		}
		return comment != null && comment.length() > 0;
	}
	
	/**
	 * Find a valid comment index
	 * @param scanner
	 * @param offset
	 * @return
	 */
	protected int getDocIndex(BufferedScanner scanner, int offset) {
		// Starting from the candidate, later comments that begin before the offset replace it when
		// their stop is positive. For example, stops of 40, -55 and 70 for indices 2, 3 and 4 end
		// at index 4.
		int commentIndex = JSDocImpl.getCommentIndex(scanner, offset);
		if (commentIndex != -1) {
			/*
			 * Take the last comment with a positive stop
			 * that starts before the offset
			 */
			for (int i = commentIndex + 1; i <= scanner.commentPtr && scanner.commentStarts[i] < offset; i++) {
				if (scanner.commentStops[i] > 0) commentIndex = i;
			}
			/*
			 * Reject a comment with a negative stop
			 */
			if (scanner.commentStops[commentIndex] < 0)
				commentIndex = -1;
		}
		return commentIndex;
	}
	
	/**
	 * Find a valid comment index
	 * @return -1 if no valid comment found
	 */
	protected int getCommentIndex() {
		int commentIndex = getDocIndex(lexer, fOffset);
		if (commentIndex == -1) {
			// When no comment precedes the offset directly, such as the name in "var foo", this
			// steps back one token and searches before the function, const or var keyword.
			int tokenIndex = lexer.getTokenIndex(fOffset);
			if (tokenIndex > 0 && tokenIndex < lexer.getSize()) {
				tokenIndex--;
				switch (lexer.getToken(tokenIndex)) {
				case TerminalTokens.TokenNamefunction:
				case TerminalTokens.TokenNameconst:
				case TerminalTokens.TokenNamevar:
					/*
					 * Look for a comment before the preceding token
					 */
					commentIndex = getDocIndex(lexer, lexer.getTokenStart(tokenIndex));
				}
			}
		}
		return commentIndex;
	}
	
	/**
	 * Prepare before accessing
	 */
	protected void prepare() {
		// F_INIT is set before the lookup, so a declaration without a comment is not searched
		// again.
		if ((flags & F_INIT) == 0) {
			flags |= F_INIT;
			int commentIndex = getCommentIndex();
			if (commentIndex != -1) {
				source = lexer.source;
				start = lexer.commentStarts[commentIndex];
				end = lexer.commentStops[commentIndex];
				// comment covers the whole range, and parseComment then advances start through the
				// same range.
				comment = new String(source, start, end - start);
				parseComment();
			}
			lexer = null; //gc:)
			source = null;
		}
	}
	
	/**
	 * Skip whitespace and return if reached newline
	 * @return newline (\r or \n) reached
	 */
	protected boolean skipWhitespace() {
		// The label lets the default branch leave the loop at the first non-whitespace character,
		// leaving start on it; a newline returns true without being consumed.
		end:
		for (; start < end; start++) {
			switch (source[start]) {
			case '\r':
			case '\n':
				return true;
			default:
				if (!Character.isWhitespace(source[start]))
					break end;
			}
		}
		return false;
	}
	
	/**
	 * Reads one dotted name from the rest of the line. For example, " Foo.Bar \n" gives
	 * {"Foo.Bar"}. A second word, as in "Foo Bar", or a symbol such as '{' gives null, as does a
	 * line that starts with a non-identifier character.
	 */
	protected String[] parseTypes() {
		final char[] source = this.source;
		while (start < end) {
			char c = source[start++];
			if (c == '\n' || c == '\r')
				break;
			if (Character.isWhitespace(c))
				continue;
			if (Character.isJavaIdentifierStart(c)) {
				int typeEnd = -1;
				int typ = start - 1;
				while (start < end) {
					c = source[start++];
					if (c == '\n' || c == '\r') {
						if (typeEnd == -1) typeEnd = start - 1;
						break;
					}
					if (c == '.')
						continue;
					if (Character.isJavaIdentifierPart(c)) {
						if (typeEnd != -1)
							return null;
					} else if (Character.isWhitespace(c)) {
						if (typeEnd == -1) typeEnd = start - 1;
					} else
						return null;
				}
				// The name ran to the end of the range without trailing whitespace.
				if (typeEnd == -1) typeEnd = start;
				return new String[] {new String(source, typ, typeEnd - typ)};
			}
			break;
		}
		return null;
	}
	
	/**
	 * Parse comment
	 */
	protected void parseComment() {
		final char[] source = this.source;
		// Reading past the source stops parsing, and any flags or types already found are kept.
		try {
			while (start < end) {
				if (source[start++] == '@') {
					switch (source[start++]) {
					// When the 'l' check fails, the character it read sits at start-1, so the
					// constructor branch compares that character with 'o'.
					case 'c':
						if (source[start++] == 'l' 
							&& source[start++] == 'a' 
							&& source[start++] == 's' 
							&& source[start++] == 's')
						{
							if (Character.isWhitespace(source[start]))
								flags |= F_CLASS;
						} 
						else if (source[start-1] == 'o' //re-check the last character read
							&& source[start++] == 'n' 
							&& source[start++] == 's' 
							&& source[start++] == 't' 
							&& source[start++] == 'r' 
							&& source[start++] == 'u' 
							&& source[start++] == 'c' 
							&& source[start++] == 't' 
							&& source[start++] == 'o' 
							&& source[start++] == 'r' 
							&& Character.isWhitespace(source[start]))
						{
							flags |= F_CLASS;
						}
						break;
					case 'p':
						if (source[start++] == 'r' 
							&& source[start++] == 'i' 
							&& source[start++] == 'v' 
							&& source[start++] == 'a' 
							&& source[start++] == 't' 
							&& source[start++] == 'e' 
							&& Character.isWhitespace(source[start]))
						{
							flags |= F_PRIVATE;
						}
						break;
					case 't':
						if (source[start++] == 'y' 
							&& source[start++] == 'p' 
							&& source[start++] == 'e' 
							&& Character.isWhitespace(source[start]))
						{
							types = parseTypes();
						}
						break;
					}
				}
			}
		} catch(IndexOutOfBoundsException iobe) {
		}
	}


}
