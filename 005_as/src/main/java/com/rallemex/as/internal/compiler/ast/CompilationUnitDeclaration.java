/*
 * The root node of one parsed source, holding its top-level statements. As a ReferenceContext it
 * takes part in problem reporting: abort throws AbortCompilation carrying this unit's result and
 * the problem, and tagAsHavingErrors sets ignoreFurtherInvestigation. Traversal visits the root,
 * then each non-null top-level statement in order.
 */
package com.rallemex.as.internal.compiler.ast;

import com.rallemex.as.core.compiler.IProblem;
import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.CompilationResult;
import com.rallemex.as.internal.compiler.impl.ReferenceContext;
import com.rallemex.as.internal.compiler.lookup.Frame;
import com.rallemex.as.internal.compiler.problem.AbortCompilation;
import com.rallemex.as.internal.compiler.problem.ProblemReporter;

/**
 * Root of a parsed program. Problems found while parsing go to compilationResult.
 */
public class CompilationUnitDeclaration extends ASTNode implements ReferenceContext {

	public Statement[] statements;

	public boolean ignoreFurtherInvestigation = false;

	public CompilationResult compilationResult;

	public ProblemReporter problemReporter;

	public CompilationUnitDeclaration(ProblemReporter problemReporter, CompilationResult compilationResult,
			int sourceLength) {
		this.problemReporter = problemReporter;
		this.compilationResult = compilationResult;
		// by definition of a compilation unit....
		sourceStart = 0;
		// The span is the whole source: a 10-character source covers offsets 0 to 9, and an empty
		// one gives sourceEnd -1.
		sourceEnd = sourceLength - 1;
	}

	public void abort(int abortLevel, IProblem problem) {
		// abortLevel is not used, so every level throws the same exception; it carries
		// compilationResult, and through it the problems recorded so far.
		throw new AbortCompilation(compilationResult, problem);
	}

	public CompilationResult compilationResult() {
		return compilationResult;
	}

	public void tagAsHavingErrors() {
		// Only sets the flag; nothing in this class reads it.
		ignoreFurtherInvestigation = true;
	}

	public void traverse(ASTVisitor visitor, Frame frame) {
		if (visitor.visit(this, frame)) {
			if (statements != null) {
				for (int i = 0, length = statements.length; i < length; i++) {
					if (statements[i] != null)
						statements[i].traverse(visitor, frame);
				}
			}
		}
		visitor.endVisit(this, frame);
	}
}
