/*
 * Plugs JavaScript specifics into the shared coloring preference page: which plugin and preference
 * store it edits, the list of colorable elements, and a read-only preview editor. The base page
 * calls the overridden methods. createPreviewer builds a viewer that reads colors from a chained
 * store, so values in the page's overlay store take precedence over the UI plugin store and the
 * general text editor preferences.
 */
package com.rallemex.js.preferences;

import com.rallemex.js.internal.JSPlugin;
import com.rallemex.js.internal.text.SimpleSourceViewerConfiguration;
import com.rallemex.ui.internal.UIPlugin;
import com.rallemex.ui.preferences.ColoringConfigurationPage;
import com.rallemex.ui.text.SourcePreviewerUpdater;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.texteditor.ChainedPreferenceStore;

public class JSColoringConfigurationPage extends ColoringConfigurationPage {
	/**
	 * Each row pairs a display label with a preference key. Rows with a null key are the category
	 * rows (JavaScript, JSDoc, Comments) that head the rows after them. The JSDoc rows use the
	 * java_doc_* keys rather than js_* keys.
	 */
	private final static String[][] jsColorListModel = {
			// JavaScript
			{ JSPMessages.PreferencePage_coloring_category_js, null },

			{ JSPMessages.PreferencePage_keywords, "js_keyword" },
			{ JSPMessages.PreferencePage_future_reserved_words, "js_reserved" },
			{ JSPMessages.PreferencePage_returnKeyword, "js_keyword_return" },
			{ JSPMessages.PreferencePage_operators, "js_operator" },
			{ JSPMessages.PreferencePage_strings, "js_string" },
			{ JSPMessages.PreferencePage_regexps, "js_regexp" },
			{ JSPMessages.PreferencePage_ssis, "js_ssi" },
			{ JSPMessages.PreferencePage_others, "js_default" },

			// JSDoc
			{ JSPMessages.PreferencePage_coloring_category_jsdoc, null },
			{ JSPMessages.PreferencePage_jsDocKeywords, "java_doc_keyword" },
			{ JSPMessages.PreferencePage_jsDocHtmlTags, "java_doc_tag" },
			{ JSPMessages.PreferencePage_jsDocLinks, "java_doc_link" },
			{ JSPMessages.PreferencePage_jsDocOthers, "java_doc_default" },
			// Comments
			{ JSPMessages.PreferencePage_coloring_category_comments, null },
			{ JSPMessages.PreferencePage_multiLineComment, "js_ml_comment" },
			{ JSPMessages.PreferencePage_singleLineComment, "js_sl_comment" },
			{ JSPMessages.PreferencePage_jsCommentTaskTags, "js_task_tag" }, };

	protected Plugin getPlugin() {
		return JSPlugin.getDefault();
	}

	protected String getPluginId() {
		return "com.rallemex.js";
	}

	protected IPreferenceStore doGetPreferenceStore() {
		return JSPlugin.getDefault().getPreferenceStore();
	}

	/**
	 * Returns the shared static array itself, not a copy, so a caller that changes an element
	 * changes it for every instance of the page.
	 */
	protected String[][] getColorModel() {
		return jsColorListModel;
	}

	protected SourceViewer createPreviewer(Composite parent) {
		// ChainedPreferenceStore answers from the first store that contains a key. The order below
		// therefore lets overlay values override the UI plugin store, which in turn overrides the
		// general editor preferences.
		IPreferenceStore generalTextStore = EditorsUI.getPreferenceStore();
		IPreferenceStore uiStore = UIPlugin.getDefault()
				.getPreferenceStore();
		ChainedPreferenceStore chainedPrefStore = new ChainedPreferenceStore(
				new IPreferenceStore[] { getOverlayPreferenceStore(), uiStore,
						generalTextStore });

		// No vertical ruler, no overview ruler and no annotation overview; only a bordered,
		// scrollable text area.
		SourceViewer previewer = new SourceViewer(parent, null, null, false,
				SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);

		// The configuration gets the same chained store, so its coloring follows the same lookup
		// order as the rest of the preview.
		SimpleSourceViewerConfiguration configuration = new SimpleSourceViewerConfiguration(getColorManager(), chainedPrefStore);
		previewer.configure(configuration);
		previewer.setEditable(false);

		String content = loadPreviewContentFromFile("preview.js");
		Document document = new Document(content);
		// Attaching the JavaScript partitioner before setDocument means the first coloring pass
		// already sees the document's partitions.
		JSPlugin.getDefault().getTextTools().setupDocumentPartitioner(document);
		previewer.setDocument(document);

		// The updater is not kept in a field here; it is only handed the viewer, the configuration
		// and the chained store.
		new SourcePreviewerUpdater(previewer, configuration, chainedPrefStore);

		return previewer;
	}

}
