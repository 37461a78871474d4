package com.rallemex.js.internal.text;

import static org.junit.Assert.assertEquals;

import java.text.BreakIterator;

import org.eclipse.jface.text.Document;
import org.junit.Test;

/**
 * Sub-word navigation as CodeEditor's next/previous sub-word actions drive it.
 */
public class JSWordIteratorTest {

	@Test
	public void movesBySubWords() {
		Document doc = new Document("var fooBarBaz = HTMLParser.parse_it;\nx");
		JSWordIterator it = new JSWordIterator();
		it.setText(new DocumentCharacterIterator(doc));

		// "var " then the camel-case humps of fooBarBaz
		assertEquals(4, it.following(0));
		assertEquals(7, it.following(4));
		assertEquals(10, it.following(7));
		assertEquals(14, it.following(10));
		// "HTMLParser" breaks before the last capital of the acronym
		assertEquals(20, it.following(16));
		assertEquals(26, it.following(20));
		// "parse_it" breaks after the underscore
		assertEquals(33, it.following(27));
		// a line break is a stop of its own
		assertEquals(36, it.following(35));
		assertEquals(37, it.following(36));

		assertEquals(10, it.preceding(13));
		// white space is taken with the word before it
		assertEquals(10, it.preceding(14));
		assertEquals(0, it.preceding(4));
		assertEquals(BreakIterator.DONE, it.preceding(0));
		assertEquals(BreakIterator.DONE, it.following(doc.getLength()));
	}
}
