package com.rallemex.ui.internal;

import com.rallemex.ui.text.IDocumentation;
import com.rallemex.ui.text.html.HTMLPrinter;

import java.io.IOException;
import java.io.StringReader;

import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.internal.text.html.HTML2TextReader;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;

/**
 * Shows the documentation of the workbench selection: the first selected element that is, or
 * adapts to, an {@link IDocumentation}. Uses a browser when one is available, else styled text.
 */
public class DocumentationView extends ViewPart implements ISelectionListener {

	public static final String ID = "com.rallemex.ui.docview";

	private Browser fBrowser;
	private StyledText fText;
	private IDocumentation fInput;

	public void createPartControl(Composite parent) {
		try {
			fBrowser = new Browser(parent, SWT.NONE);
		} catch (SWTError e) {
			fBrowser = null;
			fText = new StyledText(parent, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
			fText.setMargins(4, 4, 4, 4);
		}
		getSite().getPage().addSelectionListener(this);
		setInput(null);
		ISelection selection = getSite().getPage().getSelection();
		if (selection != null)
			selectionChanged(null, selection);
	}

	public void dispose() {
		getSite().getPage().removeSelectionListener(this);
		super.dispose();
	}

	public void setFocus() {
		Control control = fBrowser != null ? (Control) fBrowser : fText;
		if (control != null && !control.isDisposed())
			control.setFocus();
	}

	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		if (part == this || !(selection instanceof IStructuredSelection))
			return;
		Object element = ((IStructuredSelection) selection).getFirstElement();
		IDocumentation doc = getDocumentation(element);
		if (doc != null && doc != fInput)
			setInput(doc);
	}

	/**
	 * Returns the documentation of an element, or <code>null</code>.
	 */
	public static IDocumentation getDocumentation(Object element) {
		if (element == null)
			return null;
		if (element instanceof IDocumentation)
			return (IDocumentation) element;
		return Adapters.adapt(element, IDocumentation.class);
	}

	public IDocumentation getInput() {
		return fInput;
	}

	public void setInput(IDocumentation doc) {
		fInput = doc;
		String html = toHTML(doc);
		if (fBrowser != null) {
			if (!fBrowser.isDisposed())
				fBrowser.setText(html);
		} else if (fText != null && !fText.isDisposed()) {
			TextPresentation presentation = new TextPresentation();
			String text;
			HTML2TextReader reader = new HTML2TextReader(new StringReader(html), presentation);
			try {
				text = HTMLPrinter.read(reader);
			} finally {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
			fText.setText(text == null ? "" : text);
			TextPresentation.applyTextPresentation(presentation, fText);
		}
	}

	/**
	 * Builds the page shown for the documentation (an empty-page note when there is none).
	 */
	public static String toHTML(IDocumentation doc) {
		String body = null;
		String styleSheet = null;
		if (doc != null) {
			body = doc.getDocumentAsHTML();
			if (body == null && doc.getDocument() != null)
				body = "<pre>" + HTMLPrinter.convertToHTMLContent(doc.getDocument()) + "</pre>";
			styleSheet = doc.getStyleSheet();
		}
		if (body == null)
			body = HTMLPrinter.convertToHTMLContent(UIMessages.DocView_empty);
		if (body.regionMatches(true, 0, "<html", 0, 5))
			return body;
		StringBuffer buffer = new StringBuffer(body);
		HTMLPrinter.insertPageProlog(buffer, 0, styleSheet);
		HTMLPrinter.addPageEpilog(buffer);
		return buffer.toString();
	}
}
