package com.rallemex.js.internal.formatter.comment;

import com.rallemex.js.internal.formatter.CodeFormatterVisitor;
import com.rallemex.js.internal.formatter.DefaultCodeFormatterOptions;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.ReplaceEdit;
import org.eclipse.text.edits.TextEdit;

/**
 * A single-line comment region: "//" gets one space before its text, trailing blanks go, and a
 * comment on a line of its own is wrapped at the comment line length.
 */
public class CommentRegion extends Position {
	protected final IDocument fDocument;
	protected final CodeFormatterVisitor fFormatter;
	protected final DefaultCodeFormatterOptions fPreferences;

	public CommentRegion(IDocument document, Position position, CodeFormatterVisitor formatter) {
		super(position.getOffset(), position.getLength());
		fDocument = document;
		fFormatter = formatter;
		fPreferences = formatter.preferences;
	}

	public IDocument getDocument() {
		return fDocument;
	}

	/**
	 * Formats the comment. indentation is the whitespace before the comment on its line; ownLine
	 * is false when code stands before the comment.
	 */
	public TextEdit format(String indentation, boolean ownLine) {
		MultiTextEdit edit = new MultiTextEdit();
		try {
			String text = fDocument.get(getOffset(), getLength());
			// the partition may end with the line delimiter
			int end = text.length();
			while (end > 0 && Character.isWhitespace(text.charAt(end - 1)))
				end--;
			String comment = text.substring(0, end);
			if (!comment.startsWith("/") || !fPreferences.comment_format_header && isHeader())
				return edit;
			String formatted = formatComment(comment, indentation, ownLine);
			if (formatted != null && !formatted.equals(comment))
				edit.addChild(new ReplaceEdit(getOffset(), end, formatted));
		} catch (BadLocationException e) {
			// the region is outside the document: nothing to format
		}
		return edit;
	}

	/**
	 * A header comment stands first in the file and is set apart from the code after it by a blank
	 * line.
	 */
	protected boolean isHeader() {
		String all = fDocument.get();
		if (all.substring(0, getOffset()).trim().length() > 0)
			return false;
		int lines = 0;
		int start = getOffset() + getLength();
		while (start > getOffset() && Character.isWhitespace(all.charAt(start - 1)))
			start--;
		for (int i = start; i < all.length(); i++) {
			char c = all.charAt(i);
			if (c == '\n')
				lines++;
			else if (!Character.isWhitespace(c))
				return lines >= 2 || all.startsWith("/", i);
		}
		return false;
	}

	protected String formatComment(String comment, String indentation, boolean ownLine) {
		String delimiter = fFormatter.getLineSeparator();
		String[] lines = comment.split("\r\n|\r|\n");
		StringBuffer out = new StringBuffer();
		int width = fPreferences.comment_line_length - fFormatter.getWidth(indentation) - 3;
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (!line.startsWith("//"))
				return null;
			String body = line.substring(2);
			// separator lines and commented-out doubled markers stay as they are
			boolean special = body.length() > 0 && "/-=*#".indexOf(body.charAt(0)) >= 0;
			List parts = new ArrayList();
			if (special || !ownLine) {
				parts.add(special ? body : body.trim());
			} else {
				List lineWords = new ArrayList();
				lineWords.add(body);
				wrap(lineWords, width, parts);
			}
			for (int j = 0; j < parts.size(); j++) {
				if (out.length() > 0)
					out.append(delimiter).append(indentation);
				String part = (String) parts.get(j);
				out.append("//");
				if (!special && part.length() > 0)
					out.append(' ');
				out.append(part);
			}
		}
		return out.toString();
	}

	/**
	 * Lays the words of the given lines out into lines of at most width characters.
	 */
	protected static void wrap(List lines, int width, List out) {
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < lines.size(); i++) {
			String[] words = ((String) lines.get(i)).trim().split("\\s+");
			for (int j = 0; j < words.length; j++) {
				if (words[j].length() == 0)
					continue;
				if (line.length() > 0 && line.length() + 1 + words[j].length() > width) {
					out.add(line.toString());
					line.setLength(0);
				}
				if (line.length() > 0)
					line.append(' ');
				line.append(words[j]);
			}
		}
		if (line.length() > 0 || out.isEmpty())
			out.add(line.toString());
	}
}
