package com.rallemex.util;

/**
 * An element that gives source text when it is dragged into an editor.
 */
public interface IDragSource {

	String toSource();
}
