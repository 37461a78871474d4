package com.rallemex.as.internal.compiler.lookup;

/**
 * Context handed unchanged through a traversal. Visitors subclass it to carry their scope.
 */
public class Frame {

	public Frame() {
	}
}
