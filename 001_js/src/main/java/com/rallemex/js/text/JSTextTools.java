/*
 * Supplies the JavaScript-specific parts of the shared text tools: the non-default content types,
 * the partition scanner that produces them, a viewer configuration for hovers, and a formatting
 * context carrying per-input options.
 */
package com.rallemex.js.text;

import com.rallemex.js.internal.JSPlugin;
import com.rallemex.js.internal.formatter.CommentFormattingContext;
import com.rallemex.js.internal.text.JSPartitionScanner;
import com.rallemex.js.internal.text.SimpleSourceViewerConfiguration;
import com.rallemex.js.model.Context;
import com.rallemex.ui.text.TextTools;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.formatter.IFormattingContext;
import org.eclipse.jface.text.rules.IPartitionTokenScanner;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.ui.IEditorInput;

public class JSTextTools extends TextTools {
	/**
	 * Lists the six non-default partition types; IDocument's default type is left out here, unlike
	 * the viewer configuration's list.
	 */
	private static final String[] LEGAL_CONTENT_TYPES = new String[] {
			JSPartitions.JS_DOC, JSPartitions.JS_MULTI_LINE_COMMENT, JSPartitions.JS_SINGLE_LINE_COMMENT,
			JSPartitions.JS_STRING, JSPartitions.JS_REGEXP, JSPartitions.JS_SERVER_SIDE };

	public JSTextTools(IPreferenceStore store) {
		super(store, true);
	}

	@Override
	protected String[] getLegalContentTypes() {
		return LEGAL_CONTENT_TYPES;
	}

	@Override
	protected IPartitionTokenScanner createPartitionScanner(String partitioning) {
		// Returns a new scanner on each call; the partitioning argument is not used.
		return new JSPartitionScanner();
	}

	@Override
	protected SourceViewerConfiguration createHoverSourceViewerConfiguration() {
		// Hovers use a simpler viewer configuration backed by the plugin's combined preference
		// store, not the store passed to the constructor.
		return new SimpleSourceViewerConfiguration(getColorManager(), JSPlugin.getDefault().getCombinedPreferenceStore());
	}

	public IFormattingContext createFormattingContext(final IEditorInput editorInput) {
		final Map<?, ?> options = Context.getOptions(editorInput);
		final IFormattingContext context = new CommentFormattingContext();
		// The options are copied into a new map stored under the formatting preferences key, so
		// the context holds its own map apart from the source.
		context.setProperty("formatting.context.preferences", new HashMap<Object, Object>(options));
		return context;
	}
}
