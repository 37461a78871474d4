/*
 * Tree node for one class-like JavaScript function held in a slot. Its children are class nodes
 * for global slots whose object's prototype is this node's function object. Its members, shown in
 * the member table, are the function's own slots marked with flag 16 plus the slots of its
 * prototype property. hasChildren, getChildren and getMembers each compute once and cache the
 * result; -1 or null means not yet computed, and NO_CHILDREN stands for none.
 */
package com.rallemex.js.internal.views;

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

public class UIClass extends UIObject implements JSNode, Comparable {

    private String name;
    private ISlot slot;
    /**
     * -1 until hasChildren first counts; after that, the number of matching global slots.
     */
    private int count = -1;
    private UIItem[] children;
    private UIItem[] members;

    public UIClass(String n, ISlot sl) {
        super();
        name = n;
        slot = sl;
    }

    public String getName() {
        return name;
    }

    public Image getImage() {
        return UIGlobal.imgClass;
    }

    /**
     * Counts matches without building nodes, and caches the count separately from the children
     * array.
     */
    public boolean hasChildren() {
        if (count == -1) {
            count = 0;
            JSObject global = getGlobal();
            if (global instanceof ObjectImpl) {
                Map slots = ((ObjectImpl) global).getSlots();
                if (slots != null && slots.size() > 0) {
                    JSObject classF = slot.getObject();
                    Iterator it = slots.values().iterator();
                    while (it.hasNext()) {
                        JSObject prop = ((ISlot) it.next()).getObject();
                        if (prop != null) {
                            // Identity test: a global counts only if its prototype is this exact
                            // function object.
                            if (prop.getPrototype() == classF) count++;
                        }
                    }
                }
            }
        }
        return count > 0;
    }

    /**
     * Builds one UIClass per matching global slot, named by its key, parented here and sorted by
     * name; for example, globals B and A whose prototype is this function yield children A, B.
     */
    public Object[] getChildren() {
        if (children == null) {
            JSObject global = getGlobal();
            if (global instanceof ObjectImpl) {
                Map slots = ((ObjectImpl) global).getSlots();
                if (slots != null && slots.size() > 0) {
                    JSObject classF = slot.getObject();
                    List list = new ArrayList(slots.size());
                    Iterator it = slots.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry ent = (Map.Entry) it.next();
                        ISlot sl = (ISlot) ent.getValue();
                        JSObject prop = sl.getObject();
                        if (prop != null) {
                            if (prop.getPrototype() == classF) {
                                UIClass uc = new UIClass((String) ent.getKey(), sl);
                                uc.setParent(this);
                                list.add(uc);
                            }
                        }
                    }
                    if (list.size() > 0) {
                        children = new UIItem[list.size()];
                        list.toArray(children);
                        // Sorting relies on compareTo, which compares names.
                        Arrays.sort(children);
                    }
                }
            }
            if (children == null) {
                children = NO_CHILDREN;
            }
        }
        return children;
    }

    public boolean hasMembers() {
        return true;
    }

    /**
     * Static members come from the function's own slots and prototype members from its prototype
     * property; both go into one list, which is sorted by name.
     */
    public UIItem[] getMembers() {
        if (members == null) {
            JSObject classF = slot.getObject();
            if (classF instanceof ObjectImpl) {
                // static members carry the extra flag 16, prototype members none
                List list = getMembers(null, this, classF, 16);
                JSObject classP = classF.getProperty("prototype");
                if (classP != null) {
                    // Appends to the static list; if the function had no slots, list is still null
                    // and the helper creates a new one.
                    list = getMembers(list, this, classP, 0); 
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

    /**
     * Compares by name; the argument must be a UIItem, or the cast throws ClassCastException.
     */
    public int compareTo(Object o) {
        return getName().compareTo(((UIItem) o).getName());
    }

    protected ISlot getSlot() {
        return slot;
    }

    /**
     * Appends one UIMember per slot of the given object, with its flags being the given flags ORed
     * with the slot's own, so 16 and a slot flag of 2 give 18. The list is created only when the
     * object has slots, so a null list comes back null for an object without slots or one that is
     * not an ObjectImpl.
     */
    static List getMembers(List list, UIItem item, JSObject classF, int flags) {
        if (classF instanceof ObjectImpl) {
            Map slots = ((ObjectImpl) classF).getSlots();
            if (slots != null && slots.size() > 0) {
                if (list == null) list = new ArrayList(slots.size());
                Iterator it = slots.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry ent = (Map.Entry) it.next();
                    ISlot sl = (ISlot) ent.getValue();
                    UIMember member = new UIMember((String) ent.getKey(), sl, flags | sl.getFlags());
                    member.setParent(item);
                    list.add(member);
                }
            }
        }
        return list;
    }
}
