/*
 * Lists the PNG-like image files found under the bundle's icons/full/snippet16 folder and serves
 * them as SWT images keyed by file name without extension. The static registry and the static name
 * set are filled together, on the first call to getImageRegistry, and shared by every instance
 * afterwards. Both getImages and getImage go through that lazy load.
 */
package com.rallemex.js.internal;

import com.rallemex.util.ImageProvider;

import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

/**
 * JS image provider.
 * This strategy assumes that the images are available in the given
 * directory and are registered under their file names without extension.
 */
public class JSImageProvider implements ImageProvider {
    
    public static final IPath ICONS_PATH= new Path("icons/full"); //$NON-NLS-1$

    /**
     * FileLocator expands this prefix to locale-specific folders before falling back to the plain
     * path.
     */
    private final static String NL= "$nl$/";//$NON-NLS-1$
    private final static String T_OBJ= "snippet16"; //$NON-NLS-1$

    private static Set fgNames;
    private static ImageRegistry fgImageRegistry;
    
    /**
     * Returns the registry of the snippet images, loading them on first use.
     * 
     * @return ImageRegistry
     */
    static ImageRegistry getImageRegistry() {
        // The names set is created in this same branch, so it stays null until the first load.
        if (fgImageRegistry == null) {
            fgNames= new HashSet();
            fgImageRegistry= new ImageRegistry();
           
            Bundle bundle= JSPlugin.getDefault().getBundle();
            IPath path= ICONS_PATH.append(T_OBJ);
            Enumeration enumeration= bundle.getEntryPaths(path.toString());
            if (enumeration != null) {
                while (enumeration.hasMoreElements()) {
                    String key = (String) enumeration.nextElement();
                    // For "icons/full/snippet16/loop.gif", slash is 20 and dot is 25, so the
                    // registered name is "loop"; keys without an extension after the last slash
                    // are skipped.
                    int slash = key.lastIndexOf('/');
                    if(slash > 0) {
                    	int dot = key.lastIndexOf('.');
                    	if(dot > slash) {
                    		String name = key.substring(slash+1,dot);
                    		if(name != null) {
		                        URL url= FileLocator.find(bundle,new Path(NL+key), null);
		                        // Names are added only when a URL is found, so the set matches the
		                        // registry's keys.
		                        if (url != null) {
		                            fgNames.add(name);
		                            fgImageRegistry.put(name, ImageDescriptor.createFromURL(url));
		                        }
                    		}
                    	}
                    }
                }
            }
        }
        return fgImageRegistry;
    }

    /*
     * @see ImageProvider#getImages()
     */
    public String[] getImages() {
        // Loading runs here because only getImageRegistry fills the name set.
        if (fgNames == null) {
            getImageRegistry();
        }
        String[] images= new String[fgNames.size()];
        fgNames.toArray(images);
        return images;
    }
    
    /*
     * @see ImageProvider#getImage(String)
     */
    public Image getImage(String name) {
        // The registry returns null for a name it does not hold.
        return getImageRegistry().get(name);
    }
}
