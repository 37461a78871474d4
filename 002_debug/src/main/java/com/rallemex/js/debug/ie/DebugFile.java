/*
 * Exposes a debug application node's document as read-only Eclipse storage whose contents, name
 * and title are fetched from the node on first use and then cached. Equality and hashing go
 * through the node, so two files over equal nodes are interchangeable.
 */
package com.rallemex.js.debug.ie;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.PlatformObject;

public class DebugFile extends PlatformObject implements IStorage {

	private static final byte[] NO_CONTENT = new byte[0];
	private IPath fPath;
	private String fName;
	private String fTitle;
	private DebugApplicationNode fNode;
	private byte[] fContent;

	public DebugFile(DebugApplicationNode node) {
		super();
		fNode = node;
	}

	public boolean exists() {
		return fNode != null && fNode.isDisposed() == false;
	}

	public InputStream getContents() throws CoreException {
		// Only the first call reads the document, so later edits are not seen by this instance. A
		// disposed node, a missing document or empty text all yield the shared empty array.
		if (fContent == null) {
			if (!fNode.isDisposed()) {
				DebugDocument doc = fNode.getDocument();
				if (doc != null) {
					int len = doc.getLength();
					if (len > 0) {
						String text = doc.getText(0, len);
						if (text != null) {
							// Encodes with the platform default charset.
							fContent = text.getBytes();
						}
					}
				}
			}
			if (fContent == null) {
				fContent = NO_CONTENT;
			}
		}
		return new ByteArrayInputStream(fContent);
	}

	public IPath getFullPath() {
		// The path is just the node name; for example, a name of "main.js" gives a one-segment
		// path whose extension is "js".
		return fPath != null ? fPath : (fPath = new Path(getName()));
	}

	public String getName() {
		if (fName == null) {
			fName = fNode.getName();
			if (fName == null) {
				fName = "";
			}
		}
		return fName;
	}

	public String getTitle() {
		if (fTitle == null) {
			fTitle = fNode.getTitle();
			if (fTitle == null) {
				fTitle = getName();
			}
		}
		return fTitle;
	}
	static Class debugApplicationNodeClass;
	public Object getAdapter(Class adapter) {
		// The class is resolved by name once and kept in a static field, and a request for it
		// returns the underlying node.
		if ((debugApplicationNodeClass == null ? (debugApplicationNodeClass = classForName("com.rallemex.js.debug.ie.DebugApplicationNode")) : debugApplicationNodeClass) == adapter) {
			return fNode;
		}
		return super.getAdapter(adapter);
	}

	public boolean isReadOnly() {
		return true;
	}

	public boolean equals(Object arg) {
		if (this == arg) {
			return true;
		}
		if (arg instanceof DebugFile) {
			DebugFile other = (DebugFile) arg;
			DebugApplicationNode node = other.fNode;
			return fNode.equals(node);
		}
		return false;
	}

	public int hashCode() {
		return fNode.hashCode();
	}
	
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
