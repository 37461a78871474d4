package com.rallemex.js.internal.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.rallemex.js.text.JSPartitions;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IRegion;
import org.junit.Test;

/**
 * Bracket matching: a bracket pairs with its partner in code, skipping brackets in strings and
 * comments.
 */
public class JSPairMatcherTest {

	@Test
	public void matchesBracketsInCode() {
		String text = "f(a, ')', /* ( */ [b]) {}";
		Document doc = JSColoringTest.partitioned(text);
		JSPairMatcher matcher = new JSPairMatcher(new Partitioner(JSPartitions.JS_PARTITIONING));
		try {
			// caret after '(' matches the last ')'
			IRegion region = matcher.match(doc, 2);
			assertEquals(1, region.getOffset());
			assertEquals(text.indexOf(" {") - 1, region.getOffset() + region.getLength() - 1);
			// caret after ']' matches its '['
			region = matcher.match(doc, text.indexOf("])") + 1);
			assertEquals(text.indexOf("[b]"), region.getOffset());
			assertEquals(3, region.getLength());
			// no bracket before the caret
			assertNull(matcher.match(doc, 4));
		} finally {
			matcher.dispose();
		}
	}
}
