package com.rallemex.ui.util;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IURIEditorInput;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * Bridges platform versions.
 */
public final class Compatibility {

	private static Version fgVersion;

	private Compatibility() {
	}

	/**
	 * Returns the platform (workbench) version, e.g. 3.131 on Eclipse 4.31.
	 */
	public static Version getVersion() {
		if (fgVersion == null) {
			Bundle bundle = Platform.getBundle("org.eclipse.ui.workbench");
			fgVersion = bundle != null ? bundle.getVersion() : Version.emptyVersion;
		}
		return fgVersion;
	}

	public static String getProjectExplorerId() {
		return "org.eclipse.ui.navigator.ProjectExplorer";
	}

	/**
	 * Returns the path of the input: the workspace path of a file input, the file system path of
	 * a URI or path input, the full path of a storage; null when it has none.
	 */
	public static IPath getPath(IEditorInput input) throws CoreException {
		if (input instanceof IFileEditorInput) {
			IFile file = ((IFileEditorInput) input).getFile();
			return file.getFullPath();
		}
		if (input instanceof IURIEditorInput) {
			IPath path = URIUtil.toPath(((IURIEditorInput) input).getURI());
			if (path != null)
				return path;
		}
		if (input instanceof IPathEditorInput) {
			return ((IPathEditorInput) input).getPath();
		}
		if (input instanceof IStorageEditorInput) {
			IStorage storage = ((IStorageEditorInput) input).getStorage();
			if (storage != null)
				return storage.getFullPath();
		}
		if (input != null) {
			IFile file = input.getAdapter(IFile.class);
			if (file != null)
				return file.getFullPath();
		}
		return null;
	}
}
