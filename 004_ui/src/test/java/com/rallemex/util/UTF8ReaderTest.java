package com.rallemex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class UTF8ReaderTest {

	private static char[] decode(byte[] bytes) throws Exception {
		return new UTF8Reader().decode(new ByteArrayInputStream(bytes), bytes.length);
	}

	@Test
	public void skipsBomAndDecodesMultiByte() throws Exception {
		byte[] text = "var s = \"\u00e9\u20ac\";".getBytes("UTF-8");
		byte[] bytes = new byte[text.length + 3];
		bytes[0] = (byte) 0xEF;
		bytes[1] = (byte) 0xBB;
		bytes[2] = (byte) 0xBF;
		System.arraycopy(text, 0, bytes, 3, text.length);
		assertEquals("var s = \"\u00e9\u20ac\";", new String(decode(bytes)));
	}

	@Test
	public void invalidInputGivesNull() throws Exception {
		// Latin-1 "é" is not UTF-8
		assertNull(decode(new byte[] { 'a', (byte) 0xE9, 'b' }));
	}
}
