/*
 * JUnit tests of how BufferManager ties the buffer for a path to a connected JFace Document and
 * falls back to the file on disk. The Recorder listener logs each buffer event as a string, so the
 * tests can check which events arrive.
 */
package com.rallemex.buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.Document;
import org.junit.Test;

public class BufferManagerTest {

	/**
	 * Events are logged as "about:offset", "changed:offset:text" and "closed".
	 */
	private static class Recorder implements IBufferListener {
		List events = new ArrayList();

		public void bufferAboutToBeChanged(BufferChangedEvent event) {
			events.add("about:" + event.getOffset());
		}

		public void bufferChanged(BufferChangedEvent event) {
			events.add("changed:" + event.getOffset() + ":" + event.getText());
		}

		public void bufferClosed(IBuffer buffer) {
			events.add("closed");
		}
	}

	@Test
	public void buffersFollowTheOpenDocumentAndFallBackToTheFile() throws Exception {
		File file = File.createTempFile("buf", ".js");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write("var a;".getBytes("UTF-8"));
		out.close();

		BufferManager manager = new BufferManager();
		IPath path = new Path(file.getAbsolutePath());
		// resolve is expected to return the very same path object for an existing absolute file.
		assertSame(path, manager.resolve(path));
		assertTrue(manager.exists(path));

		IBuffer buffer = manager.getBuffer(path);
		assertEquals("var a;", new String(buffer.get()));
		Recorder recorder = new Recorder();
		buffer.addBufferListener(recorder);

		Document document = new Document("var a;");
		manager.connect(path, document);
		// Connecting a document is expected to keep the buffer instance that was already handed
		// out.
		assertSame(buffer, manager.getBuffer(path));
		// Replacing the "a" at offset 4 with "b" should reach the buffer as offset 4 with text
		// "b".
		document.replace(4, 1, "b");
		assertEquals("var b;", new String(buffer.get()));
		assertTrue(recorder.events.contains("about:4"));
		assertTrue(recorder.events.contains("changed:4:b"));

		manager.disconnect(path);
		assertEquals("closed", recorder.events.get(recorder.events.size() - 1));
		int count = recorder.events.size();
		// Once disconnected, edits to the document must produce no more events.
		document.replace(0, 0, "//");
		assertEquals(count, recorder.events.size());

		IBuffer reopened = manager.getBuffer(path);
		// The new buffer is read from the file, which still holds "var a;" because the document
		// edits did not reach it.
		assertNotSame(buffer, reopened);
		assertEquals("var a;", new String(reopened.get()));
	}

	@Test
	public void missingFileHasABufferWithoutContents() {
		BufferManager manager = new BufferManager();
		IPath path = new Path("/no/such/dir/x.js");
		assertFalse(manager.exists(path));
		// For a missing file a buffer is still returned, but its contents are null.
		assertNull(manager.getBuffer(path).get());
		// an open document counts even without a file
		manager.connect(path, new Document("1"));
		assertTrue(manager.exists(path));
		assertEquals("1", new String(manager.getBuffer(path).get()));
	}
}
