/*
 * Caches SWT colours by RGB and maps symbolic keys to RGB values. getColor(String) goes through
 * the key table to the colour cache, and dispose frees every colour created so far.
 */
package com.rallemex.ui.text;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Default colour manager: one colour per RGB, one display.
 */
public class ColorManager implements IColorManager {

	/**
	 * Key to RGB bindings; these stay in place across dispose.
	 */
	protected Map fKeyTable = new HashMap(10);
	protected Map fColorTable = new HashMap(10);

	public Color getColor(RGB rgb) {
		if (rgb == null)
			return null;
		Color color = (Color) fColorTable.get(rgb);
		if (color == null) {
			// Off the UI thread there is no current display, so the default display is used.
			color = new Color(Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault(), rgb);
			fColorTable.put(rgb, color);
		}
		return color;
	}

	public Color getColor(String key) {
		if (key == null)
			return null;
		RGB rgb = (RGB) fKeyTable.get(key);
		return getColor(rgb);
	}

	public void bindColor(String key, RGB rgb) {
		// The first binding wins; to change a key's RGB, unbind it first.
		if (!fKeyTable.containsKey(key))
			fKeyTable.put(key, rgb);
	}

	public void unbindColor(String key) {
		fKeyTable.remove(key);
	}

	public void dispose() {
		for (Iterator e = fColorTable.values().iterator(); e.hasNext();)
			((Color) e.next()).dispose();
		// After clearing, later lookups create fresh colours.
		fColorTable.clear();
	}
}
