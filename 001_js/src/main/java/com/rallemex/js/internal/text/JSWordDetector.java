/*
 * Detects words by Java identifier rules for rule-based scanners, and its static findWord returns
 * the region of identifier characters around a document offset.
 */
package com.rallemex.js.internal.text;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.rules.IWordDetector;

/**
 * A word detector for JavaScript.
 */
public class JSWordDetector implements IWordDetector {

    public static IRegion findWord(IDocument document, int offset) {
        // start stays -2 if the first read throws, for example at an offset equal to the document
        // length, which makes findWord return null.
        int start= -2;
        int end= -1;

        try {

            int pos= offset;
            char c;

            while (pos >= 0) {
                c= document.getChar(pos);
                if (!Character.isJavaIdentifierPart(c)) {
                    break;
                }
                --pos;
            }
            start= pos;

            pos= offset;
            int length= document.getLength();

            while (pos < length) {
                c= document.getChar(pos);
                if (!Character.isJavaIdentifierPart(c)) {
                    break;
                }
                ++pos;
            }
            end= pos;

        } catch (BadLocationException x) {
        }

        // start ends on the character before the word or at -1, and end just past the word.
        // Example: in a.bc at offset 3, start stops at 1 on the dot and end at 4, giving region
        // (2, 2); a non-identifier at the offset gives an empty region there.
        if (start >= -1 && end > -1) {
            if (start == offset && end == offset) {
                return new Region(offset, 0);
            } else if (start == offset) {
                return new Region(start, end - start);
            } else {
                return new Region(start +1, end - start -1);
            }
        }

        return null;
    }

    /*
     * @see org.eclipse.jface.text.rules.IWordDetector#isWordStart(char)
     */
    public boolean isWordStart(char c) {
        return Character.isJavaIdentifierStart(c);
    }

    /*
     * @see org.eclipse.jface.text.rules.IWordDetector#isWordPart(char)
     */
    public boolean isWordPart(char c) {
        return Character.isJavaIdentifierPart(c);
    }
}
