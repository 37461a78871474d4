/*
 * Sorts completion proposals for display. Relevance comes from IRelevanceSupport or
 * TemplateProposal and is otherwise 0. Ties, or alphabetical mode, fall back to a case-insensitive
 * comparison of display strings.
 */
package com.rallemex.ui.text;

import java.util.Comparator;

import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.templates.TemplateProposal;

/**
 * Orders completion proposals by relevance (highest first), then by display string. With
 * alphabetical order only the display string counts.
 */
public class CompletionProposalComparator implements Comparator {

	private boolean fOrderAlphabetically;

	public CompletionProposalComparator() {
		this(false);
	}

	public CompletionProposalComparator(boolean orderAlphabetically) {
		fOrderAlphabetically = orderAlphabetically;
	}

	public int compare(Object o1, Object o2) {
		ICompletionProposal p1 = (ICompletionProposal) o1;
		ICompletionProposal p2 = (ICompletionProposal) o2;
		if (!fOrderAlphabetically) {
			int r1 = getRelevance(p1);
			int r2 = getRelevance(p2);
			if (r1 != r2)
				return r2 - r1;
		}
		return getSortKey(p1).compareToIgnoreCase(getSortKey(p2));
	}

	private static int getRelevance(ICompletionProposal p) {
		if (p instanceof IRelevanceSupport)
			return ((IRelevanceSupport) p).getRelevance();
		if (p instanceof TemplateProposal)
			return ((TemplateProposal) p).getRelevance();
		return 0;
	}

	private static String getSortKey(ICompletionProposal p) {
		String s = p.getDisplayString();
		// A null display string sorts as an empty one, ahead of any non-empty string.
		return s == null ? "" : s;
	}
}
