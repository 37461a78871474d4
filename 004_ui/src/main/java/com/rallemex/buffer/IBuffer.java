package com.rallemex.buffer;

import org.eclipse.core.runtime.IPath;

/**
 * The contents of a file: the live document while the file is open in an editor, the file on
 * disk otherwise.
 */
public interface IBuffer {

	IPath getPath();

	/**
	 * Returns the current contents, or null when they cannot be read.
	 */
	char[] get();

	void addBufferListener(IBufferListener listener);
}
