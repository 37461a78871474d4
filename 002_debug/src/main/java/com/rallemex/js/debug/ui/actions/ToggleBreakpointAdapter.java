/*
 * Adds or removes a line breakpoint at the caret line of the text editor behind a workbench part.
 * toggleLineBreakpoints picks the marker's resource and optional path id, asks JSDebugModel
 * whether a breakpoint already sits on that line, then deletes it or creates a new one. Method
 * breakpoints and watchpoints are never offered, so their toggles are empty.
 */
package com.rallemex.js.debug.ui.actions;

import com.rallemex.js.debug.model.JSDebugModel;
import com.rallemex.ui.util.Compatibility;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.model.ILineBreakpoint;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Toggles line breakpoints in a script editor. A workspace file carries the marker itself; a file
 * outside the workspace puts it on the workspace root with the file's path in PATH_ID.
 */
public class ToggleBreakpointAdapter implements IToggleBreakpointsTarget {

	/**
	 * Null when the part has no ITextEditor adapter; both line-breakpoint methods treat that as
	 * "cannot toggle".
	 */
	private static IEditorInput getInput(IWorkbenchPart part) {
		ITextEditor editor = part.getAdapter(ITextEditor.class);
		return editor == null ? null : editor.getEditorInput();
	}

	public boolean canToggleLineBreakpoints(IWorkbenchPart part, ISelection selection) {
		return getInput(part) != null && selection instanceof ITextSelection;
	}

	public void toggleLineBreakpoints(IWorkbenchPart part, ISelection selection) throws CoreException {
		IEditorInput input = getInput(part);
		if (input == null || !(selection instanceof ITextSelection)) {
			return;
		}
		int line = ((ITextSelection) selection).getStartLine() + 1;
		IResource resource = input.getAdapter(IFile.class);
		String pathId = null;
		// No IFile adapter means the editor shows a file outside the workspace; if it has no path
		// either, there is nothing to key the breakpoint on, so the toggle does nothing.
		if (resource == null) {
			IPath path = Compatibility.getPath(input);
			if (path == null) {
				return;
			}
			resource = ResourcesPlugin.getWorkspace().getRoot();
			pathId = path.toPortableString();
		}
		// The lookup uses the same resource, path id and line that creation stores, with null path
		// id for workspace files.
		ILineBreakpoint breakpoint = JSDebugModel.lineBreakpointExists(resource, pathId, line);
		if (breakpoint != null) {
			breakpoint.delete();
		} else {
			Map attributes = new HashMap();
			if (pathId != null) {
				attributes.put(JSDebugModel.PATH_ID, pathId);
			}
			JSDebugModel.createLineBreakpoint(resource, attributes, line);
		}
	}

	public boolean canToggleMethodBreakpoints(IWorkbenchPart part, ISelection selection) {
		return false;
	}

	public void toggleMethodBreakpoints(IWorkbenchPart part, ISelection selection) throws CoreException {
	}

	public boolean canToggleWatchpoints(IWorkbenchPart part, ISelection selection) {
		return false;
	}

	public void toggleWatchpoints(IWorkbenchPart part, ISelection selection) throws CoreException {
	}
}
