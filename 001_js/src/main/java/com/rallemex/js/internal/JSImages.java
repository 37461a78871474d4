package com.rallemex.js.internal;

import com.rallemex.widget.UIUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.Set;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

/**
 * Holds the image keys and descriptors for JavaScript elements. Managed descriptors wait in
 * fgAvoidSWTErrorMap until getImageRegistry first runs, and then move into an ImageRegistry.
 * getImage keeps its own cache per descriptor and flag combination.
 */
public class JSImages {

	/** Icon base path. */
	public static final IPath ICONS_PATH= new Path("$nl$/icons/full");

    /**
     * Every IMG_ key must start with this prefix, because createManagedFromKey strips
     * NAME_PREFIX_LENGTH (7) characters to get the file name. For example, "c.s.js.js.gif" becomes
     * "js.gif".
     */
    private final static String NAME_PREFIX = "c.s.js."; //$NON-NLS-1$
	private final static int NAME_PREFIX_LENGTH = NAME_PREFIX.length();
	
	private static final String	T_OBJ = "obj16";
	private static final String	T_OVR = "ovr16";
	
	public static final String IMG_FIELD_PRIVATE = NAME_PREFIX + "field_private_obj.gif"; // $NON-NLS-1$
	public static final String IMG_FUNCTION_PRIVATE = NAME_PREFIX + "function_private.gif"; // $NON-NLS-1$
	public static final String IMG_OBJS_EVENT = NAME_PREFIX + "event_obj.gif"; // $NON-NLS-1$
	public static final String IMG_OBJS_CLASS = NAME_PREFIX + "class_obj.gif"; // $NON-NLS-1$
	public static final String IMG_OBJS_INTERFACE = NAME_PREFIX + "interface_obj.png"; // $NON-NLS-1$
	public static final String IMG_OBJS_FUNCTION = NAME_PREFIX + "function_obj.gif"; // $NON-NLS-1$
	public static final String IMG_OBJS_FIELD = NAME_PREFIX + "field_public_obj.gif"; // $NON-NLS-1$
	/**
	 * This is the same key as IMG_FIELD_PRIVATE, so both names resolve to one registry entry.
	 */
	public static final String IMG_OBJS_FIELD_READONLY = NAME_PREFIX + "field_private_obj.gif"; // $NON-NLS-1$
	public static final String IMG_OBJS_GLOBAL_VAR	= NAME_PREFIX + "global_var_obj.gif"; // $NON-NLS-1$
	public static final String IMG_OBJS_CONFIG = NAME_PREFIX + "choice_obj.gif"; // $NON-NLS-1$
	public static final String IMG_OBJS_LIBRARY		   = NAME_PREFIX + "library.gif"; //$NON-NLS-1$
	public final static String IMG_OBJS_CHECKED = NAME_PREFIX + "checked.gif"; //$NON-NLS-1$
	public final static String IMG_OBJS_UNCHECKED = NAME_PREFIX + "unchecked.gif"; //$NON-NLS-1$
	public static final String IMG_OBJS_JS = NAME_PREFIX + "js.gif"; //$NON-NLS-1$
	public static final String IMG_OBJS_JSB = NAME_PREFIX + "jsb.gif"; //$NON-NLS-1$

	/**
	 * Create a new image descriptor from a file path. The path must be
	 * relative to the plugins icon path.
	 * 
	 * @param prefix -
	 *            path prefix.
	 * @param name -
	 *            file name.
	 * @param useMissingImageDescriptor -
	 *            if true, answer a default ImageDescriptor if the file does
	 *            not exists.
	 * 
	 * @return an image descriptor
	 */
	private static ImageDescriptor create(
			String prefix,
			String name,
			boolean useMissingImageDescriptor) {
		return createImageDescriptor(ICONS_PATH.append(prefix).append(name), useMissingImageDescriptor);		
	}
	
