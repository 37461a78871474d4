package com.rallemex.ui.util;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Editor inputs for workspace and local files.
 */
public final class FileInputUtil {

	private FileInputUtil() {
	}

	/**
	 * Returns the id of the editor that opens the input (by file name and content type), or null.
	 */
	public static String getEditorId(IEditorInput input) {
		IEditorDescriptor desc = null;
		try {
			if (input instanceof IFileEditorInput) {
				desc = IDE.getEditorDescriptor(((IFileEditorInput) input).getFile(), true, false);
			} else {
				desc = IDE.getEditorDescriptor(input.getName(), true, false);
			}
		} catch (PartInitException e) {
			return null;
		}
		return desc == null ? null : desc.getId();
	}

	/**
	 * Returns an input for the path: a file input when it names an existing workspace file (by
	 * workspace path or by location), else a local file input.
	 */
	public static IEditorInput createEditorInput(IPath path) {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		if (path.segmentCount() >= 2 && path.getDevice() == null) {
			IFile file = root.getFile(path);
			if (file.exists())
				return createEditorInput(file);
		}
		IFile file = root.getFileForLocation(path);
		if (file != null && file.exists())
			return createEditorInput(file);
		return createLocalFileInput(EFS.getLocalFileSystem().getStore(path));
	}

	public static IEditorInput createEditorInput(IFile file) {
		return new FileEditorInput(file);
	}

	public static IEditorInput createLocalFileInput(IFileStore store) {
		return new FileStoreEditorInput(store);
	}
}
