/*
 * Unchecked exception that carries the compilation result and either the problem or the underlying
 * throwable that stopped the work; getMessage folds whichever is present into its text.
 */
package com.rallemex.as.internal.compiler.problem;

import com.rallemex.as.core.compiler.IProblem;
import com.rallemex.as.internal.compiler.CompilationResult;

/**
 * Unchecked signal that ends a parse or a traversal early. Visitors also throw it as a plain
 * "stop here".
 */
public class AbortCompilation extends RuntimeException {

	private static final long serialVersionUID = -2047226595083244852L;

	public CompilationResult compilationResult;

	public Throwable exception;

	public IProblem problem;

	public AbortCompilation() {
	}

	public AbortCompilation(CompilationResult compilationResult, IProblem problem) {
		this();
		this.compilationResult = compilationResult;
		this.problem = problem;
	}

	public AbortCompilation(CompilationResult compilationResult, Throwable exception) {
		this();
		this.compilationResult = compilationResult;
		this.exception = exception;
	}

	public String getMessage() {
		// The no-argument constructor leaves the base message null, so the text starts empty and
		// is followed by the problem's toString, else the cause's message, or the cause's toString
		// when that message is null.
		String message = super.getMessage();
		StringBuffer buffer = new StringBuffer(message == null ? "" : message); //$NON-NLS-1$
		if (problem != null) {
			buffer.append(problem);
		} else if (exception != null) {
			message = exception.getMessage();
			buffer.append(message == null ? exception.toString() : message);
		}
		return buffer.toString();
	}
}
