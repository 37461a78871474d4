package com.rallemex.as.internal.compiler.impl;

import com.rallemex.as.core.compiler.IProblem;
import com.rallemex.as.internal.compiler.CompilationResult;

/**
 * What problems are reported against (the compilation unit being parsed).
 */
public interface ReferenceContext {

	void abort(int abortLevel, IProblem problem);

	CompilationResult compilationResult();

	void tagAsHavingErrors();
}
