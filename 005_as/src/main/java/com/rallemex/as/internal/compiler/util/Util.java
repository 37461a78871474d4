/*
 * Finds line numbers by binary search over sorted separator positions.
 */
package com.rallemex.as.internal.compiler.util;

public class Util {

	public static String EMPTY_STRING = ""; //$NON-NLS-1$

	public static String LINE_SEPARATOR = System.getProperty("line.separator"); //$NON-NLS-1$

	/**
	 * Line number (1-based) of position, from the sorted line separator positions.
	 */
	public static final int getLineNumber(int position, int[] lineEnds, int g, int d) {
		if (lineEnds == null)
			return 1;
		if (d == -1)
			return 1;
		int m = g, start;
		// Example: with lineEnds {5, 12}, position 8 gives 2, position 5 gives 1 because a
		// separator belongs to its own line, and 20 gives 3.
		while (g <= d) {
			m = g + (d - g) / 2;
			if (position < (start = lineEnds[m])) {
				d = m - 1;
			} else if (position > start) {
				g = m + 1;
			} else {
				return m + 1;
			}
		}
		if (position < lineEnds[m]) {
			return m + 1;
		}
		return m + 2;
	}
}
