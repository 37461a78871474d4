/*
 * Caches one Context per workspace project, keyed by project name and built from the project's
 * root ".jspf" profile the first time that project is requested. The single shared instance
 * listens for post-change workspace events and visits each delta itself. It drops a project's
 * entry when the project is removed, opened or closed, or when its root profile is added, removed
 * or has its content changed, so the next getContext call rebuilds it. reloadProfiles schedules a
 * UI job that reloads contexts already cached.
 */
package com.rallemex.js.model;

import com.rallemex.js.internal.JSPlugin;
import com.rallemex.js.profile.ProfileContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.progress.UIJob;

public class ProjectContext implements IResourceDeltaVisitor, IResourceChangeListener {
	public static final String PROFILE = ".jspf"; //$NON-NLS-1$
	
	/**
	 * Maps project names to Holder objects; each single map call is synchronized.
	 */
	private Map fProjects;
	
	private static ProjectContext gDefault;
	
	public static synchronized ProjectContext getDefault() {
		if(gDefault == null) {
			gDefault = new ProjectContext();
		}
		return gDefault;
	}
	
	static synchronized void dispose() {
		if(gDefault != null) {
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(gDefault);
			gDefault = null;
		}
	}
	
	/**
	 * A Holder is cached even when no profile exists, so a null context is remembered and the file
	 * is not looked up again until the entry is dropped.
	 */
	private static class Holder {
		public Context context;
	}
	
	private ProjectContext() {
		fProjects = Collections.synchronizedMap(new HashMap());
		
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
	}
	
	public Context getContext(IProject project) {
		String name = project.getName();
		Holder holder = (Holder)fProjects.get(name);
		// On a miss the holder is stored before the profile is read, so a project without an
		// existing, accessible root profile caches and returns null.
		if(holder == null) {
			holder = new Holder();
			fProjects.put(name, holder);
			
			IFile file = project.getFile(PROFILE);
			if(file.exists() && file.isAccessible()) {
				IPath location = file.getLocation();
				// When the file has no local file-system location, no context is created and null
				// is cached.
				if(location != null) {
					holder.context = new ProfileContext(location.toOSString());
					holder.context.initialize();
				}
			}
		}
		return holder.context;
	}

	public void resourceChanged(IResourceChangeEvent event) {
		IResourceDelta delta = event.getDelta();
		if(delta != null) {
			try {
				delta.accept(this);
			} catch(CoreException e) {
				JSPlugin.log(e.getStatus());
			}
		}
	}
	
	public boolean visit(IResourceDelta delta) throws CoreException {
		if(delta == null) return false;
		
		IResource resource = delta.getResource();
		if(resource == null) return false;
		
		switch(resource.getType()) {
		case IResource.ROOT:
			// Returning true only for the root makes the visitor descend to projects, whose own
			// cases decide whether to go deeper.
			return true;
		case IResource.PROJECT:
			switch(delta.getKind()) {
			case IResourceDelta.REMOVED:
				fProjects.remove(resource.getName());
				return false;
			case IResourceDelta.CHANGED:
				// The OPEN flag marks a project being opened or closed, so its cached context is
				// discarded.
				if ((delta.getFlags() & IResourceDelta.OPEN) != 0) {
					fProjects.remove(resource.getName());
					return false;
				}
				break;
			}
			// Children are visited only when the project delta has no flags, meaning only its
			// members changed.
			return delta.getFlags() == 0;
		case IResource.FILE:
			switch(delta.getKind()) {
			case IResourceDelta.CHANGED:
				// only content changes are handled like an add or remove
				if((delta.getFlags() & IResourceDelta.CONTENT) == 0) break;
			// A content change falls through to here, so added, removed and content-changed files
			// all reach the path check.
			case IResourceDelta.ADDED:
			case IResourceDelta.REMOVED:
				IPath path = resource.getFullPath();
				// A full path such as "/P/.jspf" has two segments, the project name then the file
				// name, so only a root-level profile clears the entry for P.
				if(	path.segmentCount() == 2 && PROFILE.equals(path.segment(1))) {
            		fProjects.remove(path.segment(0));
            	}
			}
		}
		return false;
	}
	
	public void reloadProfiles(IProject[] projects) {
		if(projects == null || projects.length <= 0) return;
		
		// Counts requested projects that are already cached; the job is scheduled only if at least
		// one is.
		int r = 0;
		for(int i = 0; i < projects.length; i++) {
			IProject project = projects[i];
			Holder holder = project != null ? (Holder)fProjects.get(project.getName()) : null;
			if(holder != null) {
				r++;
			}
		}
		
		if(r > 0) {
			ReloadJob job = new ReloadJob(this, projects);
			job.setSystem(true);
			job.schedule();
		}
	}
	
	private static class ReloadJob extends UIJob {
		private IProject[] projects;
		private final ProjectContext projectContext;
		
		public ReloadJob(ProjectContext context, IProject[] projects) {
			super("Reload Profile");
			this.projectContext = context;
			this.projects = projects;
		}
		
	    /**
	     * Each project is looked up again when the job runs, so entries dropped after scheduling
	     * are skipped.
	     */
	    public IStatus runInUIThread(IProgressMonitor monitor) {
	    	for(int i = 0; i < projects.length; i++) {
	    		if(monitor.isCanceled()) return Status.CANCEL_STATUS;
	    		
	    		IProject project = projects[i];
	    		Holder holder = (Holder)projectContext.fProjects.get(project.getName());
	    		if(holder != null) {
		    		if(holder.context != null) holder.context.reload();
	    		}
	    	}
	    	
	    	return Status.OK_STATUS;
	    }
	}
}
