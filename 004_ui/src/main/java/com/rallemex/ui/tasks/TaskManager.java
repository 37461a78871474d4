/*
 * Keeps task markers in step with the workspace. The singleton loads one scanner per file
 * extension from the extension registry and queues every matching non-derived file at startup.
 * After that it queues the files that a POST_CHANGE delta shows as added or changed, plus all
 * files of a project that opens. Queued files sit in an insertion-ordered set shared between
 * listener threads and one lazily created system job, which drains the set one file at a time,
 * scans each with the shared options and replaces that file's markers in a workspace operation.
 * startup and shutdown toggle one flag, so repeated calls do nothing.
 */
package com.rallemex.ui.tasks;

import com.rallemex.ui.internal.UIPlugin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IResourceProxyVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Runs the contributed task scanners over the workspace's files and keeps their task markers
 * (type {@link #MARKER_TYPE}, a task marker, so they show in the Tasks view): all files once at
 * startup, then each file that is added or whose contents change.
 */
public class TaskManager implements IResourceChangeListener {

	/**
	 * Simple id of the extension point; it is looked up in the UIPlugin.PLUGIN_ID namespace.
	 */
	public static final String EXTENSION_POINT = "taskScanners";

	public static final String MARKER_TYPE = "com.rallemex.ui.task";

	private static TaskManager fgDefault;

	/** lower-case file extension -> AbstractTaskScanner */
	private Map fScanners = new HashMap();
	/**
	 * This one options object is passed to every scan, so changes made through getOptions affect
	 * later scans but do not rescan files that already have markers.
	 */
	private Options fOptions = new Options();
	/**
	 * Files waiting for a scan, guarded by synchronizing on the set itself. A file queued twice
	 * before its scan is scanned once, and insertion order decides the scan order.
	 */
	private Set fPending = new LinkedHashSet();
	/**
	 * Created on the first schedule and reused afterwards; it is never reset to null.
	 */
	private Job fJob;
	private boolean fStarted;

	public static synchronized TaskManager getDefault() {
		if (fgDefault == null) {
			fgDefault = new TaskManager();
		}
		return fgDefault;
	}

	/**
	 * Loads the scanners, listens to the workspace and schedules the scan of all files.
	 */
	public synchronized void startup() {
		if (fStarted)
			return;
		fStarted = true;
		loadScanners();
		// With no scanner contributed, the manager stays started but never listens or scans, and a
		// later startup returns at the flag check until shutdown runs.
		if (fScanners.isEmpty())
			return;
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// Only POST_CHANGE events are delivered, after the delta is complete and resources can be
		// read.
		workspace.addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
		addAll(workspace.getRoot());
	}

	public synchronized void shutdown() {
		if (!fStarted)
			return;
		fStarted = false;
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		if (fJob != null)
			fJob.cancel();
		// Clearing after the cancel means a job that is still running finds the queue empty at its
		// next turn.
		synchronized (fPending) {
			fPending.clear();
		}
	}

	private void loadScanners() {
		IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(
				UIPlugin.PLUGIN_ID, EXTENSION_POINT);
		for (int i = 0; i < elements.length; i++) {
			IConfigurationElement element = elements[i];
			// Contributions without an extensions attribute are skipped before their class is
			// instantiated.
			String extensions = element.getAttribute("extensions");
			if (extensions == null)
				continue;
			try {
				Object scanner = element.createExecutableExtension("class");
				if (scanner instanceof AbstractTaskScanner) {
					// The attribute is a comma-separated list, so " js , JSON" gives the keys "js"
					// and "json". Blank entries are dropped, and one scanner instance serves all
					// its extensions.
					String[] exts = extensions.split(",");
					for (int j = 0; j < exts.length; j++) {
						String ext = exts[j].trim().toLowerCase();
						if (ext.length() > 0)
							addScanner(ext, (AbstractTaskScanner) scanner);
					}
				}
			} catch (CoreException e) {
				// A scanner class that fails to load is logged, and the remaining contributions
				// still load.
				UIPlugin.log(e.getStatus());
			}
		}
	}

	/**
	 * Registers the scanner for the files with the extension.
	 */
	public void addScanner(String extension, AbstractTaskScanner scanner) {
		// A later registration for the same extension replaces the earlier scanner.
		fScanners.put(extension.toLowerCase(), scanner);
	}

	/**
	 * Returns the scanner for the file's extension, or null.
	 */
	public AbstractTaskScanner getScanner(IFile file) {
		String ext = file.getFileExtension();
		if (ext == null)
			return null;
		// The lookup ignores case because keys are stored in lower case.
		return (AbstractTaskScanner) fScanners.get(ext.toLowerCase());
	}

	public Options getOptions() {
		return fOptions;
	}

	private void addAll(IResource root) {
		final Set files = new LinkedHashSet();
		try {
			root.accept(new IResourceProxyVisitor() {
				public boolean visit(IResourceProxy proxy) {
					// A file counts only when it is not derived and its extension has a scanner;
					// returning false ends descent, since files have no members.
					if (proxy.getType() == IResource.FILE) {
						if (!proxy.isDerived() && hasScanner(proxy.getName()))
							files.add(proxy.requestResource());
						return false;
					}
					// Containers are entered unless derived, so everything below a derived folder
					// is skipped.
					return !proxy.isDerived();
				}
			}, IResource.NONE);
		} catch (CoreException e) {
			// If the traversal fails part-way, the files collected so far are still scheduled.
			UIPlugin.log(e.getStatus());
		}
		schedule(files);
	}

	private boolean hasScanner(String name) {
		int dot = name.lastIndexOf('.');
		// The extension is the text after the last dot: "a.min.JS" gives "js". A name without a
		// dot has no scanner.
		return dot >= 0 && fScanners.containsKey(name.substring(dot + 1).toLowerCase());
	}

	public void resourceChanged(IResourceChangeEvent event) {
		IResourceDelta delta = event.getDelta();
		if (delta == null)
			return;
		final Set files = new LinkedHashSet();
		try {
			delta.accept(new IResourceDeltaVisitor() {
				public boolean visit(IResourceDelta d) {
					IResource resource = d.getResource();
					switch (resource.getType()) {
					case IResource.FILE:
						if (hasScanner(resource.getName())) {
							int kind = d.getKind();
							int flags = d.getFlags();
							// A file is queued when it is added, or when its contents, the whole
							// resource or its charset changed. Marker-only deltas, such as those
							// caused by updateMarkers, therefore do not requeue the file.
							if (kind == IResourceDelta.ADDED
									|| (kind == IResourceDelta.CHANGED && (flags & (IResourceDelta.CONTENT
											| IResourceDelta.REPLACED | IResourceDelta.ENCODING)) != 0)) {
								files.add(resource);
							}
						}
						return false;
					case IResource.PROJECT:
						// an opened project is scanned whole
						if ((d.getFlags() & IResourceDelta.OPEN) != 0 && resource.isAccessible()) {
							addAll(resource);
							return false;
						}
						return true;
					default:
						return true;
					}
				}
			});
		} catch (CoreException e) {
			UIPlugin.log(e.getStatus());
		}
		// Files from one delta are queued as one batch; an empty set schedules nothing.
		schedule(files);
	}

	private void schedule(Set files) {
		if (files.isEmpty())
			return;
		synchronized (fPending) {
			fPending.addAll(files);
			// The job is created under the queue lock, so concurrent first calls do not make two
			// jobs.
			if (fJob == null) {
				fJob = new Job("Scanning task tags") {
					protected IStatus run(IProgressMonitor monitor) {
						return runPending(monitor);
					}
				};
				// A system job at DECORATE priority stays out of the progress UI and yields to
				// other work.
				fJob.setSystem(true);
				fJob.setPriority(Job.DECORATE);
			}
		}
		// The 100 ms delay lets a burst of changes collect before the job runs; files queued while
		// it runs are taken by its loop.
		fJob.schedule(100);
	}

	private IStatus runPending(IProgressMonitor monitor) {
		while (!monitor.isCanceled()) {
			IFile file;
			// Only taking a file holds the lock; the scan runs outside it, so listeners can keep
			// queueing.
			synchronized (fPending) {
				Iterator it = fPending.iterator();
				if (!it.hasNext())
					break;
				// The file is removed before its scan, so a file queued again during its scan is
				// scanned once more.
				file = (IFile) it.next();
				it.remove();
			}
			try {
				updateMarkers(file, monitor);
			} catch (CoreException e) {
				UIPlugin.log(e.getStatus());
			} catch (RuntimeException e) {
				UIPlugin.log(e);
			}
		}
		// Cancellation leaves the remaining files queued for the next schedule, and the job still
		// reports OK.
		return Status.OK_STATUS;
	}

	/**
	 * Scans the file and replaces its task markers by the tasks found.
	 */
	public void updateMarkers(final IFile file, IProgressMonitor monitor) throws CoreException {
		final AbstractTaskScanner scanner = getScanner(file);
		// Files without a scanner, or no longer accessible, are left as they are, markers
		// included.
		if (scanner == null || !file.isAccessible())
			return;
		// The file is read and scanned before the workspace operation starts, which keeps that
		// operation to the marker updates alone.
		final Task[] tasks = scanner.scan(file, fOptions);
		// AVOID_UPDATE batches the marker changes into fewer notifications, and no scheduling rule
		// is requested.
		ResourcesPlugin.getWorkspace().run(new IWorkspaceRunnable() {
			public void run(IProgressMonitor monitor) throws CoreException {
				// The file can vanish between the scan and the operation, so accessibility is
				// checked again.
				if (!file.isAccessible())
					return;
				// Old markers of exactly this type (not subtypes) on this file alone are removed
				// first, so a rescan replaces markers instead of adding them. A null result leaves
				// the file with no task markers.
				file.deleteMarkers(MARKER_TYPE, false, IResource.DEPTH_ZERO);
				if (tasks == null)
					return;
				for (int i = 0; i < tasks.length; i++) {
					Task task = tasks[i];
					IMarker marker = file.createMarker(MARKER_TYPE);
					// CHAR_END gets end + 1 because the task end is taken as its last character
					// while the marker end is exclusive: a tag at 10..14 becomes 10 to 15, five
					// characters. The markers are made not user editable.
					marker.setAttributes(new String[] { IMarker.MESSAGE, IMarker.PRIORITY,
							IMarker.LINE_NUMBER, IMarker.CHAR_START, IMarker.CHAR_END,
							IMarker.USER_EDITABLE }, new Object[] { task.getMessage(),
							Integer.valueOf(task.getPriority()), Integer.valueOf(task.getLine()),
							Integer.valueOf(task.getStart()), Integer.valueOf(task.getEnd() + 1),
							Boolean.FALSE });
				}
			}
		}, null, IWorkspace.AVOID_UPDATE, monitor);
	}
}
