/*
 * Finds and parses the JSDoc comment for one model node. The comment is either located through a
 * BufferedScanner's comment tables near a source offset, or given directly as a source range. The
 * comment and tag accessors call prepare(), which runs only once: it copies the comment text, runs
 * parseComment() over it, and then drops the scanner and source references. parseComment() and its
 * helpers share the cursor field start, and each helper advances it. The static parseType scanner
 * reads braced and whole-line types, and getInlineType() reuses it for type comments written
 * inline.
 */
package com.rallemex.js.model;

import com.rallemex.as.core.compiler.CharOperation;
import com.rallemex.as.internal.compiler.parser.BufferedScanner;
import com.rallemex.as.internal.compiler.parser.TerminalTokens;
import com.rallemex.util.Debug;

import java.util.ArrayList;
import java.util.List;

/**
 * Default JSDoc.
 * 
 */
public class JSDocImpl implements JSDoc, JSDocEx {
	private static final int F_INIT = 1;
	private static final int F_CLASS = 1 << 1;
	private static final int F_PRIVATE = 1 << 2;
	
	/**
	 * Appended to element types written as Array<...>, so Array<Foo> is reported as Foo[].
	 */
	private static final char[] ARRAY_SUFFIX = "[]".toCharArray();
	/**
	 * Names dropped from the type list, ignoring case; a trailing "or" that ends the scan is still
	 * kept, since only null is checked there.
	 */
	private static final String OR = "or";
	private static final String NULL = "null";
	
	/**
	 * Matched against the identifier before function, const or var, so a doc comment above
	 * "static" is still found.
	 */
	private static final char[] STATIC = "static".toCharArray();
	
	protected static final String OPTIONAL = "optional";
	
	/**
	 * Scans source[start, end) and adds type names to list as strings: |, comma and / separate
	 * alternatives, '*' is skipped, and Array<X> becomes X[]. The scan stops at delim, at ')' when
	 * delim is '}', at a line break (which clears the list unless delim is '\n'), at '?', or at an
	 * unexpected character, which clears the list and is left unconsumed. A trailing Boolean.TRUE
	 * means '?' followed a name. Returns where scanning stopped; for example, "String|null}" with
	 * delim '}' gives [String] and returns the index just past '}'.
	 */
	protected static int parseType(List list, char[] source, int start, int end, char delim) {
		boolean space = false;
		StringBuffer buffer = null;
		boolean nullable = false, array = false;
		scan: while (start < end) {
			char ch = source[start++];
			switch (ch) {
			case '\n':
			case '\r':
				if (delim != '\n') {
					list.clear();
					Debug.warn("Should not happend");
				}
				break scan;
			case '*':
				continue;
			// A separator flushes the pending name and closes array mode, so Array<Foo>|Bar gives
			// Foo[] and Bar.
			case '|':
			case ',':
			case '/':
				if (null != buffer) {
					if (array) {
						array = false;
						buffer.append(ARRAY_SUFFIX);
						list.add(buffer.toString());
					} else {
						String name = buffer.toString();
						if (!NULL.equalsIgnoreCase(name) && !OR.equalsIgnoreCase(name)) {
							list.add(name);
						}
					}
					buffer = null;
				}
				continue;
			// Dots and brackets only extend a name already started, so Foo.Bar stays whole.
			case '.':
			case ']':
			case '[':
				if (null != buffer) {
					buffer.append(ch);
				}
				continue;
			case '<':
				// Only a pending name equal to Array switches to element mode. For other names the
				// generic arguments are skipped through '>', unless the list already holds a name,
				// in which case the scan ends.
				if (!array && buffer != null && buffer.length() == "Array".length() && "Array".equalsIgnoreCase(buffer.toString())) {
					array = true;
					buffer = null;
					continue;
				}
				if (list.size() > 0) {
					break scan;
				}
				while (start < end && source[start++] != '>');
				continue;
			case '>':
				if (array) {
					continue;
				}
				break;
			case '?':
				nullable = true;
				break scan;
			default:
				break;
			}
			if (ch == delim) {
				break;
			}
			if (ch == ')' && delim == '}') {//Type not closed by }
				Debug.warn("Wrong delim");
				break;
			}
			// An inline @link followed by whitespace is skipped so the linked name is read as a
			// type; otherwise the cursor is restored.
			if (ch == '@' && start < end - 4) {//Support @link
			    int s = start;
			    if (source[start++] == 'l' && source[start++] == 'i' && source[start++] == 'n' && source[start++] == 'k' && Character.isWhitespace(source[start])) {
			        start++;
			        continue;
			    } else {
			        start = s;
			    }
			}
			// Whitespace between identifiers splits them, so "Foo Bar" yields Foo and Bar as
			// separate entries.
			if (Character.isJavaIdentifierStart(ch)) {
				if (null == buffer) {
					buffer = new StringBuffer();
				} else if (space && buffer.length() > 0) {
					if (array) {
						array = false;
						buffer.append(ARRAY_SUFFIX);
						list.add(buffer.toString());
					} else {
						String name = buffer.toString();
						if (!NULL.equalsIgnoreCase(name) && !OR.equalsIgnoreCase(name)) {
							list.add(name);
						}
					}
					buffer = new StringBuffer();
				}
				space = false;
				buffer.append(ch);
			} else if (Character.isJavaIdentifierPart(ch)) {
				if (null != buffer) {
					buffer.append(ch);
				}
			} else if (Character.isWhitespace(ch)) {
				space = true;
			} else {
				// Step back so the returned position is the offending character.
				start--;
				list.clear();//non-java identifier, unlikely to be a type
				Debug.warn("Should not happend");
				break;
			}
		}
		if (null != buffer) {
			if (array) {
				space = false;
				buffer.append(ARRAY_SUFFIX);
				list.add(buffer.toString());
			} else {
				if (!NULL.equalsIgnoreCase(buffer.toString())) {
					list.add(buffer.toString());
				}
			}
		}
		if (nullable && list.size() > 0) {
			list.add(Boolean.TRUE);//Indicating that nullable
		}
		return start;
	}
	
