/*
 * Orders outline items first by scope and then by start offset; elements that are not JSItem, and
 * items without a range, compare as equal.
 */
package com.rallemex.js.editors;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.graphics.Point;

public class SourcePositionSorter extends ViewerSorter {

    public int compare(Viewer viewer, Object e1, Object e2) {
    	if(!(e1 instanceof JSItem)) return 0;
    	if(!(e2 instanceof JSItem)) return 0;
    	
    	JSItem item1 = (JSItem) e1;
    	JSItem item2 = (JSItem) e2;
    	
    	int diff = JSItemSorter.compareScope(item1, item2);
    	
    	if(diff != 0) return diff;
    	
    	Point range1 = item1.range;
    	if (range1 == null) 
    		return 0;
    	
    	Point range2 = item2.range;
    	if (range2 == null) 
    		return 0;
    	
	    // Example: start offsets of 40 and 12 give 28, which puts the second item first.
	    return range1.x - range2.x;
    }
}
