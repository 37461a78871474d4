package com.rallemex.js.profile;

import com.rallemex.js.model.ISlot;
import com.rallemex.js.model.JSDocImpl;
import com.rallemex.js.model.Slot;

import java.util.Map;

import org.eclipse.swt.graphics.Point;

/**
 * Parses the @cfg tags of a configuration profile
 */
public class ConfigParser extends JSDocImpl {
	
	/**
	 * The url of this profile
	 */
	private String url;
	
	/**
	 * The url field is not set here, so it stays null until setURL is called.
	 */
	public ConfigParser(char[] source, int start, int end) {
		super(source, start, end);
	}

	/**
	 * Reuses this parser on another buffer; the url set earlier is kept, so call setURL again when
	 * the source changes.
	 */
	public void reset(char[] source, int start, int end) {
        this.source = source;
        this.start = start;
        this.end = end;
	}

	/**
	 * Set the url
	 */
	public void setURL(String url) {
		this.url = url;
	}
	
	/**
	 * Parse configuration profile
	 * @param map Slot mapping
	 */
	public void parse(Map map) {
        try {
			// A tag cut off by the end of the array throws, and the catch below ends parsing;
			// entries already put into the map stay there.
			while (start < end) {
				switch (source[start++]) {
				case '@':
					if (source[start++] == 'c' 
						&& source[start++] == 'f' 
						&& source[start++] == 'g' 
						&& Character.isWhitespace(source[start]))
					{
						String[] types = parseTypes();
						skipWhitespace();
						int offset = start;
						String name = parseName();
						if (name == null) break;
						int docLen = start;
						if (start < end) docLen--;
						ISlot configProp = new Slot();
						// The slot is put into the map before its type and comment are read, so a
						// parse that stops early still leaves the entry; a repeated name replaces
						// the earlier slot.
						map.put(name, configProp);
						configProp.setData(ISlot.P_TYPE, types);
						configProp.setData(ISlot.P_CONFIG, Boolean.TRUE);
						if (url != null) configProp.setData(ISlot.P_SOURCE, url);
						configProp.setData(ISlot.P_RANGE, new Point(offset, docLen));
						skipWhitespace();
						// Only the word inside the parentheses is checked; the character after it
						// is stepped over without being examined.
						if (source[start] == '(') {
							start++;
							if ("optional".equalsIgnoreCase(parseName()))
								configProp.setFlag(1024, true);
							skipWhitespace();
							start++;
						}
						Object result = parseConfigComment();
						// An empty comment string is still stored as P_COMMENT, while @hide stores
						// Boolean.TRUE as P_VALUE and no comment.
						if (result == Boolean.TRUE) {
							configProp.setData(ISlot.P_VALUE, result);
						} else if (result instanceof String) {
							configProp.setData(ISlot.P_COMMENT, result);
						}
					}
				}
			}
		} catch(ArrayIndexOutOfBoundsException aioobe) {
		}
	}

	/**
	 * Parse configuration comment
	 * @return
	 * <li>Boolean.TRUE, when hidden</li>
	 * <li>A multi-line String, when comment exists</li>
	 * <li>The empty String, when no comment exists</li>
	 */
	protected Object parseConfigComment() {
		char c;
		// Drops leading white space and asterisks of each line
		boolean lineStart = true;
		StringBuffer buf = new StringBuffer();
		// Skip over text and nested braces
		int nested = 0;
		try {
			while (start < end) {
				switch (c = source[start++]) {
				// Line break characters are never copied, so the lines of a comment are joined
				// with no separator.
				case '\n': // new line
				case '\r': // return
					lineStart = true;
					break;
				case '@':
					// Inside braces an '@' is dropped from the text and does not end the comment.
					if (nested == 0) {
						// Position of the '@', restored below so the caller's loop reads this tag
						// again.
						int old = start - 1;
						if (source[start++] == 'h' 
							&& source[start++] == 'i' 
							&& source[start++] == 'd' 
							&& source[start++] == 'e' 
							&& (start == end || Character.isWhitespace(source[start])))
						{
							return Boolean.TRUE;
						}
						// Another tag starts here, leave it to the caller
						start = old;
						return buf.toString();
					}
					break;
				case '{':
					nested++;
					buf.append(c);
					break;
				case '}':
					nested--;
					buf.append(c);
					break;
				case '*':
					// A '*' directly before '/' ends the comment without consuming the '/'.
					if (!lineStart) buf.append(c); //append single asterisk
					if (start < end && source[start] == '/')
						return buf.toString();
					break;
				default:
					// Leading white space of each line is skipped until its first visible
					// character.
					if (lineStart) {
						if (!Character.isWhitespace(c))
							lineStart = false;
					}
					if (!lineStart)
						buf.append(c);
				}
			}
		} catch (ArrayIndexOutOfBoundsException aioobe) {
		}
		return buf.toString();
	}
	
}
