package com.rallemex.ui.internal;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

/**
 * Icons of the UI library and of other bundles, under <code>icons/full/&lt;folder&gt;/</code>.
 */
public class UIImages {

	/** Folder kinds. */
	public static final int OBJECT = 0;
	public static final int OVERLAY = 1;
	public static final int LOCAL_TOOL = 2;
	public static final int LOCAL_TOOL_DISABLED = 3;
	public static final int TOOL = 4;
	public static final int VIEW = 5;

	private static final String[] FOLDERS = { "obj16", "ovr16", "elcl16", "dlcl16", "etool16", "eview16" };

	private static ImageRegistry fgRegistry;

	private UIImages() {
	}

	/**
	 * Returns the descriptor of an icon of a bundle; a missing icon gives the "missing image"
	 * descriptor.
	 */
	public static ImageDescriptor getImageDescriptor(String bundleId, int kind, String file) {
		Bundle bundle = Platform.getBundle(bundleId);
		if (bundle != null && kind >= 0 && kind < FOLDERS.length) {
			URL url = FileLocator.find(bundle, new Path("$nl$/icons/full/" + FOLDERS[kind] + "/" + file), null);
			if (url != null)
				return ImageDescriptor.createFromURL(url);
		}
		return ImageDescriptor.getMissingImageDescriptor();
	}

	public static ImageDescriptor getImageDescriptor(int kind, String file) {
		return getImageDescriptor(UIPlugin.PLUGIN_ID, kind, file);
	}

	/**
	 * Returns a shared object icon of this library (icons/full/obj16). Call it in the UI thread.
	 */
	public static synchronized Image getImage(String file) {
		ImageRegistry registry = getImageRegistry();
		Image image = registry.get(file);
		if (image == null) {
			registry.put(file, getImageDescriptor(OBJECT, file));
			image = registry.get(file);
		}
		return image;
	}

	private static ImageRegistry getImageRegistry() {
		if (fgRegistry == null)
			fgRegistry = new ImageRegistry();
		return fgRegistry;
	}

	static synchronized void dispose() {
		if (fgRegistry != null) {
			fgRegistry.dispose();
			fgRegistry = null;
		}
	}
}
