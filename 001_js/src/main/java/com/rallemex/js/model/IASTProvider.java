/*
 * Supplies the parsed compilation unit and lets listeners register to be told when it changes.
 */
package com.rallemex.js.model;

import com.rallemex.as.internal.compiler.ast.CompilationUnitDeclaration;

public interface IASTProvider {
	public CompilationUnitDeclaration getCompilationUnitDeclaration();

	public void addASTListener(IASTListener listener);

	public void removeASTListener(IASTListener listener);
}
