/*
 * Root tree item for a JavaScript context, built from the slots of its global object. getChildren
 * turns non-native functions into class nodes and gathers every other value under a single
 * UIGlobal node placed first. In hierarchical mode only classes without a prototype, or DOM
 * classes without interfaces, appear at the top, while flat mode lists every class there. The
 * result is cached until setFlat changes the mode, and getFlatNodes gives the view the current top
 * level when it switches layout.
 */
package com.rallemex.js.internal.views;

import com.rallemex.js.model.Context;
import com.rallemex.js.model.DOMClass;
import com.rallemex.js.model.ISlot;
import com.rallemex.js.model.JSFunction;
import com.rallemex.js.model.JSObject;
import com.rallemex.js.model.NativeFunction;
import com.rallemex.js.model.ObjectImpl;
import com.rallemex.ui.UIItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.Image;

public class UIContext implements UIItem, IFlatNode {

    private Context fContext;
    private UIItem[] children;
    /**
     * Layout mode; changing it through setFlat discards the cached children.
     */
    private boolean flat;

    public UIContext(Context ctx) {
        super();
        fContext = ctx;
    }
    
    public Context getContext() {
        return fContext;
    }

    public Image getImage() {
        return null;
    }

    public String getName() {
        return "Profile";   //$NON-NLS-1$
    }

    public Object getParent() {
        return null;
    }

    public boolean hasChildren() {
        return true;
    }

    public Object[] getChildren() {
        if (children == null) {
            if (fContext != null) {
                JSObject global = fContext.getGlobal();
                if (global instanceof ObjectImpl) {
                    Map slots = ((ObjectImpl) global).getSlots();
                    if (slots != null && slots.size() > 0) {
                        UIObject item;
                        List properties = null;
                        List functions = new ArrayList(slots.size());
                        Iterator it = slots.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry ent = (Map.Entry) it.next();
                            ISlot sl = (ISlot) ent.getValue();
                            JSObject prop = sl.getObject();
                            // Slots that hold null are skipped entirely.
                            if (prop != null) {
                                // Native functions are not treated as classes, so they fall into
                                // the property group.
                                if (prop instanceof JSFunction && !(prop instanceof NativeFunction)) {
                                    item = null;
                                    if (prop instanceof DOMClass) {
                                        // In hierarchical mode a DOM class appears here only if
                                        // getInterfaces is null, and a plain function only if its
                                        // prototype is null; the others are skipped at this level.
                                        if (flat || ((DOMClass) prop).getInterfaces() == null) {
                                            item = new UIDOMClass(sl);
                                        }
                                    } else {
                                        if (flat || prop.getPrototype() == null) {
                                            item = new UIClass((String) ent.getKey(), sl);
                                        }
                                    }
                                    if (item != null) {
                                        item.setParent(this);
                                        functions.add(item);
                                    }
                                } else {
                                    // Created only when needed, so a null list means there are no
                                    // non-function values and no UIGlobal node.
                                    if (properties == null) {
                                        properties = new ArrayList();
                                    }
                                    properties.add(new UIMember((String) ent.getKey(), sl));
                                }
                            }
                        }
                        // One entry for each class node plus one for the UIGlobal node; for
                        // example, three classes and two properties give length four, with the
                        // group at index 0 and the sorted classes at 1 to 3.
                        int len = functions.size();
                        if (properties != null) len++;
                        if (len > 0) {
                            children = new UIItem[len];
                            if (properties != null) {
                                UIGlobal nonFunctions = new UIGlobal(this);
                                children[0] = nonFunctions;
                                UIItem[] props = new UIItem[properties.size()];
                                for (int i = 0; i < props.length; i++) {
                                    item = (UIObject) properties.get(i);
                                    props[i] = item;
                                    item.setParent(nonFunctions);
                                }
                                Arrays.sort(props);
                                nonFunctions.setChildren(props);
                            }
                            if (functions.size() > 0) {
                                Collections.sort(functions);
                                if (properties == null) {
                                    // Without a property group, the sorted classes fill the array
                                    // from index 0.
                                    functions.toArray(children);
                                } else {
                                    // Shifted by one to leave index 0 for the UIGlobal node.
                                    for (int i = 1; i < len; i++) {
                                        children[i] = (UIItem) functions.get(i - 1);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // An empty or missing global gives NO_CHILDREN, which is cached like any other result.
            if (children == null) {
                children = NO_CHILDREN;
            }
        }
        return children;
    }

    /**
     * The flat layout lists every class at the top and no class under another.
     */
    public void setFlat(boolean flat) {
        if (this.flat != flat) {
            this.flat = flat;
            children = null;
        }
    }

    public boolean isFlat() {
        return flat;
    }

    /**
     * Returns the current top-level children, rebuilding them if setFlat has just cleared the
     * cache.
     */
    public Object[] getFlatNodes() {
        return getChildren();
    }
}
