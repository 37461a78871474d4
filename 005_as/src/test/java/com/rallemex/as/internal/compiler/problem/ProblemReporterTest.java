/*
 * Checks how the problem reporter records problems into the compilation result of the unit set as
 * its reference context. Syntax and scanner errors come back sorted by start position with their
 * messages, and they mark the unit to stop further work. Optional checks report only when their
 * option is on, and then only as warnings that leave the unit going. Problems past the per-unit
 * limit are dropped. Each test builds a reporter that proceeds with all problems and must wire it
 * to a fresh unit through the helper before reporting anything.
 */
package com.rallemex.as.internal.compiler.problem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.rallemex.as.core.compiler.CharOperation;
import com.rallemex.as.core.compiler.IProblem;
import com.rallemex.as.internal.compiler.CompilationResult;
import com.rallemex.as.internal.compiler.DefaultErrorHandlingPolicies;
import com.rallemex.as.internal.compiler.ast.CompilationUnitDeclaration;
import com.rallemex.as.internal.compiler.impl.CompilerOptions;

public class ProblemReporterTest {

	/**
	 * Problems reported later land in the result of the unit returned here, because the unit
	 * becomes the reporter's reference context; the last argument of the result is the problem
	 * limit.
	 */
	private CompilationUnitDeclaration unit(ProblemReporter reporter, int max) {
		CompilationResult result = new CompilationResult(CharOperation.NO_CHAR, 1, 1, max);
		CompilationUnitDeclaration unit = new CompilationUnitDeclaration(reporter, result, 30);
		reporter.referenceContext = unit;
		return unit;
	}

	@Test
	public void syntaxErrorsAreRecordedWithPositionsAndMessages() {
		CompilerOptions options = new CompilerOptions();
		ProblemReporter reporter = new ProblemReporter(DefaultErrorHandlingPolicies.proceedWithAllProblems(), options,
				new DefaultProblemFactory());
		CompilationUnitDeclaration unit = unit(reporter, options.maxProblemsPerUnit);
		reporter.parseError(22, 24, "foo", new String[] { ";" });
		reporter.scannerError(12, 15, "Unterminated_String");
		IProblem[] problems = unit.compilationResult.getProblems();
		assertEquals(2, problems.length);
		// sorted by start
		assertEquals(12, problems[0].getSourceStart());
		assertEquals("String literal is not properly closed by a matching quote", problems[0].getMessage());
		assertEquals(22, problems[1].getSourceStart());
		assertEquals(24, problems[1].getSourceEnd());
		// The message is built from the offending token and the single expected token passed
		// above.
		assertEquals("Syntax error on token \"foo\", \";\" expected", problems[1].getMessage());
		assertTrue(problems[1].isError());
		// Any error sets this flag; the warning-only test below checks that it stays false.
		assertTrue(unit.ignoreFurtherInvestigation);
	}

	@Test
	public void optionalChecksReportOnlyWhenSwitchedOnAndAsWarnings() {
		CompilerOptions options = new CompilerOptions();
		ProblemReporter reporter = new ProblemReporter(DefaultErrorHandlingPolicies.proceedWithAllProblems(), options,
				new DefaultProblemFactory());
		// A limit of 0 here does not stop the single warning from being kept, as the assertions
		// below require.
		CompilationUnitDeclaration unit = unit(reporter, 0);
		reporter.unnecessaryTrailingComma(3, 3);
		// With the option off, the call records nothing, and getProblems then gives null rather
		// than an empty array.
		assertNull(unit.compilationResult.getProblems());
		options.reportUnnecessaryTrailingComma = true;
		reporter.unnecessaryTrailingComma(3, 3);
		IProblem[] problems = unit.compilationResult.getProblems();
		assertEquals(1, problems.length);
		assertFalse(problems[0].isError());
		assertTrue(!unit.ignoreFurtherInvestigation);
	}

	@Test
	public void problemsBeyondTheLimitAreDropped() {
		ProblemReporter reporter = new ProblemReporter(DefaultErrorHandlingPolicies.proceedWithAllProblems(),
				new CompilerOptions(), new DefaultProblemFactory());
		CompilationUnitDeclaration unit = unit(reporter, 2);
		// Four errors at positions 0 to 3 with no expected tokens, of which only two fit under the
		// limit of 2.
		for (int i = 0; i < 4; i++)
			reporter.parseError(i, i, "x", null);
		assertEquals(2, unit.compilationResult.getProblems().length);
	}
}
