/*
 * Immutable problem record holding the message, id, severity, source range and line.
 */
package com.rallemex.as.internal.compiler.problem;

import com.rallemex.as.core.compiler.IProblem;

public class DefaultProblem implements IProblem, ProblemSeverities {

	private int id;
	private int startPosition, endPosition, line;
	private int severity;
	private String message;

	public DefaultProblem(String message, int id, int severity, int startPosition, int endPosition, int line) {
		this.message = message;
		this.id = id;
		this.severity = severity;
		this.startPosition = startPosition;
		this.endPosition = endPosition;
		this.line = line;
	}

	public String getMessage() {
		return message;
	}

	public int getSourceEnd() {
		return endPosition;
	}

	public int getSourceStart() {
		return startPosition;
	}

	public boolean isError() {
		// Warning is 0 and Error is bit 1, so any severity with that bit set, such as 1 or 3,
		// counts as an error.
		return (severity & Error) != 0;
	}

	public String toString() {
		String s = isError() ? "Pb(" : "Warning("; //$NON-NLS-1$ //$NON-NLS-2$
		// The id prints with its top byte masked off, the same key the factory uses to look up
		// messages.
		return s + (id & 0xFFFFFF) + ") " + message + " [" + startPosition + ", " + endPosition //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ "] line " + line; //$NON-NLS-1$
	}
}
