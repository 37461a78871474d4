/*
 * Collects resetable processors and calls reset on each, in registration order, whenever a content
 * assist session ends. Start and selection events are ignored.
 */
package com.rallemex.ui.text;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.contentassist.ContentAssistEvent;
import org.eclipse.jface.text.contentassist.ICompletionListener;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Resets the registered processors when a content assist session ends.
 */
public class CompletionListener implements ICompletionListener {

	private List fProcessors = new ArrayList();

	public void addProcessor(IResetable processor) {
		// Duplicates are kept, so a processor added twice is reset twice.
		fProcessors.add(processor);
	}

	public void assistSessionStarted(ContentAssistEvent event) {
	}

	public void assistSessionEnded(ContentAssistEvent event) {
		for (int i = 0; i < fProcessors.size(); i++) {
			((IResetable) fProcessors.get(i)).reset();
		}
	}

	public void selectionChanged(ICompletionProposal proposal, boolean smartToggle) {
	}
}
