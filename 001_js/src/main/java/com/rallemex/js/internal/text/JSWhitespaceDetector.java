/*
 * Accepts as whitespace exactly the characters that Character.isWhitespace accepts, for rule-based
 * scanners.
 */
package com.rallemex.js.internal.text;

import org.eclipse.jface.text.rules.IWhitespaceDetector;

/**
 * A whitespace detector for JavaScript.
 */
public class JSWhitespaceDetector implements IWhitespaceDetector {

    public boolean isWhitespace(char c) {
        return Character.isWhitespace(c);
    }
}
