package com.rallemex.ui.tasks;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Finds the task tags of a file. Implementations are contributed to the extension point
 * <code>com.rallemex.ui.taskScanners</code> for file extensions; the {@link TaskManager} runs
 * them over the workspace's files and turns their tasks into task markers.
 */
public abstract class AbstractTaskScanner {

	/**
	 * Returns the tasks of the file, or null when there are none.
	 */
	public abstract Task[] scan(IFile file, Options options) throws CoreException;

	/**
	 * Returns the contents of the file decoded with its charset.
	 */
	protected char[] getResourceContentsAsCharArray(IFile file) throws CoreException {
		InputStream in = file.getContents(true);
		try {
			Reader reader = new InputStreamReader(in, file.getCharset());
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[8192];
			int r;
			while ((r = reader.read(buf)) > 0) {
				sb.append(buf, 0, r);
			}
			char[] contents = new char[sb.length()];
			sb.getChars(0, contents.length, contents, 0);
			return contents;
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.rallemex.ui", IStatus.ERROR, e.getMessage(), e));
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}

	/**
	 * Maps a task priority name to the marker priority: "HIGH", "LOW", anything else normal.
	 */
	protected int getPriority(char[] priority) {
		if (priority != null) {
			String p = new String(priority);
			if ("HIGH".equals(p))
				return IMarker.PRIORITY_HIGH;
			if ("LOW".equals(p))
				return IMarker.PRIORITY_LOW;
		}
		return IMarker.PRIORITY_NORMAL;
	}

	/**
	 * Returns the 1-based line of the offset, searching lineEnds[low..high] (the offsets of the
	 * line separators, ascending). An offset on a separator belongs to the line it ends.
	 */
	protected int getLineNumber(int offset, int[] lineEnds, int low, int high) {
		if (lineEnds == null || high < low)
			return 1;
		int m = low;
		while (low <= high) {
			m = low + (high - low) / 2;
			int end = lineEnds[m];
			if (offset < end) {
				high = m - 1;
			} else if (offset > end) {
				low = m + 1;
			} else {
				return m + 1;
			}
		}
		if (offset < lineEnds[m])
			return m + 1;
		return m + 2;
	}
}
