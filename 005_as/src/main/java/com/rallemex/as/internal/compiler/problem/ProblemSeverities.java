/*
 * Severity codes; Error is tested as a bit, and Ignore suppresses reporting.
 */
package com.rallemex.as.internal.compiler.problem;

public interface ProblemSeverities {

	final int Ignore = 256;
	final int Warning = 0;
	final int Error = 1;

	final int AbortCompilation = 2;
}
