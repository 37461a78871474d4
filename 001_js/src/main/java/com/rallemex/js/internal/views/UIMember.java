/*
 * Tree node for a named member slot, choosing its icon and sort position from its flags and from
 * whether the slot holds a JSFunction. Members sort statics first, then non-function members, then
 * functions, each group by name. Non-function members can expand to show their own and their
 * prototype's members, built once and cached.
 */
package com.rallemex.js.internal.views;

import com.rallemex.js.internal.JSImages;
import com.rallemex.js.model.Flags;
import com.rallemex.js.model.ISlot;
import com.rallemex.js.model.JSFunction;
import com.rallemex.js.model.JSObject;
import com.rallemex.ui.UIItem;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * <code>UIMember</code> is ui wrapper for class member.
 * 
 */
public class UIMember extends UIObject implements JSNode, Comparable {
    
    private static Image imgConst = JSImages.getImage(JSImages.DESC_OBJS_FIELD,
            2);

    private static Image imgStaticFunc = JSImages.getImage(JSImages.DESC_OBJS_FUNCTION, 2);

    private static Image imgField = JSImages.get("c.s.js.field_public_obj.gif");

    private static Image imgReadonly = JSImages.get("c.s.js.field_private_obj.gif");

    private static Image imgFunc = JSImages.get("c.s.js.function_obj.gif");

    private int flags;
    
    private ISlot slot;

    private String name;

    private UIItem[] members;

    public UIMember(String name, ISlot slot) {
        // Flags are read from the slot once here and kept as an int copy.
        this(name, slot, slot.getFlags());
    }
    
    /**
     * Lets a caller supply flags that differ from the slot's own.
     */
    public UIMember(String name, ISlot slot, int flags) {
        this.name = name;
        this.slot = slot;
        this.flags = flags;
    }
    
    public Image getImage() {
        // Icon order: static function, other static, instance function, readonly field, other
        // field.
        if (Flags.isStatic(this.flags)) {
            if (this.slot.getObject() instanceof JSFunction) {
                return imgStaticFunc;
            }
            return imgConst;
        }
        if (this.slot.getObject() instanceof JSFunction) {
            return imgFunc;
        } 
        return Flags.isReadonly(this.flags) ? imgReadonly : imgField;
    }
    
    public String getName() {
        return name;
    }
    
    public int compareTo(Object object) {
        // Comparing with anything but a UIMember throws ClassCastException.
        UIMember member = (UIMember)object;
        ISlot slot = member.slot;
        // E.g. a static member against a non-static one gives -1, and a non-static function
        // against a non-static field gives 1, so fields come before functions.
        if (Flags.isStatic(this.flags)) {
            if (Flags.isStatic(member.flags)) {
                return this.name.compareTo(member.name);
            }
            return -1;
        }
        if (Flags.isStatic(member.flags)) {
            return 1;
        }
        if (this.slot.getObject() instanceof JSFunction) {
            if (!(slot.getObject() instanceof JSFunction)) {
                return 1;
            }
        }
        else if (slot.getObject() instanceof JSFunction) {
            return -1;
        }
        return this.name.compareTo(member.name);
    }
    
    public boolean hasChildren() {
        return false;
    }
    
    public Object[] getChildren() {
        return NO_CHILDREN;
    }

    public boolean hasMembers() {
        return true;
    }
    
    public UIItem[] getMembers() {
        if (this.members == null) {
            JSObject obj = this.slot.getObject();
            // Functions and empty slots get no members and cache NO_CHILDREN.
            if (obj != null && !(obj instanceof JSFunction)) {
                // Own members are collected with 16 and prototype members with 0, the same calls
                // UIDOMClass uses.
                List<UIItem> list = UIClass.getMembers(null, this, obj, 16);
                // collect members on prototype
                obj = obj.getProperty("prototype");
                if (obj != null) {
                    list = UIClass.getMembers(list, this, obj, 0);
                }
                if (list != null && list.size() > 0) {
                    this.members = new UIItem[list.size()];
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
    
    
    ///////////////////////////////////////////////////////////////////////////
    //
    //  IMPLEMENTATION protected methods
    //
    ///////////////////////////////////////////////////////////////////////////

    protected ISlot getSlot() {
        return slot;
    }
}
