package com.rallemex.js.internal.formatter.comment;

import com.rallemex.js.internal.formatter.CodeFormatterVisitor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;

/**
 * A block comment region: the text is re-flowed to the comment line length, every line gets the
 * " * " prefix, and a comment that was on one line stays on one line when it still fits.
 */
public class MultiCommentRegion extends CommentRegion {

	public MultiCommentRegion(IDocument document, Position position, CodeFormatterVisitor formatter) {
		super(document, position, formatter);
	}

	protected String getOpener() {
		return "/*";
	}

	protected boolean clearBlankLines() {
		return fPreferences.comment_clear_blank_lines_in_block_comment;
	}

	protected String formatComment(String comment, String indentation, boolean ownLine) {
		String opener = getOpener();
		if (!comment.startsWith(opener) || !comment.endsWith("*/") || comment.length() < opener.length() + 2)
			return null;
		String inner = comment.substring(opener.length(), comment.length() - 2);
		List lines = contentLines(inner);
		// This is the room left for text after the indentation and " * ": with a line length of 80
		// and an indentation 4 wide it is 73, and it never drops below 10.
		int width = Math.max(fPreferences.comment_line_length - fFormatter.getWidth(indentation) - 3, 10);
		List formatted = formatLines(lines, width);
		boolean single = comment.indexOf('\n') < 0 && comment.indexOf('\r') < 0;
		if (single && formatted.size() <= 1) {
			String text = formatted.isEmpty() ? "" : (String) formatted.get(0);
			if (fFormatter.getWidth(indentation) + opener.length() + text.length() + 4 <= fPreferences.comment_line_length || formatted.isEmpty())
				return text.length() == 0 ? opener + " */" : opener + " " + text + " */";
		}
		String delimiter = fFormatter.getLineSeparator();
		StringBuffer out = new StringBuffer(opener);
		for (int i = 0; i < formatted.size(); i++) {
			String line = (String) formatted.get(i);
			out.append(delimiter).append(indentation).append(" *");
			if (line.length() > 0)
				out.append(' ').append(line);
		}
		out.append(delimiter).append(indentation).append(" */");
		return out.toString();
	}

	/**
	 * The lines of the comment without the leading blanks and "*" prefix, and without blank lines
	 * at the start and the end.
	 */
	protected List contentLines(String inner) {
		String[] raw = inner.split("\r\n|\r|\n", -1);
		List lines = new ArrayList();
		for (int i = 0; i < raw.length; i++) {
			String line = raw[i];
			int j = 0;
			while (j < line.length() && Character.isWhitespace(line.charAt(j)))
				j++;
			if (i > 0 && line.startsWith("*", j) && !line.startsWith("*/", j)) {
				j++;
				if (j < line.length() && line.charAt(j) == ' ')
					j++;
			} else if (i == 0) {
				j = Math.min(j, line.length());
			}
			line = line.substring(Math.min(j, line.length()));
			int end = line.length();
			while (end > 0 && Character.isWhitespace(line.charAt(end - 1)))
				end--;
			lines.add(line.substring(0, end));
		}
		while (!lines.isEmpty() && ((String) lines.get(0)).length() == 0)
			lines.remove(0);
		while (!lines.isEmpty() && ((String) lines.get(lines.size() - 1)).length() == 0)
			lines.remove(lines.size() - 1);
		return lines;
	}

	/**
	 * Re-flows paragraphs; lines that look like lists, tags, markup or code keep their own line.
	 */
	protected List formatLines(List lines, int width) {
		List out = new ArrayList();
		List paragraph = new ArrayList();
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.get(i);
			if (line.trim().length() == 0) {
				flush(paragraph, width, out);
				// Unless blank lines are cleared, a run of them becomes one empty line, and none
				// is added before the first output line.
				if (!clearBlankLines() && !out.isEmpty() && ((String) out.get(out.size() - 1)).length() > 0)
					out.add("");
				continue;
			}
			// A line that starts a list item, tag or markup, or that follows a line ending in one
			// of ":;{}>", begins a new paragraph.
			if (!paragraph.isEmpty() && (startsOwnLine(line) || endsOwnLine((String) paragraph.get(paragraph.size() - 1))))
				flush(paragraph, width, out);
			if (line.startsWith("  ")) {
				// indented text (examples, code) is kept as it is
				flush(paragraph, width, out);
				out.add(line);
				continue;
			}
			paragraph.add(line);
		}
		flush(paragraph, width, out);
		return out;
	}

	protected static boolean startsOwnLine(String line) {
		char c = line.charAt(0);
		// A digit counts only with a '.' at index 1 to 3, as in "12. item". Blank lines never
		// reach here, so index 0 exists.
		return "-*#@<|+".indexOf(c) >= 0 || Character.isDigit(c) && line.indexOf('.') > 0 && line.indexOf('.') < 4;
	}

	protected static boolean endsOwnLine(String line) {
		char c = line.charAt(line.length() - 1);
		return ":;{}>".indexOf(c) >= 0;
	}

	protected static void flush(List paragraph, int width, List out) {
		if (paragraph.isEmpty())
			return;
		wrap(paragraph, width, out);
		// The list is cleared after wrapping so that it starts empty for the next paragraph.
		paragraph.clear();
	}
}
