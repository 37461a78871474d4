/*
 * Tracks the accessible projects behind the current workbench selection and, when the action runs,
 * hands a snapshot of them to a system UI job that reloads each distinct Context once.
 * selectionChanged fills the set, and run consumes and clears it, so a second run with no new
 * selection schedules nothing. The job works on the UI thread and checks for cancellation before
 * each reload.
 */
package com.rallemex.js.profile;

import com.rallemex.js.model.Context;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.progress.UIJob;

public class ReloadProfileAction implements IObjectActionDelegate {

	/**
	 * Holds projects, not resources; being a HashSet, several selected files of one project add
	 * that project only once.
	 */
	private Set fProjects;

	public ReloadProfileAction() {
		super();
		fProjects = new HashSet();
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		if (fProjects.size() > 0) {
			IProject[] prjs = new IProject[fProjects.size()];
			fProjects.toArray(prjs);
			// Cleared after copying so the job keeps its own array and the action stays idle until
			// the selection changes again.
			fProjects.clear();
			ReloadJob job = new ReloadJob(prjs);
			job.setSystem(true);
			job.schedule();
		}
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction,
	 *      org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		if (fProjects.size() > 0) {
			fProjects.clear();
		}
		if (selection instanceof IStructuredSelection) {
			for (Iterator it = ((IStructuredSelection) selection).iterator(); it
					.hasNext();) {
				IProject prj = null;
				Object obj = it.next();
				if (obj instanceof IResource) {
					prj = ((IResource) obj).getProject();
				} else if (obj instanceof IAdaptable) {
					Object rs = ((IAdaptable) obj)
							.getAdapter(resourceClass == null ? (resourceClass = classForName("org.eclipse.core.resources.IResource")) : resourceClass);
					if (rs instanceof IResource) {
						prj = ((IResource) rs).getProject();
					}
				}
				// Skips elements with no project, and projects that are closed or don't exist.
				if (prj != null && prj.isAccessible()) {
					fProjects.add(prj);
				}
			}
		}
	}

	/**
	 * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction,
	 *      org.eclipse.ui.IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	static Class resourceClass;

	static Class classForName(String qualifiedName) {
		Class clazz;
		try {
			clazz = Class.forName(qualifiedName);
		} catch (ClassNotFoundException ex) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
		}
		return clazz;
	}

	private static class ReloadJob extends UIJob {

		private IProject[] projects;

		public ReloadJob(IProject[] projects) {
			super("Reload Profile");
			this.projects = projects;
		}

		/**
		 * @see org.eclipse.ui.progress.UIJob#runInUIThread(org.eclipse.core.runtime.IProgressMonitor)
		 */
		public IStatus runInUIThread(IProgressMonitor monitor) {
			Set ctxs = new HashSet(projects.length);
			for (int i = 0; i < projects.length; i++) {
				Context ctx = Context.getContext(projects[i]);
				// Several projects may share one Context, and the set makes it reload only once:
				// projects A and B on the same Context give one reload.
				if (!ctxs.contains(ctx)) {
					ctxs.add(ctx);
					if (monitor != null && monitor.isCanceled()) {
						return Status.CANCEL_STATUS;
					}
					ctx.reload();
				}
			}
			return Status.OK_STATUS;
		}

	}
}
