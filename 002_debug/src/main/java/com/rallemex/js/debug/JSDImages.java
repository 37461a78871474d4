/*
 * Builds image descriptors for the plug-in's bundled icons and hands them out as shared SWT
 * images. The static DESC_ fields run at class load; each resolves an icon under ICONS_PATH and
 * parks its descriptor in fgAvoidSWTErrorMap under its full key. The first get() call moves all
 * parked descriptors into one ImageRegistry and drops the map. Loading the class calls
 * JSDPlugin.getDefault(), so the plug-in must already be started.
 */
package com.rallemex.js.debug;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

public class JSDImages
{
    public static final IPath ICONS_PATH          = new Path("$nl$/icons/full");

    private static final String NAME_PREFIX        = "jsd.";
    /**
     * Length of the key prefix, which createManagedFromKey strips to get the icon file name.
     */
    private static final int    NAME_PREFIX_LENGTH = NAME_PREFIX.length();

    private static final String T_OBJ              = "obj16";
    
    public static final String  IMG_OBJS_WEB       = NAME_PREFIX + "web_type.gif";
    public static final String  IMG_OBJS_FILE      = NAME_PREFIX + "file_obj.gif";

    /**
     * Runs during class initialisation, before the map field below is reached in textual order.
     * That field has no initializer, so the entries added here are not wiped out.
     */
    public static final ImageDescriptor  DESC_OBJS_WEB       = createManagedFromKey(T_OBJ, IMG_OBJS_WEB);
    public static final ImageDescriptor  DESC_OBJS_FILE      = createManagedFromKey(T_OBJ, IMG_OBJS_FILE);
    
    private static HashMap fgAvoidSWTErrorMap;
    private static ImageRegistry fgImageRegistry;
    
	private static ImageDescriptor create(String prefix, String name, boolean useMissing)
	{
		return createImageDescriptor(ICONS_PATH.append(prefix).append(name), useMissing);
	}

    private static ImageDescriptor createManagedFromKey(String prefix, String key) {
        // The key keeps the prefix and the file name drops it: "jsd.web_type.gif" resolves to
        // $nl$/icons/full/obj16/web_type.gif but is registered under "jsd.web_type.gif".
        return createManaged(prefix, key.substring(NAME_PREFIX_LENGTH), key);
    }
    
    private static ImageDescriptor createManaged(String prefix, String name, String key) {
        ImageDescriptor result= create(prefix, name, true);
        
        // Created lazily because the first call comes from a static initializer placed above the
        // field's declaration.
        if (fgAvoidSWTErrorMap == null) {
        	fgAvoidSWTErrorMap= new HashMap();
        }
        fgAvoidSWTErrorMap.put(key, result);
        
        // After the registry exists, the map is never copied again, so a descriptor added now
        // would never be registered; this case is only logged.
        if (fgImageRegistry != null) {
            JSDPlugin.logErrorMessage("Image registry already defined"); //$NON-NLS-1$
        }
    	
        return result;
    }

    /**
     * Creates an image descriptor for the given path in a bundle. The path can contain variables
     * like $NL$.
     * If no image could be found, <code>useMissingImageDescriptor</code> decides if either the
     * 'missing image descriptor' is returned or <code>null</code>.
     */
    public static ImageDescriptor createImageDescriptor(IPath path, boolean useMissingImageDescriptor) {
        // FileLocator expands the $nl$ segment for the current locale; a null result means no
        // matching file in the bundle.
        URL url= FileLocator.find(JSDPlugin.getDefault().getBundle(), path, null);
        if (url != null) {
            return ImageDescriptor.createFromURL(url);
        }
        if (useMissingImageDescriptor) {
            return ImageDescriptor.getMissingImageDescriptor();
        }
        return null;
    }
    
    static ImageRegistry getImageRegistry() {
        if (fgImageRegistry == null) {
            fgImageRegistry= new ImageRegistry();
            // Copies every descriptor parked so far, then nulls the map so that later lookups go
            // only through the registry.
            Iterator iter = fgAvoidSWTErrorMap.keySet().iterator();
            while (iter.hasNext()) {
            	String key= (String)iter.next();
            	fgImageRegistry.put(key, (ImageDescriptor)fgAvoidSWTErrorMap.get(key));
            }
            fgAvoidSWTErrorMap= null;
        }
        return fgImageRegistry;
    }
    
    public static Image get(String key) {
    	// Returns null for a key that was never registered; the registry owns the returned image,
    	// so callers must not dispose it.
    	return getImageRegistry().get(key);
    }
}
