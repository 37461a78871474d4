package com.rallemex.ui.text;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.swt.graphics.Point;
import org.junit.Test;

public class CompletionProposalComparatorTest {

	private static class Proposal implements ICompletionProposal, IRelevanceSupport {
		private String name;
		private int relevance;

		Proposal(String name, int relevance) {
			this.name = name;
			this.relevance = relevance;
		}

		public int getRelevance() {
			return relevance;
		}

		public void setRelevance(int relevance) {
			this.relevance = relevance;
		}

		public String getDisplayString() {
			return name;
		}

		public void apply(IDocument document) {
		}

		public Point getSelection(IDocument document) {
			return null;
		}

		public String getAdditionalProposalInfo() {
			return null;
		}

		public org.eclipse.swt.graphics.Image getImage() {
			return null;
		}

		public org.eclipse.jface.text.contentassist.IContextInformation getContextInformation() {
			return null;
		}
	}

	private static String names(ICompletionProposal[] ps) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < ps.length; i++)
			sb.append(ps[i].getDisplayString()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void ordersByRelevanceThenName() {
		ICompletionProposal[] ps = { new Proposal("beta", 1), new Proposal("Alpha", 1), new Proposal("zeta", 5),
				new CompletionProposal("gamma", 0, 0, 0) };
		Arrays.sort(ps, new CompletionProposalComparator());
		assertEquals("zeta Alpha beta gamma", names(ps));
	}

	@Test
	public void alphabeticalOrderIgnoresRelevance() {
		ICompletionProposal[] ps = { new Proposal("beta", 1), new Proposal("Alpha", 1), new Proposal("zeta", 5) };
		Arrays.sort(ps, new CompletionProposalComparator(true));
		assertEquals("Alpha beta zeta", names(ps));
	}
}
