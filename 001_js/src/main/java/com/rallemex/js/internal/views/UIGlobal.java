/*
 * Tree node labelled "Global" whose children are not computed but supplied from outside through
 * setChildren. It also holds the class icon used by UIDOMClass.
 */
package com.rallemex.js.internal.views;

import com.rallemex.js.internal.JSImages;
import com.rallemex.ui.UIItem;

import org.eclipse.swt.graphics.Image;

/**
 * <code>UIGlobal</code> is ui wrapper for global object.
 * 
 */
public class UIGlobal implements UIItem {

    static Image imgGlobal = JSImages.get("c.s.js.global_var_obj.gif");

    static Image imgClass = JSImages.get("c.s.js.class_obj.gif");

    private UIItem parent;

    private Object[] children;

    public UIGlobal(UIItem parent) {
        this.parent = parent;
    }

    public Image getImage() {
        return imgGlobal;
    }

    public String getName() {
        return "Global";
    }

    public Object getParent() {
        return parent;
    }

    public boolean hasChildren() {
        // Matches getChildren, which returns NO_CHILDREN while no array has been set.
        return children != null && children.length > 0;
    }

    public Object[] getChildren() {
        return children == null ? NO_CHILDREN : children;
    }

    public void setChildren(Object[] array) {
        this.children = array;
    }

}
