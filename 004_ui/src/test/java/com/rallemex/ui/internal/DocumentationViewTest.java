package com.rallemex.ui.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.runtime.IAdaptable;
import org.junit.Test;

import com.rallemex.ui.text.IDocumentation;

public class DocumentationViewTest {

	private static IDocumentation doc(final String text, final String html, final String css) {
		return new IDocumentation() {
			public String getDocument() {
				return text;
			}

			public String getDocumentAsHTML() {
				return html;
			}

			public String getStyleSheet() {
				return css;
			}
		};
	}

	@Test
	public void pageOfDocumentation() {
		assertEquals("<html><head><style type=\"text/css\">h5{}</style></head><body><h5>x</h5></body></html>",
				DocumentationView.toHTML(doc(null, "<h5>x</h5>", "h5{}")));
		// plain text only: escaped and preformatted
		assertEquals("<html><head></head><body><pre>a &lt; b</pre></body></html>",
				DocumentationView.toHTML(doc("a < b", null, null)));
		assertTrue(DocumentationView.toHTML(null).contains(UIMessages.DocView_empty));
	}

	@Test
	public void documentationOfAdaptableSelection() {
		final IDocumentation d = doc("t", null, null);
		IAdaptable element = new IAdaptable() {
			public <T> T getAdapter(Class<T> adapter) {
				return adapter == IDocumentation.class ? adapter.cast(d) : null;
			}
		};
		assertSame(d, DocumentationView.getDocumentation(element));
		assertSame(d, DocumentationView.getDocumentation(d));
		assertEquals(null, DocumentationView.getDocumentation("other"));
	}
}
