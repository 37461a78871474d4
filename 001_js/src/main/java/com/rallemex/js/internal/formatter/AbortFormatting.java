/*
 * Unchecked exception for abandoning formatting; the Throwable constructor copies its message and
 * keeps it in nestedException.
 */
package com.rallemex.js.internal.formatter;

public class AbortFormatting extends RuntimeException {
	Throwable nestedException;

	private static final long serialVersionUID = -5796507276311428526L;

	public AbortFormatting(String s) {
		super(s);
	}

	public AbortFormatting(Throwable e) {
		super(e.getMessage());
		this.nestedException = e;
	}
}
