package com.rallemex.as.internal.compiler;

import com.rallemex.as.core.compiler.IProblem;

/**
 * The problems recorded while one unit is parsed.
 */
public class CompilationResult {

	public IProblem[] problems;

	public int problemCount;

	public char[] fileName;

	public int unitIndex, totalUnitsKnown;

	public int maxProblemsPerUnit;

	/** Line separator positions, when known; used for line numbers. */
	public int[] lineSeparatorPositions;

	public boolean hasBeenAccepted = false;

	public CompilationResult(char[] fileName, int unitIndex, int totalUnitsKnown, int maxProblemsPerUnit) {
		this.fileName = fileName;
		this.unitIndex = unitIndex;
		this.totalUnitsKnown = totalUnitsKnown;
		this.maxProblemsPerUnit = maxProblemsPerUnit;
	}

	public char[] getFileName() {
		return fileName;
	}

	/**
	 * The recorded problems in source order, or null when there are none.
	 */
	public IProblem[] getProblems() {
		if (problemCount == 0)
			return null;
		if (problems.length != problemCount)
			System.arraycopy(problems, 0, problems = new IProblem[problemCount], 0, problemCount);
		// insertion sort on start, problems arrive nearly in order
		for (int i = 1; i < problemCount; i++) {
			IProblem p = problems[i];
			int j = i - 1;
			while (j >= 0 && problems[j].getSourceStart() > p.getSourceStart()) {
				problems[j + 1] = problems[j];
				j--;
			}
			problems[j + 1] = p;
		}
		return problems;
	}

	/**
	 * Adds a problem. Past maxProblemsPerUnit (when positive) further problems are dropped.
	 */
	public void record(IProblem newProblem) {
		if (maxProblemsPerUnit > 0 && problemCount >= maxProblemsPerUnit)
			return;
		if (problemCount == 0) {
			problems = new IProblem[5];
		} else if (problemCount == problems.length) {
			System.arraycopy(problems, 0, problems = new IProblem[problemCount * 2], 0, problemCount);
		}
		problems[problemCount++] = newProblem;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		if (fileName != null)
			buffer.append("Filename : ").append(fileName).append('\n'); //$NON-NLS-1$
		for (int i = 0; i < problemCount; i++)
			buffer.append(problems[i]).append('\n');
		return buffer.toString();
	}
}
