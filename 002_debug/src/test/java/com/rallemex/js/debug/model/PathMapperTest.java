/*
 * Builds a temporary web folder and an overlapping mirror folder, parses three mappings into a
 * PathMapper, and checks conversion both ways. It covers a local file to a server URL, a server
 * URL to the file store of the longest mapping, a folder URL to its existing default page, and
 * null for an unmapped path or another host.
 */
package com.rallemex.js.debug.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.filesystem.IFileStore;
import org.junit.Test;

public class PathMapperTest {

	@Test
	public void mapsBetweenLocalAndServerPaths() throws Exception {
		Fakes.start();
		File dir = Files.createTempDirectory("web").toFile();
		File lib = new File(dir, "js/lib.js");
		lib.getParentFile().mkdirs();
		lib.createNewFile();
		new File(dir, "index.htm").createNewFile();
		// a copy under a shorter, overlapping mapping
		File mirror = Files.createTempDirectory("mirror").toFile();
		File copy = new File(mirror, "app/js/lib.js");
		copy.getParentFile().mkdirs();
		copy.createNewFile();

		PathMapper mapper = new PathMapper();
		// The string reads as triples of a number, a server path and a local path, so
		// /app/js/lib.js can resolve through /app into dir or through / into mirror.
		mapper.parse("1;/site;/proj/web;0;/app;" + dir.getPath() + ";0;/;" + mirror.getPath());
		mapper.setBaseURL("http://localhost:8080/");
		mapper.setDefaultPages("index.html, index.htm");

		assertEquals("http://localhost:8080/app/js/lib.js", mapper.toServer(lib.getPath(), false));
		assertEquals("http://localhost:8080/site/a/b.js", mapper.toServer("/proj/web/a/b.js", true));

		// the longest matching mapping wins
		assertEquals(lib.getPath(), ((IFileStore) mapper.toLocal("http://localhost:8080/app/js/lib.js")).toLocalFile(0, null).getPath());
		// a folder maps to its default page
		assertEquals("index.htm", ((IFileStore) mapper.toLocal("http://localhost/app/")).getName());
		assertNull(mapper.toLocal("http://localhost:8080/other/js/lib.js"));
		// The folder URL above carries no port and still maps, while the same path on another host
		// gives null.
		assertNull(mapper.toLocal("http://elsewhere:8080/app/js/lib.js"));
	}
}
