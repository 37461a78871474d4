/*
 * Tree node for the JSON outline, holding a kind code, a display name, an optional source range
 * and child nodes in the order they were added.
 */
package com.rallemex.js.editors;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.swt.graphics.Point;

public class JsonItem implements Item {

	private int type;
	private String name;
	/**
	 * Start offset and inclusive end offset in the document, or null when the node has none.
	 */
	public Point range;
	private List children;

	private int hash;
	
	public JsonItem(){}
	
	public JsonItem(int type, String name) {
		this.type = type;
		this.name = name;
	}
	
	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public void addChild(JsonItem child) {
		if(children == null) children = new ArrayList(4);
		children.add(child);
	}

	/**
	 * Returns a new array on each call, or the shared empty array when there are no children.
	 */
	public Item[] getChildren() {
		if (children != null && children.size() > 0) {
			Item[] items = new Item[children.size()];
			children.toArray(items);
			return items;
		}
		return Item.NO_ITEM;
	}

	public boolean hasChildren() {
		return children != null && children.size() > 0;
	}
	
	/**
	 * Equality uses type and name only and ignores range and children.
	 */
	public boolean equals(Object obj) {
		if(obj == this) return true;
		if(obj instanceof JsonItem) {
			JsonItem other = (JsonItem) obj;
			return type == other.type
					&& Objects.equals(name, other.name);
		}
		return false;
	}

	public int hashCode() {
		int h = hash;
		// The hash is cached in a field; a computed value of zero is worked out again on each
		// call.
		if (h == 0) {
			h = (type << 24 | name.hashCode());
			hash = h;
		}
		return h;
	}

	public void clear() {
		if(children != null && children.size() > 0) {
			children.clear();
		}
	}
}
