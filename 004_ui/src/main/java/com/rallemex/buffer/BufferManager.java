package com.rallemex.buffer;

import com.rallemex.util.Debug;
import com.rallemex.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.IFileBuffer;
import org.eclipse.core.filebuffers.IFileBufferListener;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;

/**
 * Hands out buffers by path. A buffer shows the live document while its file is open (file
 * buffers connected through the platform's text file buffer manager, i.e. by editors) and the
 * file on disk otherwise. Paths are workspace full paths, or file system paths for files outside
 * the workspace.
 */
public class BufferManager {

	private static BufferManager fgDefault;

	/** IPath -> Buffer */
	private Map fBuffers = new HashMap();

	public static synchronized BufferManager getDefault() {
		if (fgDefault == null) {
			fgDefault = new BufferManager();
			fgDefault.install();
		}
		return fgDefault;
	}

	BufferManager() {
	}

	/**
	 * Follows the platform's file buffers and the workspace. Without a running platform the
	 * manager only knows the documents connected by hand.
	 */
	private void install() {
		if (!Platform.isRunning()) {
			return;
		}
		try {
			ITextFileBufferManager manager = FileBuffers.getTextFileBufferManager();
			manager.addFileBufferListener(new FileBufferListener());
			// the buffers of workspace files, then of files opened from outside the workspace
			IFileBuffer[][] buffers = { manager.getFileBuffers(), manager.getFileStoreFileBuffers() };
			for (int k = 0; k < buffers.length; k++) {
				for (int i = 0; i < buffers[k].length; i++) {
					if (buffers[k][i] instanceof ITextFileBuffer) {
						connect(getPath(buffers[k][i]), ((ITextFileBuffer) buffers[k][i]).getDocument());
					}
				}
			}
			ResourcesPlugin.getWorkspace().addResourceChangeListener(new IResourceChangeListener() {
				public void resourceChanged(IResourceChangeEvent event) {
					if (event.getDelta() != null) {
						fileChanged(event.getDelta());
					}
				}
			}, IResourceChangeEvent.POST_CHANGE);
		} catch (RuntimeException e) {
			Debug.debug(e);
		}
	}

	/**
	 * Returns the buffer of the path, live when the file is open. A buffer is returned even when
	 * the file does not exist; its contents are then null.
	 */
	public IBuffer getBuffer(IPath path) {
		path = resolve(path);
		synchronized (fBuffers) {
			Buffer buffer = (Buffer) fBuffers.get(path);
			if (buffer == null) {
				buffer = new Buffer(path);
				fBuffers.put(path, buffer);
			}
			return buffer;
		}
	}

	public boolean exists(IPath path) {
		path = resolve(path);
		synchronized (fBuffers) {
			Buffer buffer = (Buffer) fBuffers.get(path);
			if (buffer != null && buffer.fDocument != null) {
				return true;
			}
		}
		IFile file = getWorkspaceFile(path);
		if (file != null) {
			return file.exists();
		}
		return path.toFile().isFile();
	}

	/**
	 * Returns the key for the path: absolute, without trailing separator, and a file system path
	 * inside the workspace turned into the workspace path. A path that already is the key is
	 * returned itself.
	 */
	public IPath resolve(IPath path) {
		IPath key = path;
		if (!key.isAbsolute() || key.hasTrailingSeparator()) {
			key = key.makeAbsolute().removeTrailingSeparator();
		}
		synchronized (fBuffers) {
			if (fBuffers.containsKey(key)) {
				return key;
			}
		}
		if (getWorkspaceFile(key) == null && isWorkspaceRunning()) {
			IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(key);
			if (file != null) {
				key = file.getFullPath();
			}
		}
		return key;
	}

	/**
	 * Makes the buffer of the path show the document until it is disconnected.
	 */
	public void connect(IPath path, IDocument document) {
		if (path == null || document == null) {
			return;
		}
		Buffer buffer = (Buffer) getBuffer(path);
		buffer.setDocument(document);
	}

	/**
	 * Drops the document of the path: the buffer's listeners are told it closed, and a later
	 * getBuffer gives a new buffer that reads the file.
	 */
	public void disconnect(IPath path) {
		if (path == null) {
			return;
		}
		path = resolve(path);
		Buffer buffer;
		synchronized (fBuffers) {
			buffer = (Buffer) fBuffers.remove(path);
		}
		if (buffer != null) {
			buffer.close();
		}
	}

	/**
	 * Tells the listeners of the file-backed buffers that their file changed on disk.
	 */
	private void fileChanged(IResourceDelta delta) {
		final List changed = new ArrayList();
		try {
			delta.accept(new IResourceDeltaVisitor() {
				public boolean visit(IResourceDelta d) {
					if (d.getResource().getType() != IResource.FILE) {
						return true;
					}
					int kind = d.getKind();
					if (kind == IResourceDelta.ADDED || kind == IResourceDelta.REMOVED
							|| (d.getFlags() & (IResourceDelta.CONTENT | IResourceDelta.REPLACED)) != 0) {
						synchronized (fBuffers) {
							Buffer buffer = (Buffer) fBuffers.get(d.getFullPath());
							if (buffer != null && buffer.fDocument == null) {
								changed.add(buffer);
							}
						}
					}
					return false;
				}
			});
		} catch (CoreException e) {
			Debug.debug(e);
		}
		for (int i = 0; i < changed.size(); i++) {
			Buffer buffer = (Buffer) changed.get(i);
			BufferChangedEvent event = new BufferChangedEvent(buffer, 0, -1, null);
			buffer.fireAboutToBeChanged(event);
			buffer.fireChanged(event);
		}
	}

