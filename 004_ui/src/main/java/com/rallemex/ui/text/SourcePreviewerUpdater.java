/*
 * Keeps a preview viewer in step through two listeners that are registered for the viewer's
 * lifetime. A font-registry listener applies the current text font when it changes. A preference
 * listener lets an IConfigurable configuration adapt to a relevant change and then redraws. Both
 * are removed when the viewer's text widget is disposed.
 */
package com.rallemex.ui.text;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Control;

/**
 * Keeps a preview viewer in step with the preferences and the text font, until the viewer is
 * disposed.
 */
public class SourcePreviewerUpdater {

	public SourcePreviewerUpdater(final ISourceViewer viewer, final SourceViewerConfiguration configuration,
			final IPreferenceStore preferenceStore) {
		final IPropertyChangeListener fontListener = new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				if (JFaceResources.TEXT_FONT.equals(event.getProperty())) {
					Control control = viewer.getTextWidget();
					// The font registry is global and can notify after the widget is gone, so a
					// disposed or missing widget is skipped.
					if (control != null && !control.isDisposed())
						control.setFont(JFaceResources.getFont(JFaceResources.TEXT_FONT));
				}
			}
		};
		final IPropertyChangeListener propertyListener = new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				// A configuration that is not IConfigurable ignores preference changes entirely.
				if (configuration instanceof IConfigurable) {
					IConfigurable c = (IConfigurable) configuration;
					if (c.affectsTextPresentation(event)) {
						c.changeConfiguration(event);
						// Forces the viewer to recompute styling with the tokens the configuration
						// just changed.
						viewer.invalidateTextPresentation();
					}
				}
			}
		};
		// Requires the viewer's control to already exist; a null text widget here throws
		// NullPointerException.
		viewer.getTextWidget().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				preferenceStore.removePropertyChangeListener(propertyListener);
				JFaceResources.getFontRegistry().removeListener(fontListener);
			}
		});
		JFaceResources.getFontRegistry().addListener(fontListener);
		preferenceStore.addPropertyChangeListener(propertyListener);
	}
}
