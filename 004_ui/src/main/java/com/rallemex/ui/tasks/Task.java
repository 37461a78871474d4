package com.rallemex.ui.tasks;

/**
 * A task tag found in a file: its message, priority (an IMarker priority), 1-based line and
 * character range.
 */
public class Task {

	/** The kind of a task comment (a task marker). */
	public static final int TASK = 0;

	private int kind;
	private String message;
	private int priority;
	private int line;
	private int start;
	private int end;

	public Task(int kind, String message, int priority, int line, int start, int end) {
		this.kind = kind;
		this.message = message;
		this.priority = priority;
		this.line = line;
		this.start = start;
		this.end = end;
	}

	public int getKind() {
		return kind;
	}

	public String getMessage() {
		return message;
	}

	public int getPriority() {
		return priority;
	}

	public int getLine() {
		return line;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public String toString() {
		return message + " (line " + line + ")";
	}
}
