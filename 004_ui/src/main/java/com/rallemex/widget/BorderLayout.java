/*
 * An SWT layout that keeps one control per region index in a fixed array. layout first cuts
 * full-width north and south strips, then cuts west and east strips from the height that is left,
 * and gives the remaining rectangle to the centre. computeSize adds up the preferred sizes side by
 * side and stacked. A region counts only while its control is set, not disposed and visible, so a
 * hidden control takes no space and adds no spacing.
 */
package com.rallemex.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Lays out up to five controls: one per border region and the centre, which takes the space
 * left. The size given for a border region is a percentage of the composite's height (north,
 * south) or width (west, east); without one the control's preferred size is used.
 */
public class BorderLayout extends Layout {

	public static final int CENTER = 0;
	public static final int NORTH = 1;
	public static final int SOUTH = 2;
	public static final int WEST = 3;
	public static final int EAST = 4;

	/**
	 * Gap in pixels placed after each visible border control, between it and the remaining space.
	 */
	public int spacing = 2;

	private Control[] fControls = new Control[5];
	/**
	 * Percentage per region, indexed like fControls; -1 means the control's preferred size is
	 * used.
	 */
	private int[] fSizes = new int[] { -1, -1, -1, -1, -1 };

	public BorderLayout() {
	}

	/**
	 * Makes this the layout of the composite.
	 */
	public void attach(Composite composite) {
		composite.setLayout(this);
	}

	public void addLayoutControl(Control control, int region) {
		addLayoutControl(control, region, -1);
	}

	public void addLayoutControl(Control control, int region, int size) {
		// region must be one of the five constants, 0 to 4, or the array store throws. A second
		// control for the same region replaces the first.
		fControls[region] = control;
		fSizes[region] = size;
	}

	private boolean isVisible(int region) {
		Control control = fControls[region];
		return control != null && !control.isDisposed() && control.getVisible();
	}

	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		int width = 0;
		int height = 0;
		Point center = size(CENTER, wHint, hHint, flushCache);
		Point west = size(WEST, SWT.DEFAULT, hHint, flushCache);
		Point east = size(EAST, SWT.DEFAULT, hHint, flushCache);
		Point north = size(NORTH, wHint, SWT.DEFAULT, flushCache);
		Point south = size(SOUTH, wHint, SWT.DEFAULT, flushCache);
		// Width is west, centre and east side by side, plus spacing for each visible side. Height
		// is the tallest of the three. Both are then widened or heightened for the north and south
		// controls.
		width = west.x + center.x + east.x + (isVisible(WEST) ? spacing : 0) + (isVisible(EAST) ? spacing : 0);
		height = Math.max(center.y, Math.max(west.y, east.y));
		width = Math.max(width, Math.max(north.x, south.x));
		height += north.y + south.y + (isVisible(NORTH) ? spacing : 0) + (isVisible(SOUTH) ? spacing : 0);
		if (wHint != SWT.DEFAULT) {
			width = wHint;
		}
		if (hHint != SWT.DEFAULT) {
			height = hHint;
		}
		return new Point(width, height);
	}

	private Point size(int region, int wHint, int hHint, boolean flushCache) {
		if (!isVisible(region)) {
			return new Point(0, 0);
		}
		return fControls[region].computeSize(wHint, hHint, flushCache);
	}

	protected void layout(Composite composite, boolean flushCache) {
		Rectangle area = composite.getClientArea();
		int x = area.x;
		int y = area.y;
		int width = area.width;
		int height = area.height;

		if (isVisible(NORTH)) {
			// Percentages are taken of the whole client area, not of what earlier regions left.
			// With a height of 200, north at 10 and south at 20 get 20 and 40 pixels.
			int h = extent(NORTH, area.height, false, width, flushCache);
			fControls[NORTH].setBounds(x, y, width, h);
			y += h + spacing;
			height -= h + spacing;
		}
		if (isVisible(SOUTH)) {
			int h = extent(SOUTH, area.height, false, width, flushCache);
			// South is pinned to the bottom of the space left below north.
			fControls[SOUTH].setBounds(x, y + height - h, width, h);
			height -= h + spacing;
		}
		if (isVisible(WEST)) {
			int w = extent(WEST, area.width, true, height, flushCache);
			// The height left can go negative when the border strips exceed the area, so it is
			// clamped to zero here.
			fControls[WEST].setBounds(x, y, w, Math.max(height, 0));
			x += w + spacing;
			width -= w + spacing;
		}
		if (isVisible(EAST)) {
			int w = extent(EAST, area.width, true, height, flushCache);
			fControls[EAST].setBounds(x + width - w, y, w, Math.max(height, 0));
			width -= w + spacing;
		}
		if (isVisible(CENTER)) {
			fControls[CENTER].setBounds(x, y, Math.max(width, 0), Math.max(height, 0));
		}
	}

	/**
	 * The width (horizontal) or height of a border region: its percentage of the total, or the
	 * control's preferred extent.
	 */
	private int extent(int region, int total, boolean horizontal, int other, boolean flushCache) {
		int size = fSizes[region];
		if (size >= 0) {
			// Integer division rounds down: 25 percent of 203 gives 50.
			return total * size / 100;
		}
		Point p = horizontal ? fControls[region].computeSize(SWT.DEFAULT, other, flushCache)
				: fControls[region].computeSize(other, SWT.DEFAULT, flushCache);
		// A preferred extent is capped at the total, so one border control cannot exceed the whole
		// area.
		return Math.min(horizontal ? p.x : p.y, total);
	}
}
