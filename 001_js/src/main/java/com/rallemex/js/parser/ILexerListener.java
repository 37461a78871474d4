/*
 * Callbacks told before a lexer is dropped and after a replacement is built.
 */
package com.rallemex.js.parser;

import com.rallemex.as.internal.compiler.parser.BufferedScanner;

public interface ILexerListener
{
	public void lexerAboutToBeChanged();
	public void lexerChanged(BufferedScanner lexer);
}
