/*
 * Opens a target and selects a range in it. Without a path the range is selected in the source
 * editor. With a path the file is opened first, from the workspace if the path resolves to a
 * workspace file, otherwise from the local file system. Region, selection and content-type choice
 * are set after construction and read by open.
 */
package com.rallemex.ui.text;

import com.rallemex.ui.internal.UIPlugin;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * A hyperlink to a range of the same editor (no path) or of another file.
 */
public class DefaultHyperlink implements IHyperlink {

	private ITextEditor fEditor;
	private IPath fPath;
	private IRegion fRegion;
	private boolean fSameContentType;
	/**
	 * -1 means no selection was set, so open only opens the target.
	 */
	private int fOffset = -1;
	private int fLength;

	public DefaultHyperlink(ITextEditor editor, IPath path) {
		fEditor = editor;
		fPath = path;
	}

	public void setRegion(IRegion region) {
		fRegion = region;
	}

	/**
	 * The target opens in the same kind of editor as the source.
	 */
	public void setSameContentType(boolean sameContentType) {
		fSameContentType = sameContentType;
	}

	public void setSelection(int offset, int length) {
		fOffset = offset;
		fLength = length;
	}

	public IRegion getHyperlinkRegion() {
		return fRegion;
	}

	public String getTypeLabel() {
		return null;
	}

	public String getHyperlinkText() {
		return fPath == null ? null : fPath.toString();
	}

	public void open() {
		ITextEditor target = fEditor;
		if (fPath != null) {
			IEditorPart part = openEditor();
			// An editor that is not a text editor is asked for a text editor adapter; if neither
			// applies, nothing is selected.
			target = part instanceof ITextEditor ? (ITextEditor) part
					: (part == null ? null : part.getAdapter(ITextEditor.class));
		}
		if (target != null && fOffset >= 0) {
			target.selectAndReveal(fOffset, fLength);
		}
	}

	private IEditorPart openEditor() {
		// Without a source editor the active workbench page is used; with no page, nothing opens.
		IWorkbenchPage page = fEditor != null ? fEditor.getSite().getPage() : UIPlugin.getActivePage();
		if (page == null)
			return null;
		// Reusing the source editor's id opens the target in the same kind of editor; otherwise
		// the default editor is chosen.
		String editorId = fSameContentType && fEditor != null ? fEditor.getSite().getId() : null;
		try {
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			IFile file = null;
			// An absolute path such as "/proj/a.js" is first tried as a workspace path. Anything
			// else, or an absolute path that names no workspace file, is tried as a file-system
			// location.
			IResource res = fPath.isAbsolute() && fPath.segmentCount() > 0 ? root.findMember(fPath) : null;
			if (res instanceof IFile)
				file = (IFile) res;
			else
				file = root.getFileForLocation(fPath);
			if (file != null && file.exists()) {
				if (editorId != null)
					return IDE.openEditor(page, new FileEditorInput(file), editorId, true);
				return IDE.openEditor(page, file, true);
			}
			// A file outside the workspace is opened from the local file system if it exists
			// there.
			IFileStore store = EFS.getLocalFileSystem().getStore(fPath);
			if (store.fetchInfo().exists()) {
				if (editorId != null)
					return IDE.openEditor(page, store.toURI(), editorId, true);
				return IDE.openEditorOnFileStore(page, store);
			}
		} catch (PartInitException e) {
			// A failed open is logged, and the method returns null.
			UIPlugin.log(e);
		}
		return null;
	}
}
