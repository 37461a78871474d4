package com.rallemex.ui.text;

import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * An object whose configuration follows preference changes (viewer configurations, scanners).
 */
public interface IConfigurable {

	/**
	 * Returns whether the event changes how text is presented.
	 */
	boolean affectsTextPresentation(PropertyChangeEvent event);

	/**
	 * Adapts the configuration to the changed preference.
	 */
	void changeConfiguration(PropertyChangeEvent event);
}
