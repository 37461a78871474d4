package com.rallemex.js.model;

import org.eclipse.core.runtime.IPath;

/**
 * An editor that gives the lexer provider for an offset.
 */
public interface ILexerContext {
	public ILexerProvider getLexerProvider(int offset);

	public IPath getPath();
}
