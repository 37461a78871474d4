package com.rallemex.as.core.compiler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CharOperationTest {

	@Test
	public void equalsIsNullSafe() {
		assertTrue(CharOperation.equals((char[]) null, (char[]) null));
		assertFalse(CharOperation.equals(null, "a".toCharArray()));
		assertFalse(CharOperation.equals("a".toCharArray(), null));
		assertFalse(CharOperation.equals("ab".toCharArray(), "abc".toCharArray()));
	}

	@Test
	public void equalsComparesRangeWithExclusiveEnd() {
		char[] source = "var static function".toCharArray();
		assertTrue(CharOperation.equals("static".toCharArray(), source, 4, 10));
		assertFalse(CharOperation.equals("static".toCharArray(), source, 4, 11));
		assertFalse(CharOperation.equals("statia".toCharArray(), source, 4, 10));
	}

	@Test
	public void splitOnKeepsEverySegment() {
		char[][] parts = CharOperation.splitOn('.', "qx.ui.Foo".toCharArray());
		assertEquals(3, parts.length);
		assertArrayEquals("qx".toCharArray(), parts[0]);
		assertArrayEquals("Foo".toCharArray(), parts[2]);
		assertEquals(1, CharOperation.splitOn('.', "Foo".toCharArray()).length);
		assertEquals(2, CharOperation.splitOn('.', "a.".toCharArray()).length);
	}
}
