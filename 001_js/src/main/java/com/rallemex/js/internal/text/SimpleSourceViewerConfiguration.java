/*
 * Configures a JavaScript source viewer that keeps everything it inherits from
 * JSSourceViewerConfiguration except content assist, reconciling and both text hover lookups,
 * building its parent from only a color manager and a preference store.
 */
package com.rallemex.js.internal.text;

import com.rallemex.js.text.JSSourceViewerConfiguration;
import com.rallemex.ui.text.IColorManager;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.source.ISourceViewer;

/**
 * A JavaScript source viewer configuration without content assist,
 * reconciling and text hovers.
 */

public class SimpleSourceViewerConfiguration extends JSSourceViewerConfiguration {
	public SimpleSourceViewerConfiguration(IColorManager colorManager, IPreferenceStore preferenceStore) {
		// Only the color manager and preference store are passed on, and the first and fourth
		// superclass arguments are null.
		super(null, colorManager, preferenceStore, null);
	}

	@Override
	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
		return null;
	}

	@Override
	public IReconciler getReconciler(ISourceViewer sourceViewer) {
		return null;
	}

	@Override
	public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType) {
		// Returning null here and in the three-argument variant leaves the viewer without a hover
		// for any content type or state mask.
		return null;
	}

	@Override
	public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType,
			int stateMask) {
		return null;
	}
}
