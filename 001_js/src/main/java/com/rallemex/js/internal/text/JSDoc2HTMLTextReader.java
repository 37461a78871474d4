/*
 * Converts a doc comment body to HTML lazily: the first read drains the wrapped reader, convert
 * builds the whole HTML string, and later reads are served from that string. convert sorts the
 * lines into the description and one entry per block tag. It then writes the description, followed
 * by a definition list whose sections come in a fixed order. section, inline and escape format the
 * entries, and firstSpace splits a name from its value.
 */
package com.rallemex.js.internal.text;

import com.rallemex.js.internal.JSMessages;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns the text of a doc comment into HTML. The description is kept, blank lines become
 * paragraph breaks, {&#64;link x} becomes code, and the block tags are collected into titled
 * sections (parameters, returns, throws, see, since, author). Other tags are listed as they are.
 */
public class JSDoc2HTMLTextReader extends Reader {

	private final Reader fReader;
	private StringReader fResult;

	public JSDoc2HTMLTextReader(Reader reader) {
		fReader = reader;
	}

	public int read(char[] cbuf, int off, int len) throws IOException {
		// Nothing is read from fReader until the first read call; after that, fResult holds all
		// the output.
		if (fResult == null)
			fResult = new StringReader(convert(readAll()));
		return fResult.read(cbuf, off, len);
	}

	public void close() throws IOException {
		fReader.close();
	}

	private String readAll() throws IOException {
		StringBuffer sb = new StringBuffer();
		char[] buf = new char[512];
		for (int n; (n = fReader.read(buf, 0, buf.length)) != -1;)
			sb.append(buf, 0, n);
		return sb.toString();
	}

	private String convert(String text) {
		StringBuffer desc = new StringBuffer();
		List params = new ArrayList();
		List returns = new ArrayList();
		List exceptions = new ArrayList();
		List sees = new ArrayList();
		List since = new ArrayList();
		List authors = new ArrayList();
		List rest = new ArrayList();

		// split into the description and one entry per block tag
		String[] lines = text.split("\r\n|\r|\n");
		List current = null;
		String tag = null;
		StringBuffer entry = null;
		// The loop runs one step past the last line with a null line, so the last open tag entry
		// is still stored.
		for (int i = 0; i <= lines.length; i++) {
			String line = i < lines.length ? lines[i].trim() : null;
			if (line == null || line.startsWith("@")) {
				if (entry != null)
					current.add(tag == null ? entry.toString().trim() : tag + " " + entry.toString().trim());
				if (line == null)
					break;
				int sp = firstSpace(line);
				// With no space, the whole line after '@' is the name and the value is empty; a
				// lone "@" gives an empty name and lands in rest.
				String name = line.substring(1, sp);
				String value = line.substring(sp).trim();
				tag = null;
				if ("param".equals(name) || "argument".equals(name) || "arg".equals(name))
					current = params;
				else if ("return".equals(name) || "returns".equals(name))
					current = returns;
				else if ("throws".equals(name) || "exception".equals(name))
					current = exceptions;
				else if ("see".equals(name))
					current = sees;
				else if ("since".equals(name))
					current = since;
				else if ("author".equals(name))
					current = authors;
				else {
					current = rest;
					tag = "@" + name;
				}
				entry = new StringBuffer(value);
			} else if (entry != null) {
				// Lines after a tag, blank ones too, are joined to its entry with a space.
				entry.append(' ').append(line);
			} else {
				// Before any tag, blank lines add one "<p>" between paragraphs, never at the start
				// and never twice in a row; text lines keep their line break.
				if (line.length() == 0) {
					// a blank line between paragraphs starts a new one
					if (desc.length() > 0 && !desc.toString().endsWith("<p>"))
						desc.append("<p>");
				} else
					desc.append(line).append('\n');
			}
		}

		StringBuffer sb = new StringBuffer();
		sb.append(inline(desc.toString()));
		// The definition list is written only when at least one tag was found.
		if (params.size() + returns.size() + exceptions.size() + sees.size()
				+ since.size() + authors.size() + rest.size() > 0) {
			sb.append("<dl>");
			section(sb, JSMessages.JSDoc_parameters_section, params, true);
			section(sb, JSMessages.JSDoc_returns_section, returns, false);
			section(sb, JSMessages.JSDoc_throws_section, exceptions, false);
			section(sb, JSMessages.JSDoc_see_section, sees, false);
			section(sb, JSMessages.JSDoc_since_section, since, false);
			section(sb, JSMessages.JSDoc_author_section, authors, false);
			// Unknown tags come last, each as a term with no definition.
			for (int i = 0; i < rest.size(); i++)
				sb.append("<dt>").append(inline((String) rest.get(i))).append("</dt>");
			sb.append("</dl>");
		}
		return sb.toString();
	}

	private void section(StringBuffer sb, String title, List entries, boolean named) {
		if (entries.isEmpty())
			return;
		sb.append("<dt>").append(title).append("</dt>");
		for (int i = 0; i < entries.size(); i++) {
			String s = (String) entries.get(i);
			sb.append("<dd>");
			if (named) {
				// "{Type} name text" or "name text"
				String type = null;
				// For "{String} name the name", the type is "String", the bold name is "name" and
				// the text is "the name". Without a closing '}', the brace stays part of the name.
				if (s.startsWith("{")) {
					int close = s.indexOf('}');
					if (close != -1) {
						type = s.substring(1, close);
						s = s.substring(close + 1).trim();
					}
				}
				int sp = firstSpace(s);
				sb.append("<b>").append(escape(s.substring(0, sp))).append("</b>");
				if (type != null)
					sb.append(" <code>").append(escape(type)).append("</code>");
				String rest = s.substring(sp).trim();
				if (rest.length() > 0)
					sb.append(" ").append(inline(rest));
			} else {
				sb.append(inline(s));
			}
			sb.append("</dd>");
		}
	}

	private static int firstSpace(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (Character.isWhitespace(s.charAt(i)))
				return i;
		}
		return s.length();
	}

	/** Replaces {&#64;link x} and {&#64;code x} with code. The rest of the HTML is kept. */
	private static String inline(String s) {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (true) {
			// "{@link Foo#bar}" becomes "<code>Foo#bar</code>". A tag with no argument, such as
			// "{@code}", shows its own name, and an unclosed "{@" copies the rest unchanged.
			int start = s.indexOf("{@", i);
			int end = start == -1 ? -1 : s.indexOf('}', start);
			if (end == -1) {
				sb.append(s.substring(i));
				break;
			}
			sb.append(s.substring(i, start));
			String body = s.substring(start + 2, end);
			int sp = firstSpace(body);
			sb.append("<code>").append(escape(body.substring(sp).trim().length() > 0
					? body.substring(sp).trim() : body)).append("</code>");
			i = end + 1;
		}
		return sb.toString();
	}

	private static String escape(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '<')
				sb.append("&lt;");
			else if (c == '>')
				sb.append("&gt;");
			else if (c == '&')
				sb.append("&amp;");
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
