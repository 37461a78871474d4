/*
 * Wraps a DebugFile as a workbench editor input so the node's document text can be opened in an
 * editor. Equality, name, tooltip, icon and adapters are all taken from the wrapped file.
 */
package com.rallemex.js.debug.ie;

import org.eclipse.core.resources.IStorage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.PlatformUI;

public class DebugFileEditorInput implements IStorageEditorInput {
	private DebugFile fStorage;
	public DebugFileEditorInput(DebugFile file) {
		super();
		fStorage = file;
	}
	public IStorage getStorage() {
		return fStorage;
	}
	public boolean exists() {
		return (fStorage != null) && fStorage.exists();
	}
	public boolean equals(Object arg) {
		if (this == arg) {
			return true;
		}
		if (arg instanceof DebugFileEditorInput) {
			return fStorage.equals(((DebugFileEditorInput) arg).getStorage());
		}
		return false;
	}

	public int hashCode() {
		return fStorage.hashCode();
	}

	public String getName() {
		return fStorage.getName();
	}

	public IPersistableElement getPersistable() {
		// Returning null keeps the input from being saved and restored with the workbench.
		return null;
	}

	public String getToolTipText() {
		String tip = fStorage.getTitle();
		if (tip == null) {
			tip = fStorage.getName();
		}
		return tip;
	}

	static Class storageClass;
	static Class debugFileClass;
	public Object getAdapter(Class adapter) {
		// Requests for IStorage or DebugFile both get the wrapped file; anything else, such as
		// DebugApplicationNode, goes to DebugFile.getAdapter.
		if ((storageClass == null ? (storageClass = classForName("org.eclipse.core.resources.IStorage")) : storageClass) == adapter) {
			return fStorage;
		}
		if ((debugFileClass == null ? (debugFileClass = classForName("com.rallemex.js.debug.ie.DebugFile")) : debugFileClass) == adapter) {
			return fStorage;
		}
		return fStorage.getAdapter(adapter);
	}

	public ImageDescriptor getImageDescriptor() {
		IEditorRegistry rep = PlatformUI.getWorkbench().getEditorRegistry();
		// The icon is chosen by the extension of the file name, for example "js" for "main.js".
		return rep.getImageDescriptor(fStorage.getFullPath().getFileExtension());
	}
	
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// A missing class surfaces as an error rather than a checked exception, because
			// getAdapter cannot throw one.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
