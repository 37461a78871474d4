/*
 * getDefault creates a single COM instance on first use and records a creation failure so it is
 * not retried. It also schedules shutdown on display disposal, which shuts ShellWindows down
 * first. Applications enter through add, which hooks the shared sink to their root node. Node
 * callbacks then grow or shrink the DebugApplicationNode trees, keep text sinks for documents
 * directly under a root, and close editors of removed nodes asynchronously.
 */
package com.rallemex.js.debug.ie;

import com.rallemex.ui.internal.UIPlugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.COMObject;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Process-wide wrapper around the machine debug manager. It tracks attached applications, receives
 * node add and remove callbacks through one COM sink, and forwards them to IDebugListeners as
 * ADDED or REMOVED.
 */
public class MachineDebugManager extends Unknown {
	
	private static final GUID IID_IMachineDebugManager = new GUID();
	private static final GUID CLSID_MachineDebugManager = new GUID();
	
	/**
	 * Once set, getDefault returns null without trying CoCreateInstance again.
	 */
	private static boolean hasError;
	private static MachineDebugManager gManager;

	static {
		COM.IIDFromString("{51973C2c-CB0C-11d0-B5C9-00A0244A0E7A}\0".toCharArray(), IID_IMachineDebugManager);
		COM.IIDFromString("{0C0A3666-30C9-11D0-8F20-00805F2CD064}\0".toCharArray(), CLSID_MachineDebugManager);
	}

	public static MachineDebugManager getDefault() {
		if (gManager == null && !hasError) {
			int[] ppv = new int[1];
			if (COM.CoCreateInstance(CLSID_MachineDebugManager, 0, 7, IID_IMachineDebugManager, ppv) == COM.S_OK) {
				gManager = new MachineDebugManager(ppv[0]);
				Display.getDefault().disposeExec(new Runnable() {
					public void run() {
						shutdown();
					}
				});
			} else {
				hasError = true;
			}
		}
		return gManager;
	}
	
	private static void shutdown() {
		if (gManager != null) {
			ShellWindows.shutdown();
			// gManager is cleared before dispose, so a later getDefault creates a new instance
			// rather than returning this one.
			MachineDebugManager manager = gManager;
			gManager = null;
			manager.dispose();
		}
	}
	
    /**
     * Reference count of the single sink. Creating the sink adds one, and each successful
     * QueryInterface adds one.
     */
    private int refCount;
	private List apps;
	/**
	 * DebugDocumentTextEvents for documents of nodes directly under an application root.
	 */
	private List events;
	/**
	 * One sink shared by the root nodes of all applications, created by getListenerAddress.
	 */
	private DebugApplicationNodeEvents listener;
    private ListenerList fListeners;
    private CloseTask closeTask;
    
    private MachineDebugManager(int address) {
    	super(address);

    	apps = new ArrayList();
    	events = new ArrayList(); 
    	fListeners = new ListenerList(ListenerList.IDENTITY);
    }
    
    public void addDebugListener(IDebugListener listener) {
    	fListeners.add(listener);
    }
    
    public void removeDebugListener(IDebugListener listener) {
    	fListeners.remove(listener);
    }
    
    /**
     * Duplicates are ignored. The sink is attached to the application's root node, and ADDED is
     * fired with a null parent.
     */
    public void add(RemoteDebugApplication rda) {
    	if (apps.contains(rda)) {
    		return;
    	}
    	apps.add(rda);
		DebugApplicationNode root = rda.getRootNode();
		if (root != null) {
			int hEvents = getListenerAddress();
			root.addListener(hEvents);
		}
		fireEvent(IDebugListener.ADDED, rda, null);
    }
    
    /**
     * Only an application that was registered fires REMOVED and is disposed.
     */
    public void remove(RemoteDebugApplication rda) {
    	if (apps.remove(rda)) {
    		fireEvent(IDebugListener.REMOVED, rda, null);
    		rda.dispose();
    	}
    }
    
    public RemoteDebugApplication[] getApplications() {
    	RemoteDebugApplication[] rdas = new RemoteDebugApplication[apps.size()];
    	if (rdas.length > 0) {
    		apps.toArray(rdas);
    	}
    	return rdas;
    }
    
