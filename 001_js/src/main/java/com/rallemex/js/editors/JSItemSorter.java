/*
 * Orders outline items: "prototype" first, then the scope placeholder, then non-functions before
 * functions, then by name.
 */
package com.rallemex.js.editors;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

public class JSItemSorter extends ViewerSorter {

	static int compareScope(JSItem e1, JSItem e2){
		if("prototype".equals(e1.name)) return -2;
		if("prototype".equals(e2.name)) return 2;
		if(JSItem.SCOPE.equals(e1.name)) return -1;
		if(JSItem.SCOPE.equals(e2.name)) return 1;
		return 0;
	}
	
	public int compare(Viewer viewer, Object e1, Object e2) {
		if(!(e1 instanceof JSItem)) return 0;
		if(!(e2 instanceof JSItem)) return 0;
		JSItem ji1 = (JSItem) e1;
		JSItem ji2 = (JSItem) e2;
		int v = compareScope(ji1, ji2);
		if(v == 0 && ji1.type != ji2.type){
			// Only the F_FUNCTION bit counts. Object (2) against function (1) gives 0 - 1 = -1, so
			// the object sorts first. Object against array gives 0, so names decide.
			v = (ji1.type & Item.F_FUNCTION) - (ji2.type & Item.F_FUNCTION);
		}
		return v == 0? ji1.name.compareTo(ji2.name) : v;
	}

}