	/**
	 * Creates an image descriptor which is managed by the image
	 * registry. The file name is the key without the prefix NAME_PREFIX.
	 */
	private static ImageDescriptor createManagedFromKey(String prefix, String key) {
		// The key must be at least NAME_PREFIX_LENGTH long, otherwise substring throws
		// StringIndexOutOfBoundsException.
		String name= key.substring(NAME_PREFIX_LENGTH);
		return createManaged(prefix, name, key);
	}
	
	private static ImageDescriptor createManaged(String prefix, String name, String key) {
		ImageDescriptor result= create(prefix, name, true);
		if (fgAvoidSWTErrorMap == null) {
			fgAvoidSWTErrorMap= new HashMap();
		}
		fgAvoidSWTErrorMap.put(key, result);
		// Once the registry exists, a new managed descriptor only lands in the pending map, which
		// nothing reads again. The error log flags that case.
		if (fgImageRegistry != null) {
			//we already have an image registry. So this newly created descriptor must
			// end up in the registry as well
			JSPlugin.logErrorMessage("Image registry already defined");
		}
		return result;
	}
	
	private static ImageDescriptor createUnManagedCached(String prefix, String name) {
		// Overlays get no registry key and are only reached through these fields. The wrapper
		// avoids reloading their pixels on every composite.
		return new CachedImageDescriptor(create(prefix, name, true));
	}
	
	/**
	 * Creates an image descriptor for the given path in the plug-in bundle. The path can contain variables
	 * like $NL$.
	 * @param path The image path
	 * @param useMissingImageDescriptor If set, the missing image descriptor is returned if the image could not be found, 
	 * otherwise <code>null</code> is returned.
	 * @return Returns the image descriptor or <code>null</code> if the image could not be found.
	 */
	public static ImageDescriptor createImageDescriptor(IPath path, boolean useMissingImageDescriptor) {
		// FileLocator resolves path variables such as $nl$ against the bundle.
		URL url= FileLocator.find(JSPlugin.getDefault().getBundle(), path, null);
		if (url != null) {
			return ImageDescriptor.createFromURL(url);
		}
		if (useMissingImageDescriptor) {
			return ImageDescriptor.getMissingImageDescriptor();
		}
		return null;
	}

	public static final ImageDescriptor DESC_FIELD_PRIVATE =
		createManagedFromKey(T_OBJ, IMG_FIELD_PRIVATE);
	
	public static final ImageDescriptor DESC_FUNCTION_PRIVATE =
		createManagedFromKey(T_OBJ, IMG_FUNCTION_PRIVATE);
	
	public static final ImageDescriptor DESC_OBJS_EVENT =
		createManagedFromKey(T_OBJ, IMG_OBJS_EVENT);
	
	public static final ImageDescriptor DESC_OBJS_CLASS=
		createManagedFromKey(T_OBJ, IMG_OBJS_CLASS);

	public static final ImageDescriptor DESC_OBJS_INTERFACE =
		createManagedFromKey(T_OBJ, IMG_OBJS_INTERFACE);
	
	public static final ImageDescriptor DESC_OBJS_FUNCTION=
		createManagedFromKey(T_OBJ, IMG_OBJS_FUNCTION);
		
	public static final ImageDescriptor DESC_OBJS_FIELD=
		createManagedFromKey(T_OBJ, IMG_OBJS_FIELD);

	public static final ImageDescriptor DESC_OBJS_FIELD_READONLY =
		createManagedFromKey(T_OBJ, IMG_OBJS_FIELD_READONLY);
	
	public static final ImageDescriptor DESC_OBJS_GLOBAL_VAR =
		createManagedFromKey(T_OBJ, IMG_OBJS_GLOBAL_VAR);

	public static final ImageDescriptor DESC_OBJS_CONFIG =
		createManagedFromKey(T_OBJ, IMG_OBJS_CONFIG);

	public static final ImageDescriptor DESC_OBJS_LIBRARY =
		createManagedFromKey(T_OBJ, IMG_OBJS_LIBRARY);
	
	public static final ImageDescriptor DESC_OBJS_CHECKED =
		createManagedFromKey(T_OBJ, IMG_OBJS_CHECKED);

