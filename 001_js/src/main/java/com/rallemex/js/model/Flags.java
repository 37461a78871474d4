/*
 * Bit masks that are combined with OR into one int and tested by the helpers below, each true when
 * its bit is set: for 18 (READONLY | STATIC), isReadonly and isStatic hold but isPrivate does not.
 */
package com.rallemex.js.model;

/**
 * Bits of ISlot.getFlags() and Param.getFlags().
 */
public final class Flags {
	public static final int READONLY = 2;
	public static final int PRIVATE = 8;
	public static final int STATIC = 16;
	public static final int PROTECTED = 32;
	public static final int DEPRECATED = 64;
	public static final int OPTIONAL_CONFIG = 1024;
	public static final int PROTOTYPE = 0x100000;
	public static final int GENERATED = 0x200000;
	public static final int HIDDEN = 0x400000;

	// parameter flags
	public static final int P_IN = 0x40;
	/**
	 * Parameter bits share values with slot bits: P_IN above equals DEPRECATED and P_OPTIONAL
	 * equals OPTIONAL_CONFIG, so a flags value means something only against the set it came from.
	 */
	public static final int P_OUT = 0x80;
	public static final int P_ARRAY = 0x100;
	public static final int P_REST = 0x200;
	public static final int P_OPTIONAL = 0x400;

	private Flags() {
	}

	public static boolean isReadonly(int flags) {
		return (flags & READONLY) != 0;
	}

	public static boolean isPrivate(int flags) {
		return (flags & PRIVATE) != 0;
	}

	public static boolean isStatic(int flags) {
		return (flags & STATIC) != 0;
	}

	public static boolean isDeprecated(int flags) {
		return (flags & DEPRECATED) != 0;
	}

	public static boolean isPrototype(int flags) {
		return (flags & PROTOTYPE) != 0;
	}
}
