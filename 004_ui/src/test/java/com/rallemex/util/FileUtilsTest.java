package com.rallemex.util;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class FileUtilsTest {

	@Test
	public void resolvesAgainstTheFolderOfTheBaseFile() {
		FileUtils fu = new FileUtils();
		String base = new File("/lib/ext/ext.jsb2").getAbsolutePath();
		assertEquals(new File("/lib/platform/core.js").getAbsolutePath(),
				fu.resolve(base, "../platform/core.js", true));
		assertEquals(new File("/lib/ext/src/a.js").getAbsolutePath(),
				fu.resolve(base, "src\\a.js", true));
		assertEquals(new File("/lib/ext/b.js").getAbsolutePath(),
				fu.resolve(new File("/lib/ext").getAbsolutePath(), "./b.js", false));
		String absolute = new File("/other/x.js").getAbsolutePath();
		assertEquals(absolute, fu.resolve(base, absolute, true));
	}
}
