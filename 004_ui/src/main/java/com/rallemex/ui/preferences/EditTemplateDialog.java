/*
 * Dialog that edits one template and, on OK, builds a new Template from the fields; the template
 * passed in is only read. When the name is modifiable it also shows name, context combo and
 * auto-insert controls; otherwise those widgets stay null and the original template supplies their
 * values. Each change to the text fields, the combo or the pattern runs updateStatusAndButtons,
 * which checks the name and validates the pattern against the chosen context type. The same
 * context type feeds the nested processor that offers "${variable}" proposals in the pattern
 * editor.
 */
package com.rallemex.ui.preferences;

import com.rallemex.ui.util.StatusInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextListener;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextEvent;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.templates.ContextTypeRegistry;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.TemplateException;
import org.eclipse.jface.text.templates.TemplateVariableResolver;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Edits a template: name, context, description, auto-insert and pattern. The pattern editor is
 * made by {@link #createViewer(Composite)}; its document is prepared by
 * {@link #setupDocument(IDocument)} (e.g. a partitioner) before the viewer gets it.
 * {@link #getTemplateProcessor()} proposes the variables of the selected context.
 */
public class EditTemplateDialog extends StatusDialog {

	/**
	 * Source of the initial field values and the fallback for name, context id and auto-insert
	 * when their widgets are absent.
	 */
	private Template fOriginalTemplate;
	/**
	 * Stays null until okPressed runs, so getTemplate returns null after Cancel.
	 */
	private Template fNewTemplate;
	private boolean fIsNameModifiable;
	/**
	 * Resolves context ids to TemplateContextType for validation and variable proposals.
	 */
	private ContextTypeRegistry fContextTypeRegistry;
	/** {id, name} per context type */
	private String[][] fContextTypes;

	private Text fNameText;
	private Text fDescriptionText;
	private Combo fContextCombo;
	private Button fAutoInsertCheckbox;
	private SourceViewer fPatternEditor;

	/**
	 * Shared by the content assistant and the context changes handled in doTextWidgetChanged, so
	 * proposals follow the context chosen in the combo.
	 */
	private TemplateVariableProcessor fTemplateProcessor = new TemplateVariableProcessor();
	/**
	 * Starts true so the empty-name error is not shown at first. The first handled change to the
	 * text, the combo or the pattern clears it, and it is never set back.
	 */
	private boolean fSuppressError = true;

	/**
	 * edit only picks the title. Without a name field the context cannot change, so the processor
	 * keeps the context type set from the template here.
	 */
	public EditTemplateDialog(Shell parent, Template template, boolean edit, boolean isNameModifiable, ContextTypeRegistry registry) {
		super(parent);
		setTitle(edit ? "Edit Template" : "New Template");
		fOriginalTemplate = template;
		fIsNameModifiable = isNameModifiable;
		fContextTypeRegistry = registry;

		List contexts = new ArrayList();
		for (Iterator it = registry.contextTypes(); it.hasNext();) {
			TemplateContextType type = (TemplateContextType) it.next();
			contexts.add(new String[] { type.getId(), type.getName() });
		}
		fContextTypes = (String[][]) contexts.toArray(new String[contexts.size()][]);
		// The registry may return null for an unknown id; the processor then offers no proposals.
		fTemplateProcessor.setContextType(registry.getContextType(template.getContextTypeId()));
	}

	protected boolean isResizable() {
		return true;
	}

	public void create() {
		super.create();
		updateStatusAndButtons();
	}

	protected Control createDialogArea(Composite ancestor) {
		Composite parent = new Composite(ancestor, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		parent.setLayout(layout);
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));

		// One listener serves the name, description and combo, so any of them refreshes the
		// context and the status.
		ModifyListener listener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				doTextWidgetChanged();
			}
		};

		// Name, context and auto-insert share one row of a four-column grid. The auto-insert box
		// is the fourth cell, and the layout leaves room for a label before the name field.
		if (fIsNameModifiable) {
			createLabel(parent, "Name:");
			Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			layout = new GridLayout(4, false);
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			composite.setLayout(layout);

			fNameText = createText(composite);

			createLabel(composite, "Context:");
			fContextCombo = new Combo(composite, SWT.READ_ONLY);
			for (int i = 0; i < fContextTypes.length; i++)
				fContextCombo.add(fContextTypes[i][1]);
			fContextCombo.addModifyListener(listener);

			fAutoInsertCheckbox = new Button(composite, SWT.CHECK);
			fAutoInsertCheckbox.setText("Automatically insert");
			fAutoInsertCheckbox.setSelection(fOriginalTemplate.isAutoInsertable());
		}

		createLabel(parent, "Description:");
		fDescriptionText = new Text(parent, SWT.SINGLE | SWT.BORDER);
		fDescriptionText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fDescriptionText.addModifyListener(listener);

		Label patternLabel = createLabel(parent, "Pattern:");
		patternLabel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		// The pattern editor fills the second column, and its document starts with the original
		// pattern.
		fPatternEditor = createEditor(parent, fOriginalTemplate.getPattern());

		new Label(parent, SWT.NONE);
		// The button moves focus to the pattern editor and opens content assist there, which lists
		// the variable proposals from the template processor.
		Button insertVariableButton = new Button(parent, SWT.NONE);
		insertVariableButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		insertVariableButton.setText("Insert &Variable...");
		insertVariableButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				fPatternEditor.getTextWidget().setFocus();
				fPatternEditor.doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
			}
		});

		// The description listener is already attached, so this setText already goes through
		// doTextWidgetChanged.
		fDescriptionText.setText(fOriginalTemplate.getDescription());
		if (fIsNameModifiable) {
			// The name is set before its listener is attached, so filling it does not itself
			// trigger a status update.
			fNameText.setText(fOriginalTemplate.getName());
			fNameText.addModifyListener(listener);
			// getIndex returns -1 when no registered context type has the template's id.
			fContextCombo.select(getIndex(fOriginalTemplate.getContextTypeId()));
		} else {
			fPatternEditor.getControl().setFocus();
		}
		applyDialogFont(parent);
		return parent;
	}

	/**
	 * The order matters: setupDocument prepares the document before setDocument hands it to the
	 * viewer.
	 */
	private SourceViewer createEditor(Composite parent, String pattern) {
		IDocument document = new Document(pattern);
		setupDocument(document);
		SourceViewer viewer = createViewer(parent);
		viewer.setEditable(true);
		viewer.setDocument(document);

		Control control = viewer.getControl();
		control.setFont(JFaceResources.getTextFont());
		GridData data = new GridData(GridData.FILL_BOTH);
		data.widthHint = convertWidthInCharsToPixels(80);
		data.heightHint = convertHeightInCharsToPixels(5);
		control.setLayoutData(data);

		// Only text events that carry a document event count as edits; other viewer text events
		// are ignored.
		viewer.addTextListener(new ITextListener() {
			public void textChanged(TextEvent event) {
				if (event.getDocumentEvent() != null)
					doSourceChanged(event.getDocumentEvent().getDocument());
			}
		});
		return viewer;
	}

	/**
	 * Prepares the pattern document before the viewer shows it.
	 */
	protected void setupDocument(IDocument document) {
	}

	/**
	 * Creates the pattern viewer (configured, without document).
	 */
	protected SourceViewer createViewer(Composite parent) {
		// No vertical ruler or overview ruler, and annotations are not shown.
		SourceViewer viewer = new SourceViewer(parent, null, null, false, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		viewer.configure(new org.eclipse.jface.text.source.SourceViewerConfiguration() {
			public org.eclipse.jface.text.contentassist.IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
				org.eclipse.jface.text.contentassist.ContentAssistant assistant = new org.eclipse.jface.text.contentassist.ContentAssistant();
				assistant.enableAutoActivation(true);
				assistant.enableAutoInsert(true);
				// Only the default content type gets the processor. A partitioner added in
				// setupDocument that yields other types gets no proposals in those partitions.
				assistant.setContentAssistProcessor(getTemplateProcessor(), IDocument.DEFAULT_CONTENT_TYPE);
				return assistant;
			}
		});
		return viewer;
	}

	/**
	 * Returns the processor that proposes the template variables of the selected context.
	 */
	protected IContentAssistProcessor getTemplateProcessor() {
		return fTemplateProcessor;
	}

	/**
	 * When the combo exists, the processor switches to the context currently named in it before
	 * the status is rechecked.
	 */
	private void doTextWidgetChanged() {
		if (fIsNameModifiable) {
			String contextId = getContextId();
			fTemplateProcessor.setContextType(fContextTypeRegistry.getContextType(contextId));
			fSuppressError = false;
		}
		updateStatusAndButtons();
	}

	private void doSourceChanged(IDocument document) {
		fSuppressError = false;
		updateStatusAndButtons();
	}

	/**
	 * Maps the combo's display name back to its id through fContextTypes. Without a usable combo,
	 * or when no name matches, it returns the original template's context id.
	 */
	private String getContextId() {
		if (fContextCombo != null && !fContextCombo.isDisposed()) {
			String name = fContextCombo.getText();
			for (int i = 0; i < fContextTypes.length; i++) {
				if (name.equals(fContextTypes[i][1]))
					return fContextTypes[i][0];
			}
		}
		return fOriginalTemplate.getContextTypeId();
	}

	/**
	 * Returns the index in fContextTypes, which is also the combo index, of the given id, or -1 if
	 * no entry has it.
	 */
	private int getIndex(String contextId) {
		for (int i = 0; i < fContextTypes.length; i++) {
			if (fContextTypes[i][0].equals(contextId))
				return i;
		}
		return -1;
	}

	/**
	 * An empty name wins over pattern errors. The pattern is validated only when the name check
	 * raises no error and the editor exists, and nothing is validated when the context id resolves
	 * to no type.
	 */
	private void updateStatusAndButtons() {
		StatusInfo status = new StatusInfo();
		// Only a modifiable, present, empty name counts as empty, so a dialog without a name field
		// never reports it.
		boolean isEmpty = fIsNameModifiable && fNameText != null && fNameText.getText().length() == 0;
		if (!fSuppressError && isEmpty) {
			status.setError("Template name cannot be empty.");
		} else if (fPatternEditor != null) {
			String pattern = fPatternEditor.getDocument().get();
			TemplateContextType type = fContextTypeRegistry.getContextType(getContextId());
			if (type != null) {
				try {
					type.validate(pattern);
				} catch (TemplateException e) {
					status.setError(e.getLocalizedMessage());
				}
			}
		}
		updateStatus(status);
		// Buttons may not exist yet when text is set during createDialogArea; create repeats the
		// update afterwards. OK is disabled while the name is empty even if fSuppressError hides
		// the message.
		if (getButton(OK) != null)
			getButton(OK).setEnabled(!isEmpty && status.isOK());
	}

	protected void okPressed() {
		// Null widgets mean the name was not editable, so the original values are kept; the
		// description and pattern always come from the widgets.
		String name = fNameText == null ? fOriginalTemplate.getName() : fNameText.getText();
		boolean isAutoInsertable = fAutoInsertCheckbox == null ? fOriginalTemplate.isAutoInsertable() : fAutoInsertCheckbox.getSelection();
		fNewTemplate = new Template(name, fDescriptionText.getText(), getContextId(), fPatternEditor.getDocument().get(), isAutoInsertable);
		super.okPressed();
	}

	/**
	 * Returns the edited template (after OK).
	 */
	public Template getTemplate() {
		return fNewTemplate;
	}

	private static Label createLabel(Composite parent, String name) {
		Label label = new Label(parent, SWT.NULL);
		label.setText(name);
		label.setLayoutData(new GridData());
		return label;
	}

	private static Text createText(Composite parent) {
		Text text = new Text(parent, SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return text;
	}

	/**
	 * Proposes "${variable}" for the resolvers of a context type, after "$" or "${" and a prefix.
	 */
	private static class TemplateVariableProcessor implements IContentAssistProcessor {

		/**
		 * Null until set; with null, computeCompletionProposals returns null instead of an empty
		 * array.
		 */
		private TemplateContextType fContextType;

		void setContextType(TemplateContextType contextType) {
			fContextType = contextType;
		}

		/**
		 * The range from getStart up to the caret is replaced by the chosen proposal, and the
		 * caret lands after the closing brace. With "a ${us" and the caret at 6, the prefix is
		 * "${us", so a resolver of type "user" is offered as "${user}" and replaces offsets 2 to
		 * 6.
		 */
		public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int documentOffset) {
			if (fContextType == null)
				return null;
			List proposals = new ArrayList();
			String text = viewer.getDocument().get();
			int start = getStart(text, documentOffset);
			int end = documentOffset;
			String prefix = text.substring(start, end);
			int offset = start;
			int length = end - start;
			for (Iterator it = fContextType.resolvers(); it.hasNext();) {
				TemplateVariableResolver variable = (TemplateVariableResolver) it.next();
				String name = variable.getType();
				String replacement = "${" + name + "}";
				// An empty prefix offers every resolver and inserts at the caret without replacing
				// anything. A "$" prefix also matches all, because every replacement starts with
				// it.
				if (prefix.length() == 0 || replacement.startsWith(prefix) || ("$" + name).startsWith(prefix)) {
					proposals.add(new CompletionProposal(replacement, offset, length, replacement.length(), null,
							name + " - " + variable.getDescription(), null, null));
				}
			}
			return (ICompletionProposal[]) proposals.toArray(new ICompletionProposal[proposals.size()]);
		}

		/** Start of "$" or "${" plus identifier before the offset, else the offset. */
		private int getStart(String string, int end) {
			// A "$" just before the caret makes the range start there. Otherwise it walks back
			// over identifier characters and accepts the run only when "${" directly precedes it;
			// with "x$foo" the walk stops after "$", no "{" is found, and the caret offset is
			// returned.
			int start = end;
			if (start >= 1 && string.charAt(start - 1) == '$')
				return start - 1;
			while (start != 0 && Character.isUnicodeIdentifierPart(string.charAt(start - 1)))
				start--;
			if (start >= 2 && string.charAt(start - 1) == '{' && string.charAt(start - 2) == '$')
				return start - 2;
			return end;
		}

		public IContextInformation[] computeContextInformation(ITextViewer viewer, int documentOffset) {
			return null;
		}

		/**
		 * Typing "$" opens the proposals automatically, because the assistant created in
		 * createViewer enables auto-activation.
		 */
		public char[] getCompletionProposalAutoActivationCharacters() {
			return new char[] { '$' };
		}

		public char[] getContextInformationAutoActivationCharacters() {
			return null;
		}

		public String getErrorMessage() {
			return null;
		}

		public IContextInformationValidator getContextInformationValidator() {
			return null;
		}
	}
}
