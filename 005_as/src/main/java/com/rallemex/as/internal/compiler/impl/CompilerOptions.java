package com.rallemex.as.internal.compiler.impl;

/**
 * Options of one parse. sourceLevel is a bit set read by the scanner: the low bits give the
 * JavaScript version (6 = JavaScript 1.6), bit 0x10 the class syntax of the declaration
 * dialect (5139 = the profile/ActionScript dialect).
 */
public class CompilerOptions {

	public static final int JS_1_5 = 5;
	public static final int JS_1_6 = 6;
	public static final int JS_1_7 = 7;
	public static final int JS_1_8 = 8;
	public static final int AS_3 = 5139;

	public static final String VERSION_1_5 = "1.5"; //$NON-NLS-1$
	public static final String VERSION_1_6 = "1.6"; //$NON-NLS-1$
	public static final String VERSION_1_7 = "1.7"; //$NON-NLS-1$
	public static final String VERSION_1_8 = "1.8"; //$NON-NLS-1$
	public static final String VERSION_AS = "as"; //$NON-NLS-1$

	public int sourceLevel = JS_1_6;

	/** Problems kept per unit; 0 or less keeps all. */
	public int maxProblemsPerUnit = 100;

	public boolean reportUnnecessaryTrailingComma = false;

	public boolean reportUnnecessaryTrailingCommaInArray = false;

	public boolean reportEmptyArrayElement = false;

	public CompilerOptions() {
	}

	/**
	 * "as" gives the declaration dialect, "1.5" .. "1.8" the JavaScript versions; anything else
	 * JavaScript 1.6.
	 */
	public static int versionToSourceLevel(String versionID) {
		if (VERSION_AS.equalsIgnoreCase(versionID))
			return AS_3;
		if (VERSION_1_5.equals(versionID))
			return JS_1_5;
		if (VERSION_1_6.equals(versionID))
			return JS_1_6;
		if (VERSION_1_7.equals(versionID))
			return JS_1_7;
		if (VERSION_1_8.equals(versionID))
			return JS_1_8;
		return JS_1_6;
	}

	public String toString() {
		return "sourceLevel=" + sourceLevel + ", maxProblemsPerUnit=" + maxProblemsPerUnit //$NON-NLS-1$ //$NON-NLS-2$
				+ ", reportUnnecessaryTrailingComma=" + reportUnnecessaryTrailingComma //$NON-NLS-1$
				+ ", reportUnnecessaryTrailingCommaInArray=" + reportUnnecessaryTrailingCommaInArray //$NON-NLS-1$
				+ ", reportEmptyArrayElement=" + reportEmptyArrayElement; //$NON-NLS-1$
	}
}