    /**
     * Text sinks are disconnected first, then applications are disposed, then the sink reference
     * is dropped and the sink disposed, and only then the base dispose runs.
     */
    public void dispose() {
    	if (fListeners != null) {
    		fListeners.clear();
    	}
    	for (int i = 0; i < events.size(); i++) {
    		DebugDocumentTextEvents dtEvents = (DebugDocumentTextEvents)events.get(i);
    		// A removed application has already disposed its documents.
    		if (!dtEvents.getDocument().isDisposed()) {
    			dtEvents.disconnect();
    		}
    		dtEvents.dispose();
    	}
    	events.clear();
    	if (apps.size() > 0) {
    		Iterator iterator = apps.iterator();
    		while (iterator.hasNext()) {
    			((RemoteDebugApplication)iterator.next()).dispose();
    		}
    		apps.clear();
    	}
    	if (listener != null) {
			Release();
    	}
    	disposeCOMInterfaces();
    	super.dispose();
    }
    
	private int AddRef() {
		refCount++;
		return refCount;
	}

	/**
	 * Reaching zero disposes the sink; a later getListenerAddress then creates a new one.
	 */
	private int Release() {
		refCount--;
		if (refCount == 0) {
			disposeCOMInterfaces();
		}
		return refCount;
	}

	private int getListenerAddress() {
		if (listener == null) {
			listener = new DebugApplicationNodeEvents(this);
			AddRef();
		}
		return listener.getAddress();
	}
	
	private void disposeCOMInterfaces() {
		if (listener != null) {
			listener.dispose();
			listener = null;
		}
	}
	
	/**
	 * IUnknown and the node events interface both return the sink's address with one more
	 * reference. Any other interface writes a null pointer and returns E_NOINTERFACE. A null riid
	 * or ppvObject gives E_INVALIDARG.
	 */
	private int QueryInterface(int riid, int ppvObject) {
		if (riid == 0 || ppvObject == 0) {
			return COM.E_INVALIDARG;
		}
		GUID guid = new GUID();
		COM.MoveMemory(guid, riid, GUID.sizeof);
		if (COM.IsEqualGUID(guid, COM.IIDIUnknown) || COM.IsEqualGUID(guid, DebugApplicationNode.IID_IDebugApplicationNodeEvents)) {
			int hEvent = getListenerAddress();
			COM.MoveMemory(ppvObject, new int[] {hEvent}, 4);
			AddRef();
			return COM.S_OK;
		}
		COM.MoveMemory(ppvObject, new int[] {0}, 4);
		return COM.E_NOINTERFACE;
	}
	
	/**
	 * Gets the new node's parent and looks for it in each application, either as the root or
	 * through find. The first match receives a wrapper for the new node. A child of a root also
	 * gets a text sink for its document. The parent reference is released after a successful
	 * GetParent.
	 */
	private void onAddNode(int pddn) {
		int[] ppdan = new int[1];
		// IDebugApplicationNode STDMETHODCALLTYPE GetParent([out] IDebugApplicationNode **);
		int hr = COM.VtblCall(7, pddn, ppdan);
		if (hr != COM.S_OK) {
			return;
		}
		int parent = ppdan[0];
		for (int i = 0; i < apps.size(); i++) {
			RemoteDebugApplication rda = (RemoteDebugApplication)apps.get(i);
			DebugApplicationNode root = rda.getRootNode();
			if (root != null) {
				DebugApplicationNode owner;
				if (root.getAddress() == parent) {
					owner = root;
				} else {
					owner = root.find(parent);
				}
				if (owner != null) {
					// The callback's [in] pointer is only lent for the call, so a reference is
					// added before the wrapper keeps it.
					ActiveDBG.AddRef(pddn);
					DebugApplicationNode node = new DebugApplicationNode(pddn);
					owner.add(node);
					fireEvent(IDebugListener.ADDED, node, owner);
					if (owner == root) {
						DebugDocument doc = node.getDocument();
						if (doc != null) {
							DebugDocumentTextEvents dtEvent = new DebugDocumentTextEvents(doc);
							events.add(dtEvent);								
						}
					}
					break;
				}
			}
		}
		ActiveDBG.Release(parent);
	}

	/**
	 * Handles only the first application whose tree holds the node. Its editors are closed, and a
	 * root child loses its text sink. The node is then detached and disposed after REMOVED is
	 * fired. An unknown node is printed.
	 */
	private void onRemoveNode(int pddn) {
		boolean found = false;
		for (int i = 0; i < apps.size(); i++) {
			RemoteDebugApplication rda = (RemoteDebugApplication)apps.get(i);
			DebugApplicationNode root = rda.getRootNode();
			if (root != null) {
				DebugApplicationNode node = root.find(pddn);
				if (node != null) {
					found = true;
					closeEditor(node);
					DebugApplicationNode parent = node.getParent();
					if (parent == root) {
						removeEvent(node.getDocument());
					}
					parent.remove(node);
					fireEvent(IDebugListener.REMOVED, node, parent);
					node.dispose();
					break;
				}
			}
		}
		if (!found) {
			System.out.println(pddn);
		}
	}

