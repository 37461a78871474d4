/*
 * Documentation for one named slot of a JS object. getDoc looks for a valid JSDoc first in the
 * slot and then under the same name along the object's prototype chain. getDocumentAsHTML and
 * getStyleSheet read only the given slot's comment data, building HTML through JSTextHover and
 * HTMLPrinter.
 */
package com.rallemex.js.parser;

import com.rallemex.js.internal.text.hover.JSTextHover;
import com.rallemex.js.model.ISlot;
import com.rallemex.js.model.JSDoc;
import com.rallemex.js.model.JSObject;
import com.rallemex.ui.text.IDocumentation;
import com.rallemex.ui.text.html.HTMLPrinter;

import java.util.HashSet;
import java.util.Set;

public class DocInfo implements IDocumentation {
    private JSObject object;
    private ISlot slot;
    private String name;
    
    public DocInfo(JSObject object, String name, ISlot slot) {
        this.object = object;
        this.name = name;
        this.slot = slot;
    }

    public String getName() {
        return name;
    }

    public JSObject getObject() {
        return object;
    }

    public ISlot getSlot() {
        return slot;
    }
    
    /**
     * Returns the first valid JSDoc found, or null. For example, if the slot holds none but the
     * object's prototype p has a slot of the same name with a valid JSDoc, p's comment is
     * returned.
     */
    public JSDoc getDoc() {
        ISlot slot = this.slot;
        JSObject object = this.object;
        Set objects = null;
        
        while (slot != null) {
            Object data = slot.getData(ISlot.P_COMMENT);
            if (data instanceof JSDoc) {
                JSDoc doc = (JSDoc) data;
                if (doc.isValid()) {
                    return doc;
                }
            }

            // The next slot comes only from a prototype: with no object the loop ends after the
            // first slot, and a null result from getSlot also ends it.
            slot = null;
            if (object != null) {
                // The set is made lazily and seeded with the start object, so a chain that loops
                // back (a to b to a) stops there.
                if (objects == null) {
                    objects = new HashSet();
                    objects.add(object);
                }
                
                object = object.getPrototype();
                if (object == null || objects.contains(object)) break;
                objects.add(object);
                slot = object.getSlot(name);
            }
        }
        return null;
    }
    
    public String getDocument() {
        return null;
    }

    /**
     * When the comment data is IDocumentation, the JSTextHover header goes above its own HTML, and
     * without a header that HTML is returned alone. Otherwise JSTextHover builds the whole text
     * from this object.
     */
    public String getDocumentAsHTML() {
        Object data = slot.getData(ISlot.P_COMMENT);
        if (data instanceof IDocumentation) {
            String header = JSTextHover.getHeader(name, slot);
            String document = ((IDocumentation) data).getDocumentAsHTML();
            if (header == null) {
                return document;
            }
            
            StringBuffer buffer = new StringBuffer();
            HTMLPrinter.addSmallHeader(buffer, header);
            if (document != null) {
                buffer.append(document);
            }
            return buffer.toString();
        } else {
            return JSTextHover.getHoverInfo(this);
        }
    }

    public String getStyleSheet() {
        Object data = slot.getData(ISlot.P_COMMENT);
        if (data instanceof IDocumentation) {
            return ((IDocumentation) data).getStyleSheet();
        } else {
            return null;
        }
    }
}
