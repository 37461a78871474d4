/*
 * Turns Enter inside a quoted string into a split literal: a closing quote, " +", the newline, the
 * current line's indentation, two more tabs when the string does not start its line, then a
 * reopening quote. It acts only when the wrapStrings preference is on and smart mode is active.
 */
package com.rallemex.js.internal.text;

import com.rallemex.js.internal.JSPlugin;
import com.rallemex.ui.text.AutoEditStrategy;
import com.rallemex.util.Debug;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TextUtilities;

public class JSStringAutoIndentStrategy extends AutoEditStrategy {

    private static final char[] JOIN = new char[] { ' ', '+' };
    private static final char[] IDENT = new char[] { '\t', '\t' };

    public JSStringAutoIndentStrategy(String partitioning) {
        super(partitioning);
    }

    @Override
    public void customizeDocumentCommand(IDocument d, DocumentCommand c) {
        if (c.text == null) {
            return;
        }
        // A BadLocationException, such as reading before offset 0 at the very start of the
        // document, is logged and the command is left unchanged.
        if (JSPlugin.getDefault().getPreferenceStore().getBoolean("wrapStrings") &&
                isSmartMode()) {
            try {
                indentStringAfterNewLine(d, c);
            } catch (BadLocationException e) {
                Debug.debug(e);
            }

        }
    }

    private void indentStringAfterNewLine(IDocument d, DocumentCommand c) throws BadLocationException {
        if (isLineDelimiter(d, c.text)) {
            // A newline right after a backslash continues the literal on the next line, so the
            // command is left alone.
            if (d.getChar(c.offset - 1) == '\\') {
                return;
            }
            // check current string partition
            ITypedRegion curPartition = TextUtilities.getPartition(d, fPartitioning, c.offset, true);
            int curOffset = curPartition.getOffset();
            IRegion firstLine = d.getLineInformationOfOffset(curOffset);
            // The partition's first character is taken as the quote, and that same character both
            // closes and reopens the split string.
            char separator = d.getChar(curOffset);//" or '
            // create sb
            StringBuffer sb = new StringBuffer();
            sb.append(separator);
            sb.append(JOIN);
            sb.append(c.text);
            sb.append(getLineIndentation(d, c.offset));
            // indent only if the string does not start the line
            boolean indent = false;
            // Example: for x = "ab|cd" the x lies before the quote on its line, so Enter yields x
            // = "ab" + and then a new line with the indentation, two tabs and "cd".
            for (int i = curOffset - 1; i >= firstLine.getOffset(); i--) {
                if (!Character.isWhitespace(d.getChar(i))) {
                    indent = true;
                    break;
                }
            }
            if (indent) {
                sb.append(IDENT);
            }
            sb.append(separator);
            c.text = sb.toString();
        }
    }

}
