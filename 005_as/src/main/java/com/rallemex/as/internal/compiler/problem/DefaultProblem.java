package com.rallemex.as.internal.compiler.problem;

import com.rallemex.as.core.compiler.IProblem;

public class DefaultProblem implements IProblem, ProblemSeverities {

	private char[] fileName;
	private int id;
	private int startPosition, endPosition, line;
	private int severity;
	private String[] arguments;
	private String message;

	public DefaultProblem(char[] originatingFileName, String message, int id, String[] stringArguments,
			int severity, int startPosition, int endPosition, int line) {
		this.fileName = originatingFileName;
		this.message = message;
		this.id = id;
		this.arguments = stringArguments;
		this.severity = severity;
		this.startPosition = startPosition;
		this.endPosition = endPosition;
		this.line = line;
	}

	public String[] getArguments() {
		return arguments;
	}

	public int getID() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	public char[] getOriginatingFileName() {
		return fileName;
	}

	public int getSourceEnd() {
		return endPosition;
	}

	public int getSourceLineNumber() {
		return line;
	}

	public int getSourceStart() {
		return startPosition;
	}

	public boolean isError() {
		return (severity & Error) != 0;
	}

	public boolean isWarning() {
		return (severity & Error) == 0;
	}

	public void setSourceEnd(int sourceEnd) {
		endPosition = sourceEnd;
	}

	public void setSourceLineNumber(int lineNumber) {
		line = lineNumber;
	}

	public void setSourceStart(int sourceStart) {
		startPosition = sourceStart;
	}

	public String toString() {
		String s = isError() ? "Pb(" : "Warning("; //$NON-NLS-1$ //$NON-NLS-2$
		return s + (id & 0xFFFFFF) + ") " + message + " [" + startPosition + ", " + endPosition //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ "] line " + line; //$NON-NLS-1$
	}
}