	/**
	 * Finds open editors whose input is a DebugFile for the node or one of its direct children.
	 * They are closed later on the UI thread through asyncExec, without saving.
	 */
	private void closeEditor(DebugApplicationNode node) {
		
		IWorkbenchPage page = UIPlugin.getActivePage();
		if (page == null) {
			return;
		}
		
		List editors = null;
		IEditorPart part = page.findEditor(new DebugFileEditorInput(new DebugFile(node)));
		if (part != null) {
			if (editors == null) {
				editors = new ArrayList(2);
			}
			editors.add(part);
		}

		DebugApplicationNode[] nodes = node.getNodes();
		if (nodes.length > 0) {
			for (int i = 0; i < nodes.length; i ++) {
				part = page.findEditor(new DebugFileEditorInput(new DebugFile(nodes[i])));
				if (part != null) {
					if (editors == null) {
						editors = new ArrayList(2);
					}
					editors.add(part);
				}
			}
		}
		
		if (editors != null) {
			if (closeTask == null) {
				Display.getDefault().asyncExec(new CloseTask(page, editors));
			} else {
				closeTask.addEditor(part);
			}
		}
	}

	/**
	 * Matches by identity or, when the address is nonzero, by equal address. The first match is
	 * removed, disconnected and disposed. Entries with a null document are skipped.
	 */
	private void removeEvent(DebugDocument doc) {
		if (doc == null) {
			return;
		}
		int id = doc.getAddress();
		for (int i = 0; i < events.size(); i++) {
			DebugDocumentTextEvents dtEvents = (DebugDocumentTextEvents)events.get(i);
			DebugDocument other = dtEvents.getDocument();
			if (other == null) {
				continue;
			}
			if (other == doc || (id != 0 && id == other.getAddress())) {
				events.remove(i);
				dtEvents.disconnect();
				dtEvents.dispose();
				break;
			}
		}
	}

	private class CloseTask implements Runnable {

		private List editors;
		private IWorkbenchPage page;
		
		public CloseTask(IWorkbenchPage page, List editors) {
			this.page = page;
			this.editors = editors;
		}

		public void run() {
			closeTask = null;
			for (int i = 0; i < editors.size(); i++) {
				IEditorPart part = (IEditorPart)editors.get(i);
				page.closeEditor(part, false);
			}
		}

		public void addEditor(IEditorPart part) {
			editors.add(part);
		}
		
	}
	
	/**
	 * Iterates the array from getListeners, so listeners added or removed during a call do not
	 * change this round. The parent is null for applications.
	 */
	void fireEvent(int kind, Object object, Object parent) {
		Object[] listeners = fListeners.getListeners();
		if (listeners.length > 0) {
			for (int i = 0; i < listeners.length; i++) {
				((IDebugListener)listeners[i]).handle(kind, object, parent);
			}
		}
	}
    
	/**
	 * Each methodN is one vtable slot: the first three are IUnknown, and the rest are the
	 * callbacks named above them, all forwarding to the owner.
	 */
	private static class DebugApplicationNodeEvents extends COMObject {
		
		private final MachineDebugManager owner;
		
		public DebugApplicationNodeEvents(MachineDebugManager owner) {
			// Argument counts of the seven vtable slots in order, as the SWT COMObject constructor
			// expects.
			super(new int[] {2, 0, 0, 1, 1, 0, 1});
			this.owner = owner;
		}
		
		// IUnknown
		public int method0(int[] args) {
			return owner.QueryInterface(args[0], args[1]);
		}
		public int method1(int[] args) {
			return owner.AddRef();
		}
		public int method2(int[] args) {
			return owner.Release();
		}
		
		// virtual HRESULT STDMETHODCALLTYPE onAddChild([in] IDebugApplicationNode *)
		public int method3(int[] args) {
			owner.onAddNode(args[0]);
			return COM.S_OK;
		}
		
		// virtual HRESULT STDMETHODCALLTYPE onRemoveChild([in] IDebugApplicationNode *)
		public int method4(int[] args) {
			owner.onRemoveNode(args[0]);
			return COM.S_OK;
		}
		
		// virtual HRESULT STDMETHODCALLTYPE onDetach( void);
		public int method5(int[] args) {
			// Detach and attach are acknowledged with no action.
			return COM.S_OK;
		}

		// virtual HRESULT STDMETHODCALLTYPE onAttach([in] IDebugApplicationNode *)
		public int method6(int[] args) {
			return COM.S_OK;
		}
		
	}
	
}
