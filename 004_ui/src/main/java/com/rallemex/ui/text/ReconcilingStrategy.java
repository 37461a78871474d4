/*
 * Sends every reconcile entry point (dirty region, partition and initial) to one pass over the
 * participants, ignoring regions and the document. Participants run in registration order. The
 * pass stops when the progress monitor reports cancellation, and a runtime exception from one
 * participant is logged without stopping the rest.
 */
package com.rallemex.ui.text;

import com.rallemex.ui.internal.UIPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.reconciler.IReconcilingStrategyExtension;

/**
 * A whole-document reconciling strategy that lets its participants reconcile.
 */
public class ReconcilingStrategy implements IReconcilingStrategy, IReconcilingStrategyExtension {

	/**
	 * Holds participants in registration order; addParticipant skips any that are already equal to
	 * an entry.
	 */
	private List fParticipants = new ArrayList();
	private IProgressMonitor fMonitor;

	public void addParticipant(IReconcilingParticipant participant) {
		if (!fParticipants.contains(participant))
			fParticipants.add(participant);
	}

	public void setDocument(IDocument document) {
	}

	public void reconcile(DirtyRegion dirtyRegion, IRegion subRegion) {
		reconcile();
	}

	public void reconcile(IRegion partition) {
		reconcile();
	}

	public void setProgressMonitor(IProgressMonitor monitor) {
		fMonitor = monitor;
	}

	public void initialReconcile() {
		reconcile();
	}

	private void reconcile() {
		// Works on a snapshot, so a participant added during a pass is first called on the next
		// pass.
		Object[] participants = fParticipants.toArray();
		for (int i = 0; i < participants.length; i++) {
			// Cancellation is checked before each participant, so it takes effect between
			// participants, never inside one.
			if (fMonitor != null && fMonitor.isCanceled())
				return;
			try {
				((IReconcilingParticipant) participants[i]).reconcile();
			} catch (RuntimeException e) {
				UIPlugin.log(e);
			}
		}
	}
}
