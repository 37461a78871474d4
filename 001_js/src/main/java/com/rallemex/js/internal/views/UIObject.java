/*
 * Base for tree nodes that wrap JavaScript objects: it keeps the parent link, builds documentation
 * from the slot's P_COMMENT data, and finds the Context and global object by walking parents up to
 * a UIContext. Subclasses that represent a slot override getSlot; otherwise the slot-based
 * branches do not apply. UIDOMClass relies on getGlobal to choose which objects it scans for
 * children.
 */
package com.rallemex.js.internal.views;

import com.rallemex.js.internal.text.hover.JSTextHover;
import com.rallemex.js.model.Context;
import com.rallemex.js.model.ISlot;
import com.rallemex.js.model.JSObject;
import com.rallemex.ui.UIItem;
import com.rallemex.ui.text.IDocumentation;
import com.rallemex.ui.text.html.HTMLPrinter;
import com.rallemex.util.IDragSource;

/**
 * <code>UIObject</code> is base ui wrapper for js object.
 * 
 */
public abstract class UIObject implements UIItem, IDocumentation, IDragSource {

    private UIItem parent;

    public Object getParent() {
        return parent;
    }
    
    public void setParent(UIItem parent) {
        this.parent = parent;
    }
    
    /*-------------------------------------------------------------------------
     * 
     * Comment/doc
     * 
     * 
     -------------------------------------------------------------------------*/

    public String getDocument() {
        // P_COMMENT may hold a plain String or an IDocumentation; any other value yields null.
        ISlot slot = getSlot();
        if (slot != null) {
            Object comment = slot.getData(ISlot.P_COMMENT);
            if (comment instanceof String) {
                return (String)comment;
            }
            if (comment instanceof IDocumentation) {
                return ((IDocumentation)comment).getDocument();
            }
        }
        return null;
    }

    /**
     * An IDocumentation comment is shown under a small header built by JSTextHover; any other
     * comment falls back to JSTextHover's hover info for the name and slot.
     */
    public String getDocumentAsHTML() {
        ISlot slot = getSlot();
        if (slot != null) {
            Object comment = slot.getData(ISlot.P_COMMENT);
            if (comment instanceof IDocumentation) {
                String headedHTML = JSTextHover.getHeader(getName(), slot);
                String descHTML = ((IDocumentation) comment).getDocumentAsHTML();
                // Without a header the description is returned alone, possibly null.
                if (headedHTML == null)
                    return descHTML;
                StringBuffer buffer = new StringBuffer();
                HTMLPrinter.addSmallHeader(buffer, headedHTML);
                if (descHTML != null)
                    buffer.append(descHTML);
                return buffer.toString();
            }
            return JSTextHover.getHoverInfo(getName(), slot);
        } else {
            // Without a slot, the plain document is converted to HTML, and an empty result gives
            // null.
            String comment = getDocument();
            if (comment != null && comment.length() > 0) {
                StringBuffer b = new StringBuffer(comment.length());
                JSTextHover.toHTML(b, comment);
                if (b.length() > 0) {
                    return b.toString();
                }
            }
        }
        return null;
    }

    public String getStyleSheet() {
        ISlot slot = getSlot();
        if (slot != null) {
            Object comment = slot.getData(ISlot.P_COMMENT);
            if (comment instanceof IDocumentation) {
                return ((IDocumentation)comment).getStyleSheet();
            }
        }
        return null;
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    //
    //  IMPLEMENTATION protected methods
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * The name is the text a member or class drops into an editor.
     */
    public String toSource() {
        return getName();
    }

    /**
     * Null disables the slot-based documentation paths.
     */
    protected ISlot getSlot() {
        // override if you represent raw slot
        return null;
    }
    
    /**
     * The walk stops at the first UIContext, or at a parent that is not a UIItem, giving null.
     */
    protected Context getContext() {
        // walk up to the nearest UIContext ancestor
        Object parent = getParent();
        while (parent != null) {
            if (parent instanceof UIContext) {
                return ((UIContext)parent).getContext();
            }
            else if (parent instanceof UIItem) {
                parent = ((UIItem)parent).getParent();
            }
            else {
                parent = null;
            }
        }
        return null;
    }
    
    /**
     * Returning null here makes UIDOMClass report no children and build none.
     */
    protected JSObject getGlobal() {
        // In the flat layout the classes at the top list no subclasses.
        if (getParent() instanceof UIContext && ((UIContext) getParent()).isFlat()) {
            return null;
        }
        Context ctx = getContext();
        return (ctx == null) ? null : ctx.getGlobal();
    }
}
