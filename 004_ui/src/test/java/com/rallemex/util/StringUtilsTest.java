package com.rallemex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilsTest {

	@Test
	public void splitKeepsEmptyFieldsInPlace() {
		// PathMapper reads "flag;server;local" triples by position
		assertArrayEquals(new String[] { "1", "", "/local", "0", "/srv", "" },
				StringUtils.split("1;;/local;0;/srv;", ';', false));
		assertArrayEquals(new String[] { "index.html", "default.htm", "a" },
				StringUtils.split("index.html, default.htm;a", new char[] { ',', ';' }, false));
		assertArrayEquals(new String[] { "view", "Grid" }, StringUtils.split("view.Grid", '.'));
		assertEquals(0, StringUtils.split(null, ';', false).length);
	}

	@Test
	public void caseInsensitivePrefixAndEquality() {
		assertTrue(StringUtils.startsWith("getElementById", "getel", false));
		assertFalse(StringUtils.startsWith("getElementById", "getel", true));
		assertTrue(StringUtils.startsWith("Array", "ARR".toCharArray(), false));
		assertFalse(StringUtils.startsWith("Ar", "Arr".toCharArray(), false));
		assertTrue(StringUtils.equals("prototype", "prototype".toCharArray(), true));
		assertFalse(StringUtils.equals("prototype", "Prototype".toCharArray(), true));
		assertTrue(StringUtils.equals("Include", "include".toCharArray(), false));
		assertFalse(StringUtils.equals("include", "includes".toCharArray(), false));
		assertTrue(StringUtils.equals((String) null, (String) null));
		assertFalse(StringUtils.equals("http", null));
	}

	@Test
	public void emptyAndBooleanConversions() {
		assertEquals(null, StringUtils.makeNullIfEmpty(""));
		assertEquals("%", StringUtils.makeNullIfEmpty("%"));
		assertTrue(StringUtils.toBoolean(null, true));
		assertFalse(StringUtils.toBoolean("false", true));
		assertTrue(StringUtils.toBoolean("TRUE", false));
	}
}
