/*
 * A template preference page for JS templates. The constructor connects it to the JS plug-in's
 * preference store, template store and context type registry. Its preview and edit dialogs use
 * source viewers that share the plug-in's document partitioner and colour manager, so templates
 * appear with JS syntax colouring. Editing goes through a nested dialog subclass whose viewer
 * offers content assist from the dialog's template processor. performOk saves the plug-in
 * preferences after the base class has stored the templates.
 */
package com.rallemex.js.preferences;

import com.rallemex.js.internal.JSPlugin;
import com.rallemex.js.internal.text.SimpleSourceViewerConfiguration;
import com.rallemex.js.text.JSTextTools;
import com.rallemex.ui.preferences.EditTemplateDialog;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.templates.ContextTypeRegistry;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.texteditor.templates.TemplatePreferencePage;

public class JSTemplatePreferencePage extends TemplatePreferencePage {

	/**
	 * The base page reads the template store and the context registry when it builds its contents,
	 * so all three stores must be set here.
	 */
	public JSTemplatePreferencePage() {

		JSPlugin plugin = JSPlugin.getDefault();

		setPreferenceStore(plugin.getPreferenceStore());
		setTemplateStore(plugin.getTemplateStore());
		setContextTypeRegistry(plugin.getTemplateContextRegistry());
	}

	public boolean performOk() {
		boolean ok = super.performOk();
		// Saves the plug-in preferences whether or not super.performOk succeeded, then returns the
		// base class result unchanged.
		JSPlugin.getDefault().savePluginPreferences();
		return ok;
	}

	/**
	 * Returning false hides the base page's "use code formatter" option.
	 */
	protected boolean isShowFormatterSetting() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @seeorg.eclipse.ui.texteditor.templates.TemplatePreferencePage#
	 * editTemplate(org.eclipse.jface.text.templates.Template, boolean, boolean)
	 */
	protected Template editTemplate(Template template, boolean edit,
			boolean isEditable) {
		JSEditTemplateDialog dialog = new JSEditTemplateDialog(getShell(),
				template, edit, isEditable, getContextTypeRegistry());

		// Any result other than OK, such as Cancel, yields null, which the base page treats as no
		// change.
		if (dialog.open() == Window.OK) {

			return dialog.getTemplate();
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @seeorg.eclipse.ui.texteditor.templates.TemplatePreferencePage#
	 * createViewer(org.eclipse.swt.widgets.Composite)
	 */
	protected SourceViewer createViewer(Composite parent) {
		Document document = new Document();
		JSTextTools tools = JSPlugin.getDefault().getTextTools();
		// The partitioner must be attached before the viewer gets the document, or the preview
		// shows no partition-based colouring.
		tools.setupDocumentPartitioner(document);
		IPreferenceStore store = JSPlugin.getDefault()
				.getCombinedPreferenceStore();
		// The null arguments mean the viewer has no vertical ruler and no overview ruler.
		SourceViewer viewer = new SourceViewer(parent, null, null, false,
				SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		viewer.configure(new SimpleSourceViewerConfiguration(tools
				.getColorManager(), store));
		// The preview is read-only; templates change only through editTemplate.
		viewer.setEditable(false);
		viewer.setDocument(document);
		// Uses the font registered under the standard JFace text-font name, so the preview follows
		// the workbench's editor font setting.
		Font font = JFaceResources.getFont("org.eclipse.jface.textfont");
		viewer.getTextWidget().setFont(font);
		viewer.getControl().setLayoutData(
				new GridData(GridData.FILL_VERTICAL | GridData.HORIZONTAL_ALIGN_FILL));
		return viewer;
	}

	/**
	 * Differs from the shared dialog only in its JS document setup and its content-assisting
	 * viewer.
	 */
	private static final class JSEditTemplateDialog extends EditTemplateDialog {

		public JSEditTemplateDialog(Shell parent, Template template,
				boolean edit, boolean isEditable, ContextTypeRegistry registry) {
			super(parent, template, edit, isEditable, registry);
		}

		/**
		 * Partitions the dialog's pattern document in the same way as the preview document.
		 */
		protected void setupDocument(IDocument document) {
			JSPlugin.getDefault().getTextTools()
					.setupDocumentPartitioner(document);
		}

		protected SourceViewer createViewer(Composite composite) {
			JSTextTools tools = JSPlugin.getDefault().getTextTools();
			IPreferenceStore store = JSPlugin.getDefault()
					.getCombinedPreferenceStore();
			SourceViewer viewer = new SourceViewer(composite, null, null,
					false, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
			viewer.configure(new SimpleSourceViewerConfiguration(tools
					.getColorManager(), store) {

				@Override
				public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
					ContentAssistant assistant = new ContentAssistant();
					assistant.enableAutoActivation(true);
					assistant.enableAutoInsert(true);
					assistant.setContentAssistProcessor(JSEditTemplateDialog.this.getTemplateProcessor(), IDocument.DEFAULT_CONTENT_TYPE);
					return assistant;
				}
			});
			return viewer;
		}
	}

}
