package com.rallemex.ui.text;

/**
 * Takes part in reconciling: called after the document was reconciled.
 */
public interface IReconcilingParticipant {

	void reconcile();
}
