/*
 * Wraps a slot holding a DOM class object as a tree node whose children come from scanning every
 * slot of the global object and whose members come from the class object and its "prototype"
 * property. A global slot counts as a child when its object's prototype is this class object,
 * giving a UIClass node, or when it is a DOMClass listing this class object among its interfaces,
 * giving a nested UIDOMClass node. hasChildren, getChildren and getMembers each compute once and
 * cache the result in fields. The global object is found through the parent chain, so setParent
 * must be called before the first of these calls.
 */
package com.rallemex.js.internal.views;

import com.rallemex.js.model.DOMClass;
import com.rallemex.js.model.ISlot;
import com.rallemex.js.model.JSObject;
import com.rallemex.js.model.ObjectImpl;
import com.rallemex.ui.UIItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.Image;

/**
 * <code>UIDOMClass</code> is ui wrapper for DOMClass
 * 
 */
public class UIDOMClass extends UIObject implements JSNode, Comparable {

    /**
     * Its object is the identity that global objects' prototypes and interfaces are compared
     * against.
     */
    private ISlot slot;

    /**
     * -1 means not yet counted; after the first hasChildren it holds the match count, so a count
     * of 0 is cached too.
     */
    private int count = -1;

    /**
     * Stays null until the first getChildren, then holds sorted nodes or NO_CHILDREN.
     */
    private UIItem[] children;

    private UIItem[] members;

    public UIDOMClass(ISlot slot) {
        this.slot = slot;
    }

    public String getName() {
        return this.slot.getObject().getClassName();
    }

    public Image getImage() {
        return UIGlobal.imgClass;
    }

    public boolean hasChildren() {
        // Counts with the same matching rule as getChildren but builds no nodes, so a tree can
        // decide whether to show an expander cheaply.
        if (count == -1) {
            count = 0;
            // count children
            JSObject obj = getGlobal();
            // With no global object (no UIContext ancestor, or a flat layout), the count stays 0.
            if (obj instanceof ObjectImpl) {
                Map<String, ISlot> props = ((ObjectImpl) obj).getSlots();
                if (props != null && props.size() > 0) {
                    JSObject proto = this.slot.getObject();
                    Iterator<ISlot> slots = props.values().iterator();
                    while (slots.hasNext()) {
                        ISlot slot = slots.next();
                        obj = slot.getObject();
                        if (obj != null) {
                            // Identity test, e.g. a global with slot A whose prototype is this
                            // class object and slot B, a DOMClass whose interfaces include it,
                            // gives a count of 2.
                            if (obj.getPrototype() != proto) {
                                if (obj instanceof DOMClass) {
                                    JSObject[] interfaces = ((DOMClass) obj).getInterfaces();
                                    if (interfaces != null) {
                                        for (int i = 0; i < interfaces.length; i++) {
                                            if (interfaces[i] == proto) {
                                                count++;
                                                // Stops at the first match so an interface listed
                                                // twice counts once.
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            else {
                                count++;
                            }
                        }
                    }
                }
            }
        }
        return count > 0;
    }

    public Object[] getChildren() {
        if (children == null) {
            JSObject obj = getGlobal();
            if (obj instanceof ObjectImpl) {
                Map<String, ISlot> props = ((ObjectImpl) obj).getSlots();
                if (props != null && props.size() > 0) {
                    JSObject proto = this.slot.getObject();
                    // Sized to the number of global slots, the most children there can be.
                    List<UIItem> list = new ArrayList<UIItem>(props.size());
                    Iterator<Map.Entry<String, ISlot>> iterator = props.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, ISlot> member = iterator.next();
                        ISlot slot = member.getValue();
                        obj = slot.getObject();
                        if (obj != null) {
                            UIObject child = null;
                            // check if obj's prototype is 'proto' (ctor is our class)
                            if (obj.getPrototype() == proto) {
                                // The global entry's key becomes the child's name, not the class
                                // name.
                                child = new UIClass(member.getKey(), slot);
                            }
                            else {
                                // otherwise check if the obj impl an interface
                                if (obj instanceof DOMClass) {
                                    JSObject[] interfaces = ((DOMClass) obj).getInterfaces();
                                    if (interfaces != null) {
                                        for (int i = 0; i < interfaces.length; i++) {
                                            if (interfaces[i] == proto) {
                                                // A nested UIDOMClass takes its name from its own
                                                // object's class name.
                                                child = new UIDOMClass(slot);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            if (child != null) {
                                // The child needs this parent link so its own getGlobal can walk
                                // up to the UIContext.
                                child.setParent(this);
                                list.add(child);
                            }
                        }
                    }
                    if (list.size() > 0) {
                        children = new UIItem[list.size()];
                        list.toArray(children);
                        // Sorted by the elements' compareTo implementations.
                        Arrays.sort(children);
                    }
                }
            }
            // An empty result is cached as NO_CHILDREN so the global scan is not repeated.
            if (children == null) {
                children = NO_CHILDREN;
            }
        }
        return children;
    }

    public boolean hasMembers() {
        return true;
    }

    public UIItem[] getMembers() {
        if (members == null) {
            JSObject obj = this.slot.getObject();
            if (obj instanceof ObjectImpl) {
                // Collects the class object's own members with 16 and then appends the prototype's
                // with 0; the list returned by the first call is passed into the second and may be
                // null.
                List<UIItem> list = UIClass.getMembers(null, this, obj, 16);
                // collect members on prototype
                obj = obj.getProperty("prototype");
                // A class object without a "prototype" property keeps only its own members.
                if (obj != null) {
                    list = UIClass.getMembers(list, this, obj, 0);
                }
                if (list != null && list.size() > 0) {
                    members = new UIItem[list.size()];
                    list.toArray(members);
                    Arrays.sort(members);
                }
            }
            if (members == null) {
                members = NO_CHILDREN;
            }
        }
        return members;
    }

    public int compareTo(Object object) {
        // Orders by name; the argument must be a UIItem or the cast throws ClassCastException.
        return getName().compareTo(((UIItem) object).getName());
    }

    
    ///////////////////////////////////////////////////////////////////////////
    //
    //  IMPLEMENTATION protected methods
    //
    ///////////////////////////////////////////////////////////////////////////
    
    protected ISlot getSlot() {
        return slot;
    }
}
