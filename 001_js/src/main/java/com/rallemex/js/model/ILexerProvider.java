package com.rallemex.js.model;

import com.rallemex.as.internal.compiler.parser.BufferedScanner;
import com.rallemex.js.parser.ScriptManager;

import org.eclipse.core.runtime.IPath;

/**
 * Gives the scanner, scopes and includes of one script.
 */
public interface ILexerProvider {
	public BufferedScanner getLexer();

	public IPath getPath();

	/**
	 * Never null for an editor.
	 */
	public Context getContext();

	public JSObject getGlobalForEdit();

	public JSObject getThisScope(JSObject baseScope);

	/**
	 * Null means the includes come from the ScriptManager.
	 */
	public String[] getIncludes();

	public BufferedScanner[] getScripts();

	public ScriptManager getManager();
}
