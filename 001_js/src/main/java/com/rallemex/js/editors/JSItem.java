/*
 * Outline node whose children are kept in a map keyed by child name, so adding a child with a name
 * already present replaces the earlier one. A wrapped item acts as a fallback scope: getChild
 * looks in this node's map first, then down the wrap chain. merge copies another node's children
 * in, either overwriting or keeping existing names. Equality and ordering depend only on type and
 * name.
 */
package com.rallemex.js.editors;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.swt.graphics.Point;

public class JSItem implements Item {
	
	static final String SCOPE = "{...}";
	
	int type;
	String name;
	public Point range;

	private Map properties;
	private JSItem wrap;

	public JSItem() {
	}

	public JSItem(String name) {
		this.name = name;
	}

	public JSItem(JSItem wrap) {
		this.wrap = wrap;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}
	
	void setName(String name) {
		this.name = name;
	}

	public int compareTo(Object rhs) {
		JSItem ji = (JSItem) rhs;
		// name must be non-null here and in hashCode.
		if (this.type == ji.type)
			return name.compareTo(ji.name);
		return this.type - ji.type;
	}

	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj instanceof JSItem) {
			return compareTo(obj) == 0;
		}
		return false;
	}

	public int hashCode() {
		// Type goes into the high bits, ORed with the name hash; equal items share type and name,
		// so they hash alike.
		return type << 24 | name.hashCode();
	}

	/* (non-Javadoc)
	 * @see com.rallemex.js.editors.Item#hasChildren()
	 */
	public boolean hasChildren() {
		return properties != null && properties.size() > 0;
	}

	public void clear() {
		if(properties != null && properties.size() > 0){
			properties.clear();
		}
	}
	
	public void merge(JSItem ji, boolean override){
		Map oprops = ji.properties;
		if(oprops != null && oprops.size() > 0) {
			if(properties == null || properties.size() == 0) {
				// A fresh copy of the other map is taken, so later changes to either node's
				// children do not affect the other.
				this.properties = new HashMap(oprops);
			}else{
				if(override){
					this.properties.putAll(oprops);
				}else{
					for(Iterator itr = oprops.entrySet().iterator(); itr.hasNext();){
						Entry entry = (Entry) itr.next();
						Object key = entry.getKey();
						if(!properties.containsKey(key)) {
							properties.put(key, entry.getValue());
						}
					}
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.rallemex.js.editors.Item#getChildren()
	 */
	public Item[] getChildren() {
		if (properties != null && properties.size() > 0) {
			Item[] items = new Item[properties.size()];
			// Children come out in HashMap iteration order, not insertion order.
			properties.values().toArray(items);
			return items;
		}
		return NO_ITEM;
	}

	public void addChild(JSItem child) {
		if (properties == null) {
			properties = new HashMap();
		}
		properties.put(child.name, child);
	}
	
	public void remove(JSItem child) {
		if (properties != null) {
			properties.remove(child.name);
		}
	}
	
	public JSItem getChild(String name){
		JSItem ji = null;
		if(properties != null){
			ji = (JSItem) properties.get(name);
		}

		// A name found neither here nor in the wrap chain yields null.
		if(ji == null && wrap != null){
			return wrap.getChild(name);
		}
		return ji;
	}
	
	
}
