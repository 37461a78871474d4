package com.rallemex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * File reading and path resolution for the profile loaders.
 */
public class FileUtils {

	public FileUtils() {
	}

	/**
	 * Returns the contents of the file, read as UTF-8.
	 */
	public char[] getContents(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			return getContents(in, null);
		} finally {
			in.close();
		}
	}

	/**
	 * Reads the whole stream; a null encoding means UTF-8. A leading byte order mark is dropped.
	 * The stream is not closed.
	 */
	public char[] getContents(InputStream in, String encoding) throws IOException {
		Reader reader = new InputStreamReader(in, encoding == null ? "UTF-8" : encoding);
		char[] buf = new char[8192];
		char[] result = new char[0];
		int len = 0;
		int r;
		while ((r = reader.read(buf)) > 0) {
			if (len + r > result.length) {
				char[] temp = new char[Math.max(result.length * 2, len + r)];
				System.arraycopy(result, 0, temp, 0, len);
				result = temp;
			}
			System.arraycopy(buf, 0, result, len, r);
			len += r;
		}
		int start = (len > 0 && result[0] == '\uFEFF') ? 1 : 0;
		char[] contents = new char[len - start];
		System.arraycopy(result, start, contents, 0, contents.length);
		return contents;
	}

	/**
	 * Resolves <code>relative</code> against <code>base</code> (against its folder when base is
	 * a file) and returns the normalized absolute path. An absolute <code>relative</code> is
	 * returned as it is. Example: base "/lib/ext/ext.jsb2", relative "../platform/core.js" gives
	 * "/lib/platform/core.js".
	 */
	public String resolve(String base, String relative, boolean baseIsFile) {
		String rel = relative.replace('/', File.separatorChar).replace('\\', File.separatorChar);
		File file = new File(rel);
		if (file.isAbsolute()) {
			return relative;
		}
		File dir = new File(base.replace('/', File.separatorChar).replace('\\', File.separatorChar));
		if (baseIsFile) {
			dir = dir.getAbsoluteFile().getParentFile();
		}
		file = new File(dir, rel);
		return file.toPath().toAbsolutePath().normalize().toString();
	}
}
