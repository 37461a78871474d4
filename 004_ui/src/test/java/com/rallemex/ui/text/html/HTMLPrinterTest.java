package com.rallemex.ui.text.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.StringReader;

import org.junit.Test;

public class HTMLPrinterTest {

	@Test
	public void escapesMarkupCharacters() {
		assertEquals("a &lt;b&gt; &amp;&amp; &quot;c&quot;", HTMLPrinter.convertToHTMLContent("a <b> && \"c\""));
		String plain = "no markup";
		assertSame(plain, HTMLPrinter.convertToHTMLContent(plain));
	}

	@Test
	public void buildsPageFromReaderParagraph() {
		StringBuffer sb = new StringBuffer();
		HTMLPrinter.addPageProlog(sb);
		HTMLPrinter.addSmallHeader(sb, "f()");
		HTMLPrinter.addParagraph(sb, new StringReader("text"));
		HTMLPrinter.addPageEpilog(sb);
		assertEquals("<html><head></head><body><h5>f()</h5><p>text</body></html>", sb.toString());
	}
}