	public static boolean getInlineType(BufferedScanner lexer, int offset, List list) {
		int index = getCommentIndex(lexer, offset);
		if (index != -1) {
			int end = lexer.commentStops[index];
			int start = lexer.commentStarts[index] + 2;
			// A positive stop marks a doc comment, whose extra '*' is skipped; a negative stop is
			// negated to get the real end.
			if (end > 0) {
				start++;
				end = end - 2;
			} else {
				end = -end - 2;
			}
			parseType(list, lexer.source, start, end, '*');
			int size = list.size();
			if (size > 0) {
				size--;
				if (list.get(size) == Boolean.TRUE) {
					list.remove(size);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Binary search, over comments ordered by start offset, for one that starts at or before
	 * offset and stops no earlier than the end of the token before the one at offset. In other
	 * words, it finds a comment in the gap just before offset. Returns -1 when there is none.
	 */
	public static int getCommentIndex(BufferedScanner lexer, int offset) {
		if (lexer.commentPtr >= 0) {
			int left = 0;
			int tokenIndex = lexer.getTokenIndex(offset);
			// From here tokenIndex holds the previous token's end offset; for the first token the
			// index itself is kept and compared as an offset.
			if (tokenIndex > 0) {
				tokenIndex = lexer.getTokenEnd(tokenIndex - 1);
			}
			int right = lexer.commentPtr;
			int[] starts = lexer.commentStarts;
			int[] stops = lexer.commentStops;
			while (left <= right) {
				int mid = (left + right) >> 1;
				if (offset < starts[mid]) {
					right = mid - 1;
					continue;
				}
				int stop = stops[mid];
				if (stop < 0) {
					stop = -stop;
				}
				if (tokenIndex <= stop) {
					return mid;
				}
				left = mid + 1;
			}
		}
		return -1;
	}
	
	private int fOffset;
	private BufferedScanner lexer;
	
	private String comment;
	private String[] returns;
	private Param[] params;
	private QParam[] qparams;
	
	private JSNamespace namespace;
	
	private int flags;
	
	protected int start;
	protected int end;
	protected char[] source;

	public JSDocImpl(int offset, BufferedScanner lexer) {
		fOffset = offset;
		this.lexer = lexer;
	}
	
	public JSDocImpl(char[] source, int start, int end) {
		this.source = source;
		this.start = start;
		this.end = end;
	}
	
	/**
	 * Starting from the gap comment, walks later comments that still start before offset and keeps
	 * the last doc comment among them. Returns -1 when the result is not a doc comment.
	 */
	protected int getDocIndex(BufferedScanner lexer, int offset) {
		int commentIndex = getCommentIndex(lexer, offset);
		//Use the last doc comment before the offset
		if (commentIndex != -1) {
			int index = commentIndex + 1;
			while (index <= lexer.commentPtr && lexer.commentStarts[index] < offset) {
				if (lexer.commentStops[index] > 0) {//doc comment
					commentIndex = index;
				}
				index++;
			}
			if (lexer.commentStops[commentIndex] < 0) {//not a doc comment
				commentIndex = -1;
			}
		}
		return commentIndex;
	}
	
	public int getCommentIndex() {
		int commentIndex = getDocIndex(lexer, fOffset);//First try get doc comment that directly associates to the node
		if (commentIndex == -1) {
			int tokenIndex = lexer.getTokenIndex(fOffset);
			if (tokenIndex > 0 && tokenIndex < lexer.getSize()) {
				tokenIndex--;//If failed, try the doc comment before the preceding token
				int token = lexer.getToken(tokenIndex);
				switch (token) {
				case TerminalTokens.TokenNameCOMMA:
				case TerminalTokens.TokenNameclass:
				case TerminalTokens.TokenNameinterface:
					break;
				case TerminalTokens.TokenNamefunction:
				case TerminalTokens.TokenNameconst:
				case TerminalTokens.TokenNamevar:
					// Only when bit 0x10 of sourceLevel is set.
					if (tokenIndex > 0 && (lexer.sourceLevel & 0x10) != 0 && TerminalTokens.TokenNameIdentifier == lexer.getToken(tokenIndex - 1) 
							&& CharOperation.equals(STATIC, lexer.source, lexer.getTokenStart(tokenIndex - 1), lexer.getTokenEnd(tokenIndex - 1) + 1)) {
						tokenIndex--;//Step back over a preceding "static"
						token = lexer.getToken(tokenIndex);
					}
					break;
				// Any other preceding token gives up with -1.
				default:
					return commentIndex;
				}
				commentIndex = getDocIndex(lexer, lexer.getTokenStart(tokenIndex));
				// One more step back is tried only when that earlier token is a TokenNameCOMMA.
				if (commentIndex == -1 && tokenIndex > 0 && TerminalTokens.TokenNameCOMMA != token) {
					tokenIndex--;
					if (TerminalTokens.TokenNameCOMMA == lexer.getToken(tokenIndex)) {
						commentIndex = getDocIndex(lexer, lexer.getTokenStart(tokenIndex));
					}
				}
			}
		}
		return commentIndex;
	}
	
	/**
	 * In the scanner form, start and end become the comment's bounds in the whole source, so
	 * offsets recorded later, such as QParam start and end, are source offsets. If no doc comment
	 * is found, comment stays null and no tag flag is set. Afterwards lexer and source are both
	 * null.
	 */
	protected void prepare() {
		if ((flags & F_INIT) == 0) {
			flags |= F_INIT;
			if (null == source) {
				int index = getCommentIndex();
				if (index != -1) {
					source = lexer.source;
					start = lexer.commentStarts[index];
					end = lexer.commentStops[index];
					comment = new String(source, start, end - start);
					parseComment();
				}
				lexer = null;
			} else {
				comment = new String(source, start, end - start);
				parseComment();
			}
			source = null;
		}
	}
	
	public String getComment() {
		prepare();
		return comment;
	}
	
	public JSNamespace getNamespace() {
		return namespace;
	}
	
	public void setNamespace(JSNamespace namespace) {
		this.namespace = namespace;
	}
	
	public boolean hasClassTag() {
		prepare();
		return (flags & F_CLASS) != 0;
	}
	
	public boolean hasPrivateTag() {
		prepare();
		return (flags & F_PRIVATE) != 0;
	}
	
	public String[] getTypes() {
		prepare();
		return returns;
	}
	
	/**
	 * Before the first prepare(), with a scanner present, validity only means a doc comment can be
	 * found, and it is not parsed; otherwise the comment text must be non-empty.
	 */
	public boolean isValid() {
		if ((flags & F_INIT) == 0) {
			if (lexer != null)
				return getCommentIndex() != -1;
			prepare();
		}
		return comment != null && comment.length() > 0;
	}

	public Param[] getParameters() {
		prepare();
		return params;
	}

	public int getNumberOfParameters() {
		prepare();
		return null == params ? 0 : params.length;
	}

	public Param getParameter(int index) {
		prepare();
		return null == params || index >= params.length ? null : params[index];
	}

	public Param getParameter(String name) {
		prepare();
		if (null != params) {
			for (int i = 0; i < params.length; i++) {
				if (name.equals(params[i].name)) {
					return params[i];
				}
			}
		}
		return null;
	}
	
	/**
	 * Collects the qualified parameters whose qname equals root, in comment order, and returns
	 * null rather than an empty array when none match.
	 */
	public QParam[] getPropertyParameter(String root) {
		prepare();
		if (null != qparams) {
			List list = null;
			for (int i = 0; i < qparams.length; i++) {
				QParam qparam = qparams[i];
				if (root.equals(qparam.qname)) {
					if (null == list) {
						list = new ArrayList(4);
					}
					list.add(qparam);
				}
			}
			if (null != list) {
				QParam[] result = new QParam[list.size()];
				list.toArray(result);
				return result;
			}
		}
		return null;
	}
	
	protected void parseComment() {
		char[] source = this.source;
		List list, qlist = list = null;
		try {//Ignore exception
			while (start < end) {
				char ch = source[start++];
				if (ch != '@') {
					continue;//Not a tag
				}
				switch (source[start++]) {
				// On a mismatch start has already passed the failing character, so source[start -
				// 1] is that character; if it is 'o', the rest of "constructor" is tried. The 'p'
				// case tries "rivate" the same way.
				case 'c':
					if (source[start++] == 'l' && source[start++] == 'a' && source[start++] == 's' && source[start++] == 's') {
						if (Character.isWhitespace(source[start])) {
							flags |= F_CLASS;
						}
					} else if (source[start - 1] == 'o' && source[start++] == 'n' && source[start++] == 's' && source[start++] == 't' && source[start++] == 'r' && source[start++] == 'u' && source[start++] == 'c' && source[start++] == 't' && source[start++] == 'o' && source[start++] == 'r') {
						if (Character.isWhitespace(source[start])) {
							flags |= F_CLASS;//The function is a class
						}
					}
					break;
				case 'p':
					if (source[start++] == 'a' && source[start++] == 'r' && source[start++] == 'a' && source[start++] == 'm') {//Param
						if (Character.isWhitespace(source[start])) {
							// Dotted parameters (QParam) and plain ones go to separate lists, each
							// kept in comment order.
							Param param = parseParameter();
							if (null != param) {
								if (param instanceof QParam) {
									if (null == qlist) {
										qlist = new ArrayList(4);
									}
									qlist.add(param);
								} else {
									if (null == list) {
										list = new ArrayList(4);
									}
									list.add(param);
								}
							}
						}
					} else if (source[start - 1] == 'r' && source[start++] == 'i' && source[start++] == 'v' && source[start++] == 'a' && source[start++] == 't' && source[start++] == 'e') {
						if (Character.isWhitespace(source[start])) {
							flags |= F_PRIVATE;
						}
					}
					break;
				case 'r'://@return
					if (source[start++] == 'e' && source[start++] == 't' && source[start++] == 'u' && source[start++] == 'r' && source[start++] == 'n') {
						if (Character.isWhitespace(source[start])) {
							returns = parseReturn();
						}
					}
					break;
				case 't'://@type
					if (source[start++] == 'y' && source[start++] == 'p' && source[start++] == 'e') {
						if (Character.isWhitespace(source[start])) {
							returns = parseTypes();
						}
					}
					break;
				}
			}
		} catch (IndexOutOfBoundsException e) {
			//Ignore exception from here
		}
		if (null != list) {
			params = new Param[list.size()];
			list.toArray(params);
		}
		if (null != qlist) {
			qparams = new QParam[qlist.size()];
			qlist.toArray(qparams);
		}
	}
	
	/**
	 * Runs the static scanner from the shared cursor, moves start to where it stopped, and removes
	 * the nullable marker, returning whether it was present.
	 */
	protected boolean parseType(List list, char delim) {
		start = parseType(list, source, start, end, delim);
		int size = list.size();
		if (size > 0) {
			size--;
			if (list.get(size) == Boolean.TRUE) {
				list.remove(size);
				return true;
			}
		}
		return false;
	}
	
	protected String[] parseReturn() {
		char[] source = this.source;
		int s, e;
		while (start < end) {
			char ch = source[start++];
			switch (ch) {
			case '\n':
			case '\r':
				return null;
			case '{'://Oh yeah, found type description
				start--;
				return parseTypes();
			}
			if (Character.isWhitespace(ch)) {
				continue;
			}
			if (Character.isJavaIdentifierStart(ch)) {
				e = -1;
				s = start - 1;
				while (start < end) {
					ch = source[start++];
					switch (ch) {
					case '\n':
					case '\r':
						e = start - 1;
						break;
					// '.' is not an identifier part, so it is let through here explicitly.
					case '.':
						continue;
					}
					if (ch == '\n' || ch == '\r') {
						e = start - 1;
					} else if (Character.isJavaIdentifierPart(ch)) {
						if (e != -1) {
							return null;
						}
						continue;
					} else if (Character.isWhitespace(ch)) {
						e = start - 1;
					} else {
						return null;
					}
					break;
				}
				if (e == -1) {
					e = start;
				}
				return new String[]{new String(source, s, e - s)};
			}
			return null;
		}
		return null;//Nothing
	}
	
	/**
	 * After leading spaces, '{' is parsed up to its '}' and a bare identifier up to the end of the
	 * line. Any other character, a line break or an empty result gives null.
	 */
	protected String[] parseTypes() {
		char[] source = this.source;
		while (start < end) {
			char ch = source[start++];
			if (ch == '{' || Character.isJavaIdentifierStart(ch)) {
				if (ch != '{') {
					// Step back so the scanner sees the name's first letter.
					start--;
				}
				List list = new ArrayList(4);
				parseType(list, ch == '{' ? '}' : '\n');
				if (list.size() > 0) {
					String[] result = new String[list.size()];
					list.toArray(result);
					return result;
				}
				break;
			} else if (ch == '\n' || ch == '\r') {
				break;
			}
			if (!Character.isWhitespace(ch)) {
				break;
			}
		}
		return null;
	}
	
	/**
	 * Returns true, without consuming it, when stopped at a line break; returns false at other
	 * text or at end.
	 */
	protected boolean skipWhitespace() {
		while (start < end) {
			char ch = source[start];
			if (ch == '\n' || ch == '\r') {
				return true;
			} else if (Character.isWhitespace(ch)) {
				start++;
			} else {
				break;
			}
		}
		return false;
	}
	
	protected String parseName() {
		if (start < end) {
			char ch = source[start];
			if (Character.isJavaIdentifierStart(ch)) {
				start++;
				StringBuffer buffer = new StringBuffer();
				buffer.append(ch);
				while (start < end) {
					ch = source[start];
					if (Character.isJavaIdentifierPart(ch)) {
						start++;
						buffer.append(ch);
					} else {
						break;
					}
				}
				return buffer.toString();
			}
		}
		return null;
	}
	
	/**
	 * Consumes the rest of the line including its break, and returns null only when nothing
	 * precedes the break, so a whitespace-only rest gives "".
	 */
	protected String parseTagComment() {
		StringBuffer buffer = new StringBuffer();
		while (start < end) {
			char ch = source[start++];
			if (ch == '\n' || ch == '\r') {
				break;
			}
			buffer.append(ch);
		}
		if (buffer.length() > 0) {
			return buffer.toString().trim();
		}
		return null;
	}
	
	protected Param parseParameter() {
		if (skipWhitespace()) {
			return null;
		}
		Param param = null;
		if (source[start] == '{') {
			String[] types = parseTypes();
			if (null != types) {
				param = new Param();
				param.types = types;
			}
			if (!skipWhitespace()) {
				String name = parseName();
				if (null != name) {
					if (null == param) {
						param = new Param();
					}
					param.name = name;
					boolean parseComment = true;
					if (!skipWhitespace()) {
						if (start < end && source[start] == '.') {
							start++;
							String qname = parseName();
							if (null != qname) {
								QParam qparam = new QParam(param);
								param = qparam;
								qparam.name = qname;
								// end indexes the last character of qname and start its first.
								qparam.end = start - 1;
								qparam.start = start - qname.length();
								parseComment = !skipWhitespace();
							}
						}
						if (parseComment) {
							if (start < end && source[start] == '(') {
								start++;
								if (!skipWhitespace()) {
									String modifier = parseName();
									// Only the word optional sets the flag; the comment is read
									// only if ')' follows the word.
									param.optional = OPTIONAL.equalsIgnoreCase(modifier);
									if (!skipWhitespace() && start < end && source[start] == ')') {
										start++;
										param.comment = parseTagComment();
									}
								}
							} else {
								param.comment = parseTagComment();
							}
						}
					}
				}
			}
		} else {
			String name = parseName();
			if (null != name) {
				param = new Param();
				param.name = name;
				// This form reads no parentheses; the rest of the line becomes the comment.
				if (!skipWhitespace()) {
					char ch = source[start];
					if (ch == '{') {
						param.types = parseTypes();
					} else if (ch == '.') {
						start++;
						String qname = parseName();
						if (null != qname) {
							QParam qparam = new QParam(param);
							param = qparam;
							qparam.name = qname;
							qparam.end = start - 1;
							qparam.start = start - qname.length();
						}
					}
					param.comment = parseTagComment();
				}
			}
		}
		return param;
	}
}
