/*
 * Starts a browser executable on a blank page, waits for its window to register with ShellWindows,
 * then finds the script debug application in the new process and wraps it in a JSDebugTarget.
 * launch drives the whole sequence. It listens on ShellWindows so that windowRegistered can set
 * the found flag while the UI event loop is pumped. It then polls findApplication, which skips
 * applications that existed before the launch. Once connected, it navigates the browser to a page
 * taken from the launch configuration, the workbench selection or the active editor. dispose
 * releases the process handle, debug application and browser on cancel or failure.
 */
package com.rallemex.js.debug.ie;

import com.rallemex.internal.win32.Lib;
import com.rallemex.js.debug.JSDPlugin;
import com.rallemex.js.debug.model.JSDebugTarget;
import com.rallemex.js.debug.model.JSProcess;
import com.rallemex.js.debug.model.PathMapper;
import com.rallemex.js.debug.model.ScriptDebugger;
import com.rallemex.ui.internal.UIPlugin;
import com.rallemex.ui.util.Compatibility;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.internal.win32.TCHAR;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;

public class IELauncher implements IShellWindowsListener {

	private static final int TIMEOUT = 30 * 1000;
	private static final int EnumApplications = 0x00000005;
	
	private int hProcess;
	private int dwProcessId;
	private InternetExplorer browser;
	private RemoteDebugApplication rda;
	/**
	 * Set by windowRegistered while launch pumps events; it ends the wait loop.
	 */
	private boolean found;
	/**
	 * Tells whether the start page is a workspace path rather than a file-system path; it steers
	 * both the path mapper and the file lookup in launch.
	 */
	private boolean inWorkspace = false;
	
	public IELauncher() {
	}

	/**
	 * Returns the first listed application that is absent from pids (the snapshot taken before the
	 * browser started) and runs in process dwProcessId. Every other handle is released. Null pids
	 * skips nothing, and a null listing returns null. Example: with apps {A, B, C}, pids {A} and B
	 * in another process, A is released, B is wrapped then released, and C is kept if its process
	 * matches.
	 */
	private static RemoteDebugApplication findApplication(int[] pids, int dwProcessId) {
		
		int[] apps = ActiveDBG.list(EnumApplications, MachineDebugManager.getDefault().getAddress());
		if (apps == null)
			return null;

		RemoteDebugApplication rda = null;
		
		for (int i = 0; i < apps.length; i++) {
			int app = apps[i];
			if (rda == null) {
				boolean found = true;
				if (pids != null) {
					for (int j = 0; j < pids.length; j++) {
						if (app == pids[j]) {
							found = false;
							break;
						}
					}
				}
				if (found) {
					rda = new RemoteDebugApplication(app);
					int pid = rda.getProcessId();
					if (pid != dwProcessId) {
						rda = null;
					}
				}
				if (rda == null) {
					ActiveDBG.Release(app);
				}
			} else {
				ActiveDBG.Release(app);
			}
		}
		
		return rda;
	}
	
	/**
	 * Uses the workspace path of the first IFile in the structured selection, else the active
	 * editor's input path, else returns null. It also sets inWorkspace: true for a selected file
	 * or for a device-less path naming an existing workspace file, and false for a path with a
	 * device.
	 */
	private String getStartPage() {
		
		String file = null;
		
		IWorkbenchPage page = UIPlugin.getActivePage();
		if (page != null) {
			ISelection selection = page.getSelection();
			if (selection instanceof IStructuredSelection) {
				Object[] objectSelection = ((IStructuredSelection)selection).toArray();
				if (objectSelection != null) {
					for (int i = 0; file == null && i < objectSelection.length; i++) {
						Object o = objectSelection[i];
						if (o instanceof IFile) {
							inWorkspace = true;
							IPath path = ((IFile)o).getFullPath();
							if (path != null) {
								file = path.toString();
							}
						}
					}
				}
			}
			if (file == null) {
				IEditorPart part = page.getActiveEditor();
				if (part != null) {
					IEditorInput input = part.getEditorInput();
					if (input != null) {
						IPath path = null;
						try {
							path = Compatibility.getPath(input);
						} catch (CoreException e) {
							JSDPlugin.log(e.getStatus());
						}
						if (path != null) {
							file = path.toString();
							if (path.getDevice() == null) {
								IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
								if (resource != null && resource.getType() == IResource.FILE && resource.exists()) {
									inWorkspace = true;
								}
							} else {
								inWorkspace = false;
							}
						}
					}
				}
			}
		}
		
		return file;
	}
	
