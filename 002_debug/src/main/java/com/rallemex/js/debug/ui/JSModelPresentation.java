/*
 * Supplies the Eclipse debug UI with breakpoint labels, value details, editor inputs and editor
 * ids for the script debugger's elements. Value detail is simply the value string. Editor ids for
 * remote documents come from JSDebugModel through a Task, with a fall back to the default text
 * editor when the id is not registered. Workspace files the system would open externally are
 * mapped to internal editors by extension. Breakpoints whose marker sits on the workspace root
 * take their file path from the "com.rallemex.ui.pathId" marker attribute.
 */
package com.rallemex.js.debug.ui;

import com.rallemex.js.debug.JSDPlugin;
import com.rallemex.js.debug.ie.DebugApplicationNode;
import com.rallemex.js.debug.ie.DebugFile;
import com.rallemex.js.debug.ie.DebugFileEditorInput;
import com.rallemex.js.debug.model.JSDebugModel;
import com.rallemex.ui.util.Compatibility;
import com.rallemex.ui.util.FileInputUtil;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.ILineBreakpoint;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.debug.ui.IValueDetailListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.EditorsUI;

public class JSModelPresentation extends LabelProvider implements IDebugModelPresentation {
	public JSModelPresentation() {
	}
	/**
	 * If the value string cannot be read or is null, the listener is never called.
	 */
	public void computeDetail(IValue value, IValueDetailListener listener) {
		String detail = null;
		try {
			detail = value.getValueString();
		} catch (DebugException e) {
		}
		if(detail != null)
			listener.detailComputed(value, detail);
	}
	
	public void setAttribute(String attribute, Object value) {
	}
	
	/**
	 * Only breakpoints get text here; every other element yields null.
	 */
	public String getText(Object element) {
		if(element instanceof IBreakpoint) {
			return getBreakpointText((IBreakpoint)element );
		}
		return null;
	}
	/**
	 * Carries the editor id out of a Runnable, since run() can only store it in a field.
	 * getEditorId returns that field, so it is null until run() has executed.
	 */
	private static class Task implements Runnable {
		private DebugApplicationNode node;
		private String editorId;
		
		public Task(DebugApplicationNode node) {
			this.node = node;
		}
		public void run(){
			editorId = JSDebugModel.getEditorId(node);
		}
		public String getEditorId() {
			return editorId;
		}
	}
	/**
	 * Filled by classForName on the first getEditorId call and reused after that.
	 */
	static Class debugApplicationNodeClass;
	public String getEditorId(IEditorInput input, Object element) {
		final DebugApplicationNode node = (DebugApplicationNode)input.getAdapter(debugApplicationNodeClass == null? 
				(debugApplicationNodeClass = classForName("com.rallemex.js.debug.ie.DebugApplicationNode")) : debugApplicationNodeClass);
		if(node != null) {
			Task t = new Task(node);
			JSDebugModel.run(t);
			String editorId = t.getEditorId();
			// the HTML editor is another product's; without it the remote page opens as text
			if(editorId != null) return PlatformUI.getWorkbench().getEditorRegistry().findEditor(editorId) != null ? editorId : EditorsUI.DEFAULT_TEXT_EDITOR_ID;
		}
		// Inputs that are not remote documents, or whose editor id is null, use the id
		// FileInputUtil picks.
		String editorId = FileInputUtil.getEditorId(input);
		if("org.eclipse.ui.systemExternalEditor".equals(editorId)) {
			IPath path = null;
			try {
				path = Compatibility.getPath(input);
			}catch(CoreException e) {
			}
			if(path != null) {
				String extension = path.getFileExtension();
				if("js".equalsIgnoreCase(extension)) {
					return "com.rallemex.js.jseditor";
				}
				// Matches any extension containing "htm", so "html", "htm" and "xhtml" all open in
				// the XML editor.
				if(extension != null && extension.indexOf("htm") != -1) {
					return "com.rallemex.xml.editor.xmlEditor";
				}
			}
		}
		return editorId;
	}
	
	/**
	 * A breakpoint is first replaced by its marker's resource. A root resource is then replaced by
	 * an input built from the path attribute, or by null when that attribute is missing or not a
	 * String.
	 */
	public IEditorInput getEditorInput(Object element) {
		if (element instanceof IBreakpoint) {
			IMarker marker = ((IBreakpoint) element).getMarker();
			if (marker != null) {
				element = marker.getResource();
				if (element instanceof IResource && IResource.ROOT == ((IResource) element).getType()) {
					element = null;
					try {
						Object pid = marker.getAttribute("com.rallemex.ui.pathId");
						if (pid instanceof String) {
							element = FileInputUtil.createEditorInput(Path.fromPortableString((String) pid));
						}
					} catch (CoreException e) {
						JSDPlugin.log(e.getStatus());
					}
				}
			}
		}
		// Each supported element type is converted to an editor input, and an element that is
		// already an IEditorInput is returned unchanged.
		if (element instanceof IFile) {
			return FileInputUtil.createEditorInput((IFile)element);
		}
		if (element instanceof IFileStore) {
			return FileInputUtil.createLocalFileInput((IFileStore) element); 
		}
		if (element instanceof DebugFile) {
			return new DebugFileEditorInput((DebugFile) element); 
		}
		if (element instanceof IEditorInput)
			return (IEditorInput) element;

		return null;
	}
	private String getBreakpointText(IBreakpoint breakpoint) {
		StringBuffer msg = new StringBuffer();
		
		IMarker marker = breakpoint.getMarker();
		IResource resource = marker.getResource();
		if(resource != null ) {
			if(IResource.ROOT == resource.getType()) {
				try {
					String pathId = (String)marker.getAttribute("com.rallemex.ui.pathId");
					IPath path = Path.fromPortableString(pathId);
					msg.append(path.lastSegment());
				}catch(CoreException e) {
				}
			}else msg.append(resource.getName());
		}
		if (breakpoint instanceof ILineBreakpoint) {
			try {
				int lineno = ((ILineBreakpoint) breakpoint).getLineNumber();
				if(lineno > 0) {
					msg.append(' ');
					msg.append('[');
					msg.append("line: ");
					msg.append(lineno);
					msg.append(']');
				}
			} catch (CoreException e) {
			}
		}
		
		return msg.length() > 0 ? msg.toString() : null;
	}
	
	/**
	 * Turns the checked ClassNotFoundException into an error, so the caller needs no try block.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		}catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
