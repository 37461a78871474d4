package com.rallemex.ui.text;

import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * Shared colours for the scanners and viewers. Colours are owned by the manager; callers never
 * dispose them.
 */
public interface IColorManager extends ISharedTextColors {

	/**
	 * Returns the colour bound to the key, or <code>null</code>.
	 */
	Color getColor(String key);

	/**
	 * Binds the RGB to the key. An existing binding is kept.
	 */
	void bindColor(String key, RGB rgb);

	/**
	 * Removes the binding of the key.
	 */
	void unbindColor(String key);
}
