package com.rallemex.ui.text;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.formatter.IFormattingContext;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.rules.IPartitionTokenScanner;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;

/**
 * Tools shared by the editors of one language: the colour manager, the partition scanner and the
 * document set-up.
 */
public abstract class TextTools {

	private IPreferenceStore fPreferenceStore;
	private IColorManager fColorManager;

	/**
	 * @param store the preference store
	 * @param autoDisposeOnDisplayDispose dispose the tools when the current display is disposed
	 */
	public TextTools(IPreferenceStore store, boolean autoDisposeOnDisplayDispose) {
		fPreferenceStore = store;
		fColorManager = new ColorManager();
		if (autoDisposeOnDisplayDispose) {
			Display display = Display.getCurrent();
			if (display != null) {
				display.disposeExec(new Runnable() {
					public void run() {
						dispose();
					}
				});
			}
		}
	}

	/**
	 * Returns the partition types the partition scanner produces, without the default type.
	 */
	protected abstract String[] getLegalContentTypes();

	protected abstract IPartitionTokenScanner createPartitionScanner(String partitioning);

	/**
	 * Returns the configuration of the viewers inside hover and template popups.
	 */
	protected SourceViewerConfiguration createHoverSourceViewerConfiguration() {
		return new TextSourceViewerConfiguration(fPreferenceStore);
	}

	/**
	 * Returns the formatting context for the input, or <code>null</code> for the viewer's default.
	 */
	public IFormattingContext createFormattingContext(IEditorInput editorInput) {
		return null;
	}

	public IColorManager getColorManager() {
		return fColorManager;
	}

	public IPreferenceStore getPreferenceStore() {
		return fPreferenceStore;
	}

	public IDocumentPartitioner createDocumentPartitioner(String partitioning) {
		return new FastPartitioner(createPartitionScanner(partitioning), getLegalContentTypes());
	}

	/**
	 * Installs a partitioner as the document's default partitioning.
	 */
	public void setupDocumentPartitioner(IDocument document) {
		setupDocumentPartitioner(document, IDocumentExtension3.DEFAULT_PARTITIONING);
	}

	/**
	 * Installs a partitioner for the given partitioning.
	 */
	public void setupDocumentPartitioner(IDocument document, String partitioning) {
		IDocumentPartitioner partitioner = createDocumentPartitioner(partitioning);
		if (document instanceof IDocumentExtension3) {
			((IDocumentExtension3) document).setDocumentPartitioner(partitioning, partitioner);
		} else {
			document.setDocumentPartitioner(partitioner);
		}
		partitioner.connect(document);
	}

	public void dispose() {
		if (fColorManager != null) {
			fColorManager.dispose();
			fColorManager = null;
		}
	}
}
