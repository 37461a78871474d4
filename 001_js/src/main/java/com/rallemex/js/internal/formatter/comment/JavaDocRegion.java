/*
 * Formats the body lines of a JSDoc comment by splitting them into a description and a list of
 * tags and formatting each part on its own. The description goes through the inherited line
 * formatting, except that <pre> blocks are copied line by line. An optional blank line then
 * separates it from the tags. Each tag is joined into one string and re-wrapped, with @param, @arg
 * and @argument splitting off the type and name as a header. The other tags wrap with a hanging
 * indent.
 */
package com.rallemex.js.internal.formatter.comment;

import com.rallemex.js.internal.formatter.CodeFormatterVisitor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;

/**
 * A JSDoc comment region: the description is re-flowed like a block comment, &lt;pre&gt; sections
 * are kept, and the tags (@param, @return, ...) follow the tag options.
 */
public class JavaDocRegion extends MultiCommentRegion {

	public JavaDocRegion(IDocument document, Position position, CodeFormatterVisitor formatter) {
		super(document, position, formatter);
	}

	protected String getOpener() {
		return "/**";
	}

	protected boolean clearBlankLines() {
		return fPreferences.comment_clear_blank_lines_in_javadoc_comment;
	}

	/**
	 * Lines before the first tag form the description; from then on, every line belongs to the
	 * most recent tag until the next one starts.
	 */
	protected List formatLines(List lines, int width) {
		List description = new ArrayList();
		List tags = new ArrayList(); // one String[] of lines per tag
		List tag = null;
		boolean pre = false;
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.get(i);
			// The "@" check runs before the <pre> state is updated, and while inside a <pre> block
			// a line starting with "@" does not open a tag.
			if (!pre && line.trim().startsWith("@")) {
				tag = new ArrayList();
				tags.add(tag);
			}
			// When <pre> and </pre> appear on the same line, the later </pre> check leaves pre
			// false.
			if (line.indexOf("<pre>") >= 0)
				pre = true;
			if (line.indexOf("</pre>") >= 0)
				pre = false;
			(tag != null ? tag : description).add(line);
		}
		List out = new ArrayList();
		formatDescription(description, width, out);
		// The separating blank line is added only if the description produced output, tags exist,
		// the option is on, and the last description line is not already empty.
		if (!out.isEmpty() && !tags.isEmpty() && fPreferences.comment_insert_empty_line_before_root_tags && ((String) out.get(out.size() - 1)).length() > 0)
			out.add("");
		for (int i = 0; i < tags.size(); i++)
			formatTag((List) tags.get(i), width, out);
		return out;
	}

	private void formatDescription(List lines, int width, List out) {
		List text = new ArrayList();
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.get(i);
			if (line.indexOf("<pre>") >= 0) {
				out.addAll(super.formatLines(text, width));
				text.clear();
				// the example is kept line by line
				for (; i < lines.size(); i++) {
					out.add(lines.get(i));
					if (((String) lines.get(i)).indexOf("</pre>") >= 0)
						break;
				}
				continue;
			}
			text.add(line);
		}
		// Flushes the text after the last <pre> block, or all of it if there was none.
		out.addAll(super.formatLines(text, width));
	}

	private void formatTag(List lines, int width, List out) {
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < lines.size(); i++)
			all.append(' ').append(((String) lines.get(i)).trim());
		String text = all.toString().trim();
		int space = indexOfSpace(text, 0);
		String name = space < 0 ? text : text.substring(0, space);
		String rest = space < 0 ? "" : text.substring(space + 1).trim();
		// Aligns continuation lines just past the tag name, for example 8 spaces for "@return".
		String rootIndent = fPreferences.comment_indent_root_tags ? spaces(name.length() + 1) : "";
		if (name.equals("@param") || name.equals("@arg") || name.equals("@argument")) {
			StringBuffer header = new StringBuffer(name);
			// the {type} and the name of the parameter
			int i = 0;
			// A leading {type} is skipped; if it has no '}', the whole rest counts as type.
			if (rest.startsWith("{")) {
				int close = rest.indexOf('}');
				i = close < 0 ? rest.length() : close + 1;
			}
			while (i < rest.length() && Character.isWhitespace(rest.charAt(i)))
				i++;
			// Example: rest "{String} id the key" gives i=9 and nameEnd=11, so the header is
			// "@param {String} id" and the description is "the key".
			int nameEnd = indexOfSpace(rest, i);
			if (nameEnd < 0)
				nameEnd = rest.length();
			if (nameEnd > 0)
				header.append(' ').append(rest.substring(0, nameEnd).trim());
			String description = rest.substring(nameEnd).trim();
			String indent = rootIndent + (fPreferences.comment_indent_parameter_description ? "    " : "");
			if (description.length() == 0) {
				out.add(header.toString());
			} else if (fPreferences.comment_insert_new_line_for_parameter) {
				out.add(header.toString());
				addIndented(description, indent, width, out);
			} else {
				addHanging(header + " " + description, indent, width, out);
			}
			return;
		}
		addHanging(text, rootIndent, width, out);
	}

	private static int indexOfSpace(String text, int from) {
		for (int i = from; i < text.length(); i++) {
			if (Character.isWhitespace(text.charAt(i)))
				return i;
		}
		return -1;
	}

	private static String spaces(int n) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < n; i++)
			buffer.append(' ');
		return buffer.toString();
	}

	private static void addIndented(String text, String indent, int width, List out) {
		List words = new ArrayList();
		words.add(text);
		List wrapped = new ArrayList();
		// The usable width is reduced by the indent but never drops below 10; for example, width
		// 20 with a 12-space indent wraps at 10.
		wrap(words, Math.max(width - indent.length(), 10), wrapped);
		for (int i = 0; i < wrapped.size(); i++)
			out.add(indent + wrapped.get(i));
	}

	private static void addHanging(String text, String indent, int width, List out) {
		List words = new ArrayList();
		words.add(text);
		List wrapped = new ArrayList();
		wrap(words, Math.max(width - indent.length(), 10), wrapped);
		for (int i = 0; i < wrapped.size(); i++)
			out.add(i == 0 ? (String) wrapped.get(i) : indent + wrapped.get(i));
	}
}
