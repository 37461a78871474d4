package com.rallemex.js.internal.text;

import com.rallemex.js.internal.JSPlugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextUtilities;

/**
 * Indentation for script code. A new line keeps the indentation of the line above, one more level
 * after an open bracket; Enter between a pair of brackets puts the closing one on its own line, and
 * after an unclosed '{' the '}' is added when "closeBraces" is on. A '}' typed at the start of a line
 * moves back to the indentation of the line holding its '{'.
 */
public class JSAutoIndentStrategy implements IAutoEditStrategy {

	private Partitioner fPartitioner;

	public JSAutoIndentStrategy(Partitioner partitioner) {
		fPartitioner = partitioner;
	}

	public void customizeDocumentCommand(IDocument d, DocumentCommand c) {
		if (c.doit == false || c.text == null)
			return;
		try {
			fPartitioner.setDocument(d);
			if (c.length == 0 && TextUtilities.endsWith(d.getLegalLineDelimiters(), c.text) != -1
					&& c.text.trim().length() == 0) {
				smartIndentAfterNewLine(d, c);
			} else if ("}".equals(c.text)) {
				smartIndentClosingBrace(d, c);
			}
		} catch (BadLocationException e) {
			// leave the command as it is
		}
	}

	private void smartIndentAfterNewLine(IDocument d, DocumentCommand c) throws BadLocationException {
		int offset = c.offset;
		IRegion line = d.getLineInformationOfOffset(offset);
		String indent = getIndentation(d, line);
		String delimiter = TextUtilities.getDefaultLineDelimiter(d);

		char before = previousCodeChar(d, offset, line.getOffset());
		int lineEnd = line.getOffset() + line.getLength();
		int next = offset;
		while (next < lineEnd && isBlank(d.getChar(next)))
			next++;
		char after = next < lineEnd ? d.getChar(next) : 0;

		StringBuffer buf = new StringBuffer(c.text);
		if (before == '{' || before == '(' || before == '[') {
			buf.append(indent).append(getIndentUnit());
			if (after == closing(before)) {
				// "{|}": the closing bracket goes to a line of its own
				c.caretOffset = offset + buf.length();
				c.shiftsCaret = false;
				buf.append(delimiter).append(indent);
				// the white space between the caret and the bracket is dropped
				c.length = next - offset;
			} else if (before == '{' && after == 0 && isCloseBraces() && !isClosed(d, offset)) {
				c.caretOffset = offset + buf.length();
				c.shiftsCaret = false;
				buf.append(delimiter).append(indent).append('}');
			}
		} else {
			buf.append(indent);
		}
		c.text = buf.toString();
	}

	private void smartIndentClosingBrace(IDocument d, DocumentCommand c) throws BadLocationException {
		IRegion line = d.getLineInformationOfOffset(c.offset);
		for (int i = line.getOffset(); i < c.offset; i++) {
			if (!isBlank(d.getChar(i)))
				return;
		}
		int open = findOpening(d, c.offset - 1);
		if (open == -1)
			return;
		String indent = getIndentation(d, d.getLineInformationOfOffset(open));
		c.text = indent + c.text;
		c.length += c.offset - line.getOffset();
		c.offset = line.getOffset();
	}

	/** The offset of the '{' that a '}' after pos would close, or -1. */
	private int findOpening(IDocument d, int pos) throws BadLocationException {
		int depth = 0;
		for (int i = pos; i >= 0; i--) {
			if (!fPartitioner.valid(i))
				continue;
			char ch = d.getChar(i);
			if (ch == '}')
				depth++;
			else if (ch == '{') {
				if (depth == 0)
					return i;
				depth--;
			}
		}
		return -1;
	}

	/** Whether the braces of the whole document balance, taking the '{' before offset as open. */
	private boolean isClosed(IDocument d, int offset) throws BadLocationException {
		int depth = 0;
		int length = d.getLength();
		for (int i = 0; i < length; i++) {
			if (!fPartitioner.valid(i))
				continue;
			char ch = d.getChar(i);
			if (ch == '{')
				depth++;
			else if (ch == '}')
				depth--;
		}
		return depth <= 0;
	}

	private char previousCodeChar(IDocument d, int offset, int lineOffset) throws BadLocationException {
		for (int i = offset - 1; i >= lineOffset; i--) {
			char ch = d.getChar(i);
			if (!isBlank(ch) && fPartitioner.valid(i))
				return ch;
		}
		return 0;
	}

	private static char closing(char open) {
		switch (open) {
		case '{':
			return '}';
		case '(':
			return ')';
		default:
			return ']';
		}
	}

	private static boolean isBlank(char c) {
		return c == ' ' || c == '\t';
	}

	private static String getIndentation(IDocument d, IRegion line) throws BadLocationException {
		int i = line.getOffset();
		int end = i + line.getLength();
		while (i < end && isBlank(d.getChar(i)))
			i++;
		return d.get(line.getOffset(), i - line.getOffset());
	}

	private static boolean isCloseBraces() {
		JSPlugin plugin = JSPlugin.getDefault();
		return plugin == null || plugin.getPreferenceStore().getBoolean("closeBraces");
	}

	private static String getIndentUnit() {
		JSPlugin plugin = JSPlugin.getDefault();
		if (plugin != null) {
			IPreferenceStore store = plugin.getCombinedPreferenceStore();
			if (store.getBoolean("spacesForTabs")) {
				int width = store.getInt("tabWidth");
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < (width > 0 ? width : 4); i++)
					sb.append(' ');
				return sb.toString();
			}
		}
		return "\t";
	}
}
