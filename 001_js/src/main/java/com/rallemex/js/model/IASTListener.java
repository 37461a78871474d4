package com.rallemex.js.model;

import com.rallemex.as.internal.compiler.ast.CompilationUnitDeclaration;

public interface IASTListener {
	public void astAboutToBeChanged();

	/**
	 * unit may be null when parsing failed.
	 */
	public void astChanged(CompilationUnitDeclaration unit);
}