	private static boolean isWorkspaceRunning() {
		if (!Platform.isRunning()) {
			return false;
		}
		try {
			ResourcesPlugin.getWorkspace();
			return true;
		} catch (IllegalStateException e) {
			return false;
		}
	}

	/**
	 * Returns the workspace file of a workspace path, or null when the path cannot name one (no
	 * workspace, or fewer than two segments, or the project does not exist).
	 */
	static IFile getWorkspaceFile(IPath path) {
		if (path.segmentCount() < 2 || path.getDevice() != null || !isWorkspaceRunning()) {
			return null;
		}
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		if (!root.getProject(path.segment(0)).exists()) {
			return null;
		}
		return root.getFile(path);
	}

	/**
	 * The workspace path of a buffer, or the file system path of a file opened from outside the
	 * workspace (such a buffer has no location, only its file store).
	 */
	private static IPath getPath(IFileBuffer buffer) {
		IPath path = buffer.getLocation();
		if (path == null && buffer.getFileStore() != null) {
			path = URIUtil.toPath(buffer.getFileStore().toURI());
		}
		return path;
	}

	private class FileBufferListener implements IFileBufferListener {

		public void bufferCreated(IFileBuffer buffer) {
			if (buffer instanceof ITextFileBuffer) {
				connect(getPath(buffer), ((ITextFileBuffer) buffer).getDocument());
			}
		}

		public void bufferDisposed(IFileBuffer buffer) {
			if (buffer instanceof ITextFileBuffer) {
				disconnect(getPath(buffer));
			}
		}

		public void bufferContentAboutToBeReplaced(IFileBuffer buffer) {
		}

		public void bufferContentReplaced(IFileBuffer buffer) {
		}

		public void stateChanging(IFileBuffer buffer) {
		}

		public void dirtyStateChanged(IFileBuffer buffer, boolean isDirty) {
		}

		public void stateValidationChanged(IFileBuffer buffer, boolean isStateValidated) {
		}

		public void underlyingFileMoved(IFileBuffer buffer, IPath path) {
		}

		public void underlyingFileDeleted(IFileBuffer buffer) {
		}

		public void stateChangeFailed(IFileBuffer buffer) {
		}
	}

	private static class Buffer implements IBuffer, IDocumentListener {

		private IPath fPath;
		private volatile IDocument fDocument;
		private ListenerList fListeners = new ListenerList(ListenerList.IDENTITY);

		Buffer(IPath path) {
			fPath = path;
		}

		public IPath getPath() {
			return fPath;
		}

		public char[] get() {
			IDocument document = fDocument;
			if (document != null) {
				return document.get().toCharArray();
			}
			try {
				IFile file = getWorkspaceFile(fPath);
				if (file != null) {
					if (!file.exists()) {
						return null;
					}
					InputStream in = file.getContents(true);
					try {
						return new FileUtils().getContents(in, file.getCharset());
					} finally {
						in.close();
					}
				}
				File file_ = fPath.toFile();
				if (file_.isFile()) {
					return new FileUtils().getContents(file_.getPath());
				}
			} catch (CoreException e) {
				Debug.debug(e);
			} catch (IOException e) {
				Debug.debug(e);
			}
			return null;
		}

		public void addBufferListener(IBufferListener listener) {
			fListeners.add(listener);
		}

		void setDocument(IDocument document) {
			if (fDocument == document) {
				return;
			}
			if (fDocument != null) {
				fDocument.removeDocumentListener(this);
			}
			BufferChangedEvent event = new BufferChangedEvent(this, 0, -1, null);
			fireAboutToBeChanged(event);
			fDocument = document;
			document.addDocumentListener(this);
			fireChanged(event);
		}

		void close() {
			if (fDocument != null) {
				fDocument.removeDocumentListener(this);
				fDocument = null;
			}
			Object[] listeners = fListeners.getListeners();
			fListeners.clear();
			for (int i = 0; i < listeners.length; i++) {
				try {
					((IBufferListener) listeners[i]).bufferClosed(this);
				} catch (RuntimeException e) {
					Debug.debug(e);
				}
			}
		}

		public void documentAboutToBeChanged(DocumentEvent event) {
			fireAboutToBeChanged(new BufferChangedEvent(this, event.getOffset(), event.getLength(), event.getText()));
		}

		public void documentChanged(DocumentEvent event) {
			fireChanged(new BufferChangedEvent(this, event.getOffset(), event.getLength(), event.getText()));
		}

		void fireAboutToBeChanged(BufferChangedEvent event) {
			Object[] listeners = fListeners.getListeners();
			for (int i = 0; i < listeners.length; i++) {
				try {
					((IBufferListener) listeners[i]).bufferAboutToBeChanged(event);
				} catch (RuntimeException e) {
					Debug.debug(e);
				}
			}
		}

		void fireChanged(BufferChangedEvent event) {
			Object[] listeners = fListeners.getListeners();
			for (int i = 0; i < listeners.length; i++) {
				try {
					((IBufferListener) listeners[i]).bufferChanged(event);
				} catch (RuntimeException e) {
					Debug.debug(e);
				}
			}
		}
	}
}
