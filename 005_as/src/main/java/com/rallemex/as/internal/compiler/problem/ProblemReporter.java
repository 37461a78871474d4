/*
 * Turns parser and scanner diagnostics into problems: each reporting method picks a problem id and
 * its arguments, and handle computes the severity, line number and problem object, records it in
 * the unit's result and, for errors, marks the context and may abort. The short handle form reads
 * its context and result from referenceContext, so it reports against whatever unit that field
 * holds at call time. The three optional literal checks are gated by CompilerOptions flags and
 * come out as warnings.
 */
package com.rallemex.as.internal.compiler.problem;

import com.rallemex.as.core.compiler.IProblem;
import com.rallemex.as.internal.compiler.CompilationResult;
import com.rallemex.as.internal.compiler.IErrorHandlingPolicy;
import com.rallemex.as.internal.compiler.IProblemFactory;
import com.rallemex.as.internal.compiler.impl.CompilerOptions;
import com.rallemex.as.internal.compiler.impl.ReferenceContext;
import com.rallemex.as.internal.compiler.util.Util;

/**
 * Records problems in the compilation result of the reference context. The parser sets
 * referenceContext before it reports (the unit being parsed); without one a problem is only
 * raised when the policy stops on the first error.
 */
public class ProblemReporter implements ProblemSeverities {

	/**
	 * Asked on each error whether to stop with an AbortCompilation.
	 */
	public IErrorHandlingPolicy policy;

	public IProblemFactory problemFactory;

	/** The options given to the constructor, the same object. */
	public CompilerOptions options;

	public ReferenceContext referenceContext;

	public ProblemReporter(IErrorHandlingPolicy policy, CompilerOptions options, IProblemFactory problemFactory) {
		this.policy = policy;
		this.options = options;
		this.problemFactory = problemFactory;
	}

	/**
	 * Error for syntax and scanner problems, warning for the optional literal checks.
	 */
	public int computeSeverity(int problemId) {
		// Only these three ids are warnings; every other id, including unknown ones, is an Error,
		// and Ignore is never returned here.
		switch (problemId) {
		case IProblem.UnnecessaryTrailingComma:
		case IProblem.UnnecessaryTrailingCommaInArray:
		case IProblem.EmptyArrayElement:
			return Warning;
		}
		return Error;
	}

	public void handle(int problemId, String[] arguments, int problemStartPosition, int problemEndPosition) {
		handle(problemId, arguments, computeSeverity(problemId), problemStartPosition, problemEndPosition,
				referenceContext, referenceContext == null ? null : referenceContext.compilationResult());
	}

	public void handle(int problemId, String[] problemArguments, int severity, int problemStartPosition,
			int problemEndPosition, ReferenceContext context, CompilationResult unitResult) {
		// Ignore can only arrive through this long form, with a severity chosen by the caller.
		if (severity == Ignore)
			return;
		int lineNumber = 0;
		if (unitResult != null && unitResult.lineSeparatorPositions != null) {
			int[] lineEnds = unitResult.lineSeparatorPositions;
			lineNumber = Util.getLineNumber(problemStartPosition, lineEnds, 0, lineEnds.length - 1);
		}
		IProblem problem = problemFactory.createProblem(unitResult == null ? null : unitResult.getFileName(),
				problemId, problemArguments, severity, problemStartPosition, problemEndPosition, lineNumber);
		// A null problem from the factory ends handling: nothing is recorded, tagged or thrown.
		if (problem == null)
			return;
		if (unitResult != null)
			unitResult.record(problem);
		// Warnings (severity 0) stop after recording; errors tag the context even when the policy
		// proceeds.
		if ((severity & Error) != 0) {
			if (context != null)
				context.tagAsHavingErrors();
			if (policy.stopOnFirstError()) {
				if (context != null)
					context.abort(AbortCompilation, problem);
				throw new AbortCompilation(unitResult, problem);
			}
		}
	}

	/**
	 * Unexpected token: expected names the tokens that would fit, null or empty when there is no
	 * suggestion.
	 */
	public void parseError(int startPosition, int endPosition, String currentTokenSource, String[] expected) {
		if (expected == null || expected.length == 0) {
			handle(IProblem.ParsingErrorNoSuggestion, new String[] { currentTokenSource }, startPosition, endPosition);
			return;
		}
		// Each suggestion is wrapped in double quotes and joined with a comma and a space, so two
		// suggestions x and y give "x", "y" as the second argument.
		StringBuffer list = new StringBuffer(20);
		for (int i = 0; i < expected.length; i++) {
			if (i > 0)
				list.append(", "); //$NON-NLS-1$
			list.append('"').append(expected[i]).append('"');
		}
		handle(IProblem.ParsingError, new String[] { currentTokenSource, list.toString() }, startPosition,
				endPosition);
	}

	public void parseErrorInsertToComplete(int startPosition, int endPosition, String inserted, String completed) {
		handle(IProblem.ParsingErrorInsertToComplete, new String[] { inserted, completed }, startPosition,
				endPosition);
	}

	public void parseErrorUnexpectedEnd(int startPosition, int endPosition, String lastTokenSource) {
		handle(IProblem.ParsingErrorUnexpectedEOF, new String[] { lastTokenSource }, startPosition, endPosition);
	}

	/**
	 * Scanner problem by its error name (the InvalidInputException message), e.g.
	 * "Unterminated_String".
	 */
	public void scannerError(int startPosition, int endPosition, String errorTokenName) {
		// A name not matched below stays the generic InvalidInput, and the name itself is always
		// passed as the message argument.
		int id = IProblem.InvalidInput;
		if ("Invalid_Hexa_Literal".equals(errorTokenName)) //$NON-NLS-1$
			id = IProblem.InvalidHexa;
		else if ("Invalid_Unicode_Escape".equals(errorTokenName)) //$NON-NLS-1$
			id = IProblem.InvalidUnicodeEscape;
		else if ("Invalid_Float_Literal".equals(errorTokenName)) //$NON-NLS-1$
			id = IProblem.InvalidFloat;
		else if ("Invalid_Character_Constant".equals(errorTokenName)) //$NON-NLS-1$
			id = IProblem.InvalidCharacterConstant;
		else if ("Unterminated_String".equals(errorTokenName)) //$NON-NLS-1$
			id = IProblem.UnterminatedString;
		else if ("Unterminated_Comment".equals(errorTokenName)) //$NON-NLS-1$
			id = IProblem.UnterminatedComment;
		else if ("Unterminated_RegExp".equals(errorTokenName)) //$NON-NLS-1$
			id = IProblem.UnterminatedRegExp;
		else if ("Ending_Of_File".equals(errorTokenName) || "EOF".equals(errorTokenName)) //$NON-NLS-1$ //$NON-NLS-2$
			id = IProblem.EndOfSource;
		handle(id, new String[] { errorTokenName }, startPosition, endPosition);
	}

	public void unnecessaryTrailingComma(int startPosition, int endPosition) {
		// Reported only when the option is on; as a warning it never marks the context as having
		// errors and never aborts.
		if (options.reportUnnecessaryTrailingComma)
			handle(IProblem.UnnecessaryTrailingComma, null, startPosition, endPosition);
	}

	public void unnecessaryTrailingCommaInArray(int startPosition, int endPosition) {
		if (options.reportUnnecessaryTrailingCommaInArray)
			handle(IProblem.UnnecessaryTrailingCommaInArray, null, startPosition, endPosition);
	}

	public void emptyArrayElement(int startPosition, int endPosition) {
		if (options.reportEmptyArrayElement)
			handle(IProblem.EmptyArrayElement, null, startPosition, endPosition);
	}
}