	public void windowRegistered() {
		found = true;
	}

	public void windowRevoked() {
	}

	/**
	 * Throws CoreException when the debug manager or ShellWindows is unavailable or the executable
	 * is missing. Returns null on cancel after dispose, and throws when no debugger connects.
	 */
	public IDebugTarget launch(ILaunch launch, IProgressMonitor monitor) throws CoreException {
		
		MachineDebugManager manager = MachineDebugManager.getDefault();
		if (manager == null) {
			throw new CoreException(new Status(IStatus.ERROR, "com.rallemex.js.debug", IStatus.ERROR, "Machine Debug Manager", null));
		}

		ShellWindows shellWindows = ShellWindows.getDefault();
		if (shellWindows == null) {
			throw new CoreException(new Status(IStatus.ERROR, "com.rallemex.js.debug", IStatus.ERROR, "ShellWindows", null));
		}

		ILaunchConfiguration config = launch.getLaunchConfiguration();
		String exe = config.getAttribute("com.rallemex.js.debugBROWSER_ATTR", InternetExplorer.getPath());
		if (exe == null) {
			throw new CoreException(new Status(IStatus.ERROR, "com.rallemex.js.debug", IStatus.ERROR, "Web browser not specified", null));
		}
		
		File f = new File(exe);
		if (!f.exists() || !f.isFile()) {
			throw new CoreException(new Status(IStatus.ERROR, "com.rallemex.js.debug", IStatus.ERROR, "The file does not exist", null));
		}

		// The command line is the executable followed by about:blank; the real page is navigated
		// to only after the debugger is connected.
		StringBuffer sb = new StringBuffer();
		sb.append(exe);
		sb.append(' ');
		sb.append(InternetExplorer.BLANK);
		
		// getCurrent is null off the UI thread, so launch must run on the UI thread for the wait
		// loop below.
		Display display = Display.getCurrent();
		
		shellWindows.addListener(this);

		int pid = 0;

		// Snapshot of the applications present before the launch. The handles are released at
		// once, and only their integer values are kept for comparison in findApplication.
		int[] pids = ActiveDBG.list(EnumApplications, manager.getAddress());
		if (pids != null) {
			for (int i = 0; i < pids.length; i++) {
				ActiveDBG.Release(pids[i]);
			}
		}
			
		try {
			// The command line is copied into zero-filled heap memory, passed by address to
			// CreateProcess and freed right after the call.
			TCHAR buffer = new TCHAR(0, sb.toString(), true);
			int hProcessHeap = OS.GetProcessHeap();
			int byteCount = buffer.length() * TCHAR.sizeof;
			int lpCommandLine = OS.HeapAlloc(hProcessHeap, OS.HEAP_ZERO_MEMORY, byteCount);
			if (lpCommandLine != 0) {
				int[] lpProcessInformation = new int[4];
				OS.MoveMemory(lpCommandLine, buffer, byteCount);
				Lib.CreateProcess(lpCommandLine, lpProcessInformation);
				OS.HeapFree(hProcessHeap, 0, lpCommandLine);
				// The slots hold the process handle, the thread handle, the process id and a
				// fourth value that selects the findBrowser lookup.
				hProcess = lpProcessInformation[0];
				int hThread = lpProcessInformation[1];
				dwProcessId = lpProcessInformation[2];
				pid = lpProcessInformation[3];
				if (hThread != 0) {
					Lib.CloseHandle(hThread);
				}
			}
			long elapsed = 0;
			long start = System.currentTimeMillis();

			// pump events until the browser window registers, the launch is canceled or the timeout passes
			while (true) {
				if (found || monitor.isCanceled() || display.isDisposed()) break;
				if (!display.readAndDispatch()) {
					if (found || monitor.isCanceled()) break;
					display.sleep();
				}
				elapsed = System.currentTimeMillis() - start;
				if (elapsed >= TIMEOUT) break;
			}
			
		} catch (Throwable e) {
			JSDPlugin.log(e);
		} finally {
			shellWindows.removeListener(this);
		}
		
		if (monitor.isCanceled()) {
			dispose();
			return null;
		}
		
		ScriptDebugger debugger = null;

		if (found) {
			
			// When the fourth slot is 0, the process id is used for the lookup.
			if (pid == 0) {
				browser = shellWindows.findBrowser(dwProcessId, 1);
			} else {
				browser = shellWindows.findBrowser(pid, 2);
			}

			if (browser != null) {
				// Makes up to 10 attempts, about 100 ms apart when no event is pending; it stops
				// at the first application found, even if connect fails.
				for (int i = 0; i < 10; i++) {
					
					rda = findApplication(pids, dwProcessId);
					
					if (rda != null) {
						
						debugger = new ScriptDebugger(rda);
						if (!debugger.connect()) {
							debugger.dispose();
							debugger = null;
						}
						break;
					}
					if (!monitor.isCanceled() && !display.readAndDispatch()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}
				}
			}
		}
		
		if (monitor.isCanceled()) {
			dispose();
			return null;
		}
		
		if (debugger == null) {
			dispose();
			throw new CoreException(new Status(IStatus.ERROR, "com.rallemex.js.debug", IStatus.ERROR, "Unable connect to debugger...", null));
		}
		
		JSDebugTarget target = new JSDebugTarget(launch, new JSProcess(dwProcessId, hProcess), debugger);

		if (browser != null) {
			String file = null;
			// 2 uses the configured URL, 1 uses the configured page as a workspace path, and any
			// other value uses getStartPage.
			int startType = config.getAttribute("com.rallemex.js.debug.START_ATTR", 0);
			if (startType == 2) {
				file = config.getAttribute("com.rallemex.js.debug.URL_ATTR", file);
			} else {
				String page;
				if (startType == 1) {
					inWorkspace = true;
					page = config.getAttribute("com.rallemex.js.debug.PAGE_ATTR", (String)null);
				} else {
					page = getStartPage();
				}
				if (page != null) {
					// With TYPE_ATTR set, the path mapper turns the page into a server address.
					// Otherwise an existing file becomes a file URI, with workspace paths resolved
					// to their location first.
					if (config.getAttribute("com.rallemex.js.debug.TYPE_ATTR", false)) {
						PathMapper mapper = target.getPathMapper();
						if (mapper != null) {
							file = mapper.toServer(page, inWorkspace);
						}
					} else {
						IPath path = new Path(page);
						if (inWorkspace) {
							IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
							if (resource != null && resource.getType() == IResource.FILE) {
								path = resource.getLocation();
							}
						}
						if (path != null) {
							f = path.toFile();
							if (f.exists() && f.isFile()) {
								file = f.toURI().toString();
							}
						}
					}
				}
			}
			
			browser.navigate(file);
			browser.dispose();
		}

		return target;
	}
	
	/**
	 * Used on cancel and on connect failure. rda and browser are set to null, so a repeated call
	 * skips them.
	 */
	public void dispose() {
		if (hProcess != 0) {
			Lib.CloseHandle(hProcess);
		}

		if (rda != null) {
			MachineDebugManager manager = MachineDebugManager.getDefault();
			if (manager != null) {
				manager.remove(rda);
			}
			rda.dispose();
			rda = null;
		}
		if (browser != null) {
			browser.quit();
			browser = null;
		}
	}
	
}
