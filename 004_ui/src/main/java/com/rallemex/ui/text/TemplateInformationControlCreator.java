/*
 * Creates popups that each hold a read-only, multi-line source viewer showing a template pattern.
 * When TextTools are given, the viewer uses their hover configuration and each new document gets
 * their partitioner, so the pattern is coloured like source. Input text replaces the viewer's
 * document with a fresh one on every call.
 */
package com.rallemex.ui.text;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.AbstractInformationControl;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IInformationControlExtension2;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Creates popups that show a template pattern with the language's colouring.
 */
public class TemplateInformationControlCreator implements IInformationControlCreator {

	/**
	 * May be null; popups then show plain uncoloured text without a partitioner.
	 */
	private TextTools fTextTools;

	public TemplateInformationControlCreator(TextTools tools) {
		fTextTools = tools;
	}

	public IInformationControl createInformationControl(Shell parent) {
		return new SourceInformationControl(parent, fTextTools);
	}

	private static class SourceInformationControl extends AbstractInformationControl implements
			IInformationControlExtension2 {

		private TextTools fTools;
		private SourceViewer fViewer;

		SourceInformationControl(Shell parent, TextTools tools) {
			// False makes the popup non-resizable.
			super(parent, false);
			fTools = tools;
			// fTools must be assigned before create(), because create() calls createContent, which
			// reads it to configure the viewer.
			create();
		}

		protected void createContent(Composite parent) {
			fViewer = new SourceViewer(parent, null, SWT.READ_ONLY | SWT.MULTI);
			if (fTools != null)
				fViewer.configure(fTools.createHoverSourceViewerConfiguration());
			fViewer.setEditable(false);
			StyledText text = fViewer.getTextWidget();
			text.setFont(JFaceResources.getFont(JFaceResources.TEXT_FONT));
			// Copies the popup's colours so the viewer blends into the popup instead of using the
			// widget defaults.
			text.setBackground(parent.getBackground());
			text.setForeground(parent.getForeground());
		}

		public void setInput(Object input) {
			// Any input is shown through its toString(); null input gives an empty document.
			setInformation(input == null ? null : input.toString());
		}

		public void setInformation(String content) {
			// Null content becomes an empty document, which makes hasContents return false.
			IDocument doc = new Document(content == null ? "" : content);
			// The partitioner is connected before setDocument so the viewer finds partitions when
			// it first colours the text.
			if (fTools != null)
				fTools.setupDocumentPartitioner(doc);
			fViewer.setDocument(doc);
		}

		public boolean hasContents() {
			return fViewer.getDocument() != null && fViewer.getDocument().getLength() > 0;
		}

		public Point computeSizeHint() {
			// Starts from the shell's preferred size and clips each axis separately. For example,
			// preferred 600x200 with constraints 400x300 gives 400x200.
			Point size = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
			Point constraints = getSizeConstraints();
			if (constraints != null) {
				size.x = Math.min(size.x, constraints.x);
				size.y = Math.min(size.y, constraints.y);
			}
			return size;
		}
	}
}
