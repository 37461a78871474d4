/*
 * Builds the problem objects the reporter records, and their messages, from a problem id and its
 * string arguments.
 */
package com.rallemex.as.internal.compiler;

import com.rallemex.as.core.compiler.IProblem;

/**
 * Creates the problems the problem reporter records.
 */
public interface IProblemFactory {

	IProblem createProblem(char[] originatingFileName, int problemId, String[] problemArguments, int severity,
			int startPosition, int endPosition, int lineNumber);

	String getLocalizedMessage(int problemId, String[] problemArguments);
}
