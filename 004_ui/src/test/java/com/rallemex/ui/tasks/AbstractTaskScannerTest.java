package com.rallemex.ui.tasks;

import static org.junit.Assert.assertEquals;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.junit.Test;

public class AbstractTaskScannerTest {

	private final AbstractTaskScanner scanner = new AbstractTaskScanner() {
		public Task[] scan(IFile file, Options options) {
			return null;
		}
	};

	private int line(int offset, int[] lineEnds) {
		return scanner.getLineNumber(offset, lineEnds, 0, lineEnds.length - 1);
	}

	@Test
	public void lineNumbersFromLineEnds() {
		// "a\n// TODO x\n\nb" : separators at 1, 11, 12
		int[] ends = { 1, 11, 12 };
		assertEquals(1, line(0, ends));
		assertEquals(1, line(1, ends));
		assertEquals(2, line(2, ends));
		assertEquals(2, line(5, ends));
		assertEquals(3, line(12, ends));
		assertEquals(4, line(13, ends));
		assertEquals(1, line(40, new int[0]));
	}

	@Test
	public void priorities() {
		Options options = new Options();
		assertEquals("FIXME", new String(options.taskTags[1]));
		assertEquals(IMarker.PRIORITY_HIGH, scanner.getPriority(options.taskPriorities[1]));
		assertEquals(IMarker.PRIORITY_NORMAL, scanner.getPriority(options.taskPriorities[0]));
		assertEquals(IMarker.PRIORITY_LOW, scanner.getPriority("LOW".toCharArray()));
		assertEquals(IMarker.PRIORITY_NORMAL, scanner.getPriority(null));
	}
}
