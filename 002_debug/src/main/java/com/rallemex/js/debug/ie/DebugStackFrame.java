/*
 * Wraps a COM stack frame of a debugged thread, reading its description when built and resolving
 * its source position at once through the code context, document context and document. The offset,
 * length and 1-based line are cached. The frame's property is fetched lazily and disposed with the
 * frame. getDebugApplicationNode maps the frame's document to the matching node of the thread's
 * application.
 */
package com.rallemex.js.debug.ie;

import com.rallemex.internal.win32.Lib;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.internal.ole.win32.COM;

public class DebugStackFrame extends Unknown {

	private String fName;

	private DebugProperty fProperty;
	private RemoteDebugApplicationThread fThread;
	/**
	 * MIN_VALUE means not yet resolved, and -1 means resolved but not found.
	 */
	private int fOffset = Integer.MIN_VALUE;
	private int fLength;
	private int fLine = -1;

	public DebugStackFrame(int address, RemoteDebugApplicationThread thread) {
		super(address);
		fThread = thread;
		int[] l = new int[1];
		if (COM.S_OK == Lib.VtblCall(4 /* GetDescription */, address, true, l)) {
			fName = ActiveDBG.toString(l[0]);
		}
		prepare();
	}

	public RemoteDebugApplicationThread getThread() {
		return fThread;
	}

	public String getName() {
		return fName;
	}

	public DebugProperty getDebugPropertySafe() {
		return fProperty;
	}

	public boolean initialized() {
		return false;
	}

	public void prepare() {
		if (Integer.MIN_VALUE == fOffset) {
			checkHanlde();
			//-1 means code context not set or not found
			fOffset = -1;
			int[] l = new int[1];
			if (COM.S_OK == COM.VtblCall(3 /* GetCodeContext */, getAddress(), l)) {
				DebugCodeContext codeContext = new DebugCodeContext(l[0]);
				DebugDocumentContext documentContext = codeContext.getDocumentContext();
				if (documentContext != null) {
					if (COM.S_OK == COM.VtblCall(3 /* GetDocument */, documentContext.getAddress(), l)) {
						DebugDocument doc = DebugDocument.create(l[0]);
						if (doc != null) {
							Point r = doc.getPositionOfContext(documentContext);
							if (r != null) {
								// The document's position for the context gives x as the start
								// offset and y as the length.
								fOffset = r.x;
								fLength = r.y;

								// The line is looked up for any found offset; it is 1-based, as
								// IStackFrame wants.
								if (fOffset >= 0) {
									r = doc.getLineOfPosition(fOffset);
									if (r != null) {
										fLine = r.x + 1;
									}
								}
							}
							// The document, document context and code context here are temporary
							// and are disposed once the numbers are copied out.
							doc.dispose();
						}
					}
					documentContext.dispose();
				}
				codeContext.dispose();
			}
		}
	}

	public int getOffset() {
		return fOffset;
	}

	public int getLength() {
		return fLength;
	}

	public int getLineNumber() {
		return fLine;
	}

	public DebugProperty getDebugProperty() {
		if (fProperty == null) {
			checkHanlde();
			int[] l = new int[1];
			if (COM.S_OK == COM.VtblCall(7 /* GetDebugProperty */, getAddress(), l)) {
				fProperty = new DebugProperty(l[0]);
			}
		}
		return fProperty;
	}

	/* (non-Javadoc)
	 * @see Unknown#dispose()
	 */
	public void dispose() {
		if (fProperty != null) {
			fProperty.dispose();
			fProperty = null;
		}
		super.dispose();
	}
	public DebugApplicationNode getDebugApplicationNode() {
		DebugApplicationNode node = null; 
		if (fThread != null) {
			checkHanlde();
			RemoteDebugApplication app = fThread.getApplication();
			if (app != null) {
				int[] l = new int[1];
				if (COM.S_OK == COM.VtblCall(3 /* GetCodeContext */, this.getAddress(), l)) {
					DebugCodeContext codeContext = new DebugCodeContext(l[0]);
					DebugDocumentContext documentContext = codeContext.getDocumentContext();
					if (documentContext != null) {
						if (COM.S_OK == COM.VtblCall(3 /* GetDocument */, documentContext.getAddress(), l)) {
							int documentAddress = l[0];
							// Only the document's address is matched against the application's
							// nodes, and the raw reference from GetDocument is released right
							// after.
							node = app.findDocument(documentAddress);
							ActiveDBG.Release(documentAddress);
						}
						documentContext.dispose();
					}
					codeContext.dispose();
				}
			}
		}
		// Null when there is no thread or application, or when any step of the lookup fails.
		return node;
	}
}
