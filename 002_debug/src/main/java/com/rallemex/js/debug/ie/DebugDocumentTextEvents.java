/*
 * Implements a COM event sink that the debug document calls when its text changes. The constructor
 * advises this object on the document's connection point, an insertion fires a CONTENT event for
 * the document's application node, and a destroy notification unadvises it. Reference counting is
 * kept in Java: the connection holds one reference, taken in connect and dropped in disconnect,
 * and reaching zero frees the native object. connect and disconnect must run on the GUI thread.
 */
package com.rallemex.js.debug.ie;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.COMObject;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IConnectionPoint;
import org.eclipse.swt.internal.ole.win32.IConnectionPointContainer;

public class DebugDocumentTextEvents extends COMObject {
	public static final GUID IID_IDebugDocumentTextEvents = new GUID();
	static {
		COM.IIDFromString("{51973C23-CB0C-11d0-B5C9-00A0244A0E7A}\0".toCharArray(), IID_IDebugDocumentTextEvents);
	}
	private DebugDocument document;
	private int refCount;
	private int dwCookie;

	public DebugDocumentTextEvents(DebugDocument document) {
		// One argument count per vtable slot, in slot order: QueryInterface takes 2; AddRef,
		// Release and onDestroy take none; the four text callbacks take 2;
		// onUpdateDocumentAttributes takes 1.
		super(new int[] { 2, 0, 0, 0, 2, 2, 2, 2, 1 });
		this.document = document;
		connect();
	}
	//QueryInterface
	public int method0(int[] args) {
		return QueryInterface(args[0], args[1]);
	}
	//AddRef
	public int method1(int[] args) {
		return AddRef();
	}
	//Release
	public int method2(int[] args) {
		return Release();
	}
	//onDestroy
	public int method3(int[] args) {
		System.out.println("onDestroy");
		disconnect();
		return COM.S_OK;
	}

	//onInsertText
	public int method4(int[] args) {
		DebugApplicationNode node = document.getDebugApplicationNode();
		if (node != null) {
			// Any insertion triggers a whole-content notification, and the inserted range in args
			// is not passed on.
			MachineDebugManager.getDefault().fireEvent(IDebugListener.CONTENT, node, null);
		}
		return COM.S_OK;
	}

	//onRemoveText
	public int method5(int[] args) {
		System.out.println("onRemoveText");
		return COM.S_OK;
	}

	//onReplaceText
	public int method6(int[] args) {
		System.out.println("onReplaceText");
		return COM.S_OK;
	}

	//onUpdateTextAttributes
	public int method7(int[] args) {
		System.out.println("onUpdateTextAttributes");
		return COM.S_OK;
	}

	//onUpdateDocumentAttributes
	public int method8(int[] args) {
		System.out.println("onUpdateDocumentAttributes");
		return COM.S_OK;
	}

	private int QueryInterface(int iid, int ppvObject) {
		// Rejects a null interface id or output pointer before touching native memory.
		if (iid == 0 || ppvObject == 0)
			return COM.E_INVALIDARG;
		GUID guid = new GUID();
		COM.MoveMemory(guid, iid, GUID.sizeof);
		if (COM.IsEqualGUID(guid, COM.IIDIUnknown) || COM.IsEqualGUID(guid, IID_IDebugDocumentTextEvents)) {
			// Writes this object's own address as a 4-byte pointer and counts the new reference,
			// as COM requires of a successful query.
			COM.MoveMemory(ppvObject, new int[] { getAddress() }, 4);
			AddRef();
			return COM.S_OK;
		}
		COM.MoveMemory(ppvObject, new int[] { 0 }, 4);
		return COM.E_NOINTERFACE;
	}

	private int AddRef() {
		return ++refCount;
	}

	private int Release() {
		if (--refCount == 0) {
			// When the count reaches zero, the native object is freed and must not be used
			// afterwards.
			dispose();
		}
		return refCount;
	}

	public DebugDocument getDocument() {
		return document;
	}

	public void connect() {
		// A nonzero cookie marks an existing advise, so repeated calls don't register twice.
		if (dwCookie != 0) {
			// already connected
			return;
		}
		// can only run in gui thread
		ActiveDBG.checkThread();

		int[] l = new int[1];
		if (COM.S_OK == document.QueryInterface(COM.IIDIConnectionPointContainer, l)) {
			IConnectionPointContainer container = new IConnectionPointContainer(l[0]);
			if (container.FindConnectionPoint(IID_IDebugDocumentTextEvents, l) == COM.S_OK) {
				IConnectionPoint connectionPoint = new IConnectionPoint(l[0]);
				// The returned cookie identifies this sink for Unadvise in disconnect.
				if (COM.S_OK == connectionPoint.Advise(getAddress(), l)) {
					dwCookie = l[0];
					AddRef();
				} else {
					dispose();
				}
				connectionPoint.Release();
			}
			container.Release();
		}
	}

	public void disconnect() {
		// can only run in gui thread
		ActiveDBG.checkThread();

		if (dwCookie == 0 || document == null) {
			return;
		}
		int[] l = new int[1];
		if (COM.S_OK == document.QueryInterface(COM.IIDIConnectionPointContainer, l)) {
			IConnectionPointContainer container = new IConnectionPointContainer(l[0]);
			if (container.FindConnectionPoint(IID_IDebugDocumentTextEvents, l) == COM.S_OK) {
				IConnectionPoint connectionPoint = new IConnectionPoint(l[0]);
				connectionPoint.Unadvise(dwCookie);
				connectionPoint.Release();
				dwCookie = 0;
			}
			container.Release();
		}
		Release();
	}

	public void dispose() {
		if (getAddress() != 0) {
			super.dispose();
		}
	}

}
