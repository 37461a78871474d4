/*
 * Contract for outline tree nodes: a name, children, and a type made of F_ bit flags.
 */
package com.rallemex.js.editors;

public interface Item {

	static final int F_FUNCTION = 1;
	static final int F_OBJECT = 2;
	static final int F_ARRAY = 4;

	static Item[] NO_ITEM = new Item[0];

	int getType();

	String getName();

	Item[] getChildren();

	boolean hasChildren();

}