	public static final ImageDescriptor DESC_OBJS_UNCHECKED =
		createManagedFromKey(T_OBJ, IMG_OBJS_UNCHECKED);
	
	public static final ImageDescriptor DESC_OBJS_JS =
		createManagedFromKey(T_OBJ, IMG_OBJS_JS);
	
	public static final ImageDescriptor DESC_OBJS_JSB =
		createManagedFromKey(T_OBJ, IMG_OBJS_JSB);
	// ---- overlays
	public final static ImageDescriptor DESC_OVR_CONST =
		createUnManagedCached(T_OVR, "const_ovr.gif"); //$NON-NLS-1$
	public final static ImageDescriptor DESC_OVR_PROTO =
		createUnManagedCached(T_OVR, "proto_ovr.gif"); //$NON-NLS-1$
	public final static ImageDescriptor DESC_OVR_STATIC =
		createUnManagedCached(T_OVR, "static_co.gif"); //$NON-NLS-1$
	public final static ImageDescriptor DESC_OVR_DEPRECATED =
		createUnManagedCached(T_OVR, "deprecated.gif"); //$NON-NLS-1$
	public final static ImageDescriptor DESC_OVR_ERROR =
		createUnManagedCached(T_OVR, "error_co.gif"); //$NON-NLS-1$
	
	
	/**
	 * Caches the image data of the wrapped descriptor.
	 */
	private final static class CachedImageDescriptor extends ImageDescriptor {
		/**
		 * The first non-null ImageData is kept for good. A null result is fetched again on the
		 * next call.
		 */
		private ImageDescriptor fDescriptor;
		private ImageData fData;
		public CachedImageDescriptor(ImageDescriptor descriptor) {
			fDescriptor= descriptor;
		}
		public ImageData getImageData() {
			if (fData == null) {
				fData= fDescriptor.getImageData();
			}
			return fData;
		}
	}
	

	
	// map from ImageDescriptor -> Image
	private static HashMap fgRegistry;
	/**
	 * This must stay without an initializer. Static initializers run in source order, so the DESC_
	 * fields above have already filled this map. An "= new HashMap()" here would wipe those
	 * entries. The same holds for fgImageRegistry.
	 */
	private static HashMap fgAvoidSWTErrorMap;
	
	/**
	 * The first call copies every pending managed descriptor into a new registry and then drops
	 * the pending map. Descriptors created after this point never reach the registry.
	 */
	static ImageRegistry getImageRegistry() {
		if (fgImageRegistry == null) {
			fgImageRegistry = new ImageRegistry();
			for (String key : (Set<String>) fgAvoidSWTErrorMap.keySet()) {
				fgImageRegistry.put(key, (ImageDescriptor) fgAvoidSWTErrorMap.get(key));
			}
			fgAvoidSWTErrorMap= null;
		}
		return fgImageRegistry;
	}
	
	public static Image get(String key) {
		return getImageRegistry().get(key);
	}
	
	private static ImageRegistry fgImageRegistry;

	public static Image getImage(ImageDescriptor descriptor, int flags) {
		
		if (descriptor == null)
			return null;
		
		ImageDescriptor desc = descriptor;
	
		// Flags other than zero wrap the descriptor, so each flag combination gets its own cache
		// entry. Zero uses the plain descriptor as the key.
		if (flags != 0)
			desc = new JSImageDescriptor(desc, flags);
		
		Image result = null;
		
		// The first call creates the cache and registers its disposal at shutdown. The map is
		// empty at that point, so the lookup is skipped.
		if (fgRegistry == null) {
			fgRegistry = new HashMap();
		    UIUtils.disposeAfterShutdown(new Runnable() {
				public void run() {
					if (fgRegistry != null) {
						UIUtils.dispose(fgRegistry);
						fgRegistry = null;
					}
				}
			});
		}
		else
			result = (Image)fgRegistry.get(desc);
		
		if (result != null)
			return result;		
			
		result = desc.createImage(UIUtils.getDisplay());
		// Null images are not cached, so a failed creation is tried again next time.
		if (result != null)
			fgRegistry.put(desc, result);
	
		return result;
	}
}
