/*
 * Configures an Eclipse source viewer for JSON text by mapping seven partition content types to
 * coloring scanners, double-click strategies and comment formatting. The constructor stores the
 * editor, color manager and partitioning name, then builds every scanner once from the preference
 * store. Those scanner instances are shared by the presentation reconciler and by the
 * preference-change methods, so one settings change updates all coloring. With no editor,
 * double-click handling falls back to the superclass and no reconciler is created.
 */
package com.rallemex.js.text;

import com.rallemex.js.editors.JsonEditor;
import com.rallemex.js.internal.formatter.CommentFormattingStrategy;
import com.rallemex.js.internal.formatter.JSFormattingStrategy;
import com.rallemex.js.internal.text.JSCodeScanner;
import com.rallemex.js.internal.text.JSCommentScanner;
import com.rallemex.js.internal.text.JSDocDoubleClickStrategy;
import com.rallemex.js.internal.text.JSDocScanner;
import com.rallemex.js.internal.text.JSDoubleClickStrategy;
import com.rallemex.js.internal.text.JSRegExpDoubleClickStrategy;
import com.rallemex.js.internal.text.JSStringDoubleClickSelector;
import com.rallemex.ui.text.ConfigurableScanner;
import com.rallemex.ui.text.IColorManager;
import com.rallemex.ui.text.IConfigurable;
import com.rallemex.ui.text.ReconcilingStrategy;
import com.rallemex.ui.text.SingleTokenScanner;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.DefaultTextDoubleClickStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.formatter.IContentFormatter;
import org.eclipse.jface.text.formatter.MultiPassContentFormatter;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.reconciler.MonoReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;

/**
 * JSON source viewer configuration.
 */
public class JsonSourceViewerConfiguration extends TextSourceViewerConfiguration implements IConfigurable {

	
	/**
	 * May be null, in which case getDoubleClickStrategy uses the superclass default and
	 * getReconciler returns null.
	 */
	private JsonEditor fEditor;
	private IColorManager fColorManager;
	/**
	 * Null means the superclass's default partitioning name is used instead.
	 */
	private String fDocumentPartitioning;
	
	/**
	 * Created once in initializeScanners and never replaced, so the same objects serve coloring
	 * and receive preference changes.
	 */
	private ConfigurableScanner fCodeScanner;
	private ConfigurableScanner fStringScanner;
	private ConfigurableScanner fRegExpScanner;
	private ConfigurableScanner fSSIScanner;
	private ConfigurableScanner fJSDocScanner;
	private ConfigurableScanner fMultilineCommentScanner;
	private ConfigurableScanner fSinglelineCommentScanner;
	
	/**
	 * Created lazily on the first request for a default-content-type partition, then reused for
	 * every later request.
	 */
	private JSDoubleClickStrategy fDoubleClickStrategy;
	
	/**
	 * Constructor.
	 * 
	 * @param editor
	 * @param colorManager
	 * @param store
	 * @param documentPartitioning
	 */
	public JsonSourceViewerConfiguration(JsonEditor editor, IColorManager colorManager, IPreferenceStore store, String documentPartitioning) {
		super(store);
		fEditor = editor;
		fColorManager = colorManager;
		fDocumentPartitioning = documentPartitioning;
		// Must run after super(store), which sets fPreferenceStore, and after fColorManager is
		// assigned, because each scanner is built from both.
		initializeScanners();
	}
	
	/**
	 * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getConfiguredDocumentPartitioning(org.eclipse.jface.text.source.ISourceViewer)
	 */
	public String getConfiguredDocumentPartitioning(ISourceViewer sourceViewer) {
		if (fDocumentPartitioning != null) {
			return fDocumentPartitioning;
		}
		
		return super.getConfiguredDocumentPartitioning(sourceViewer);
	}

	/**
	 * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getConfiguredContentTypes(org.eclipse.jface.text.source.ISourceViewer)
	 */
	public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
		// These names must match the keys used in getPresentationReconciler,
		// getDoubleClickStrategy and getContentFormatter, or a partition type gets no scanner or
		// strategy.
		return new String[] {
			IDocument.DEFAULT_CONTENT_TYPE,
			"__js_jsdoc",
			"__js_multiline_comment",
			"__js_singleline_comment",
			"__js_string",
			"__js_regexp",
			"__js_ssi",
		};
	}

	/**
	 * @see com.rallemex.ui.text.IConfigurable#affectsTextPresentation(org.eclipse.jface.util.PropertyChangeEvent)
	 */
	public boolean affectsTextPresentation(PropertyChangeEvent event) {
		// Stops at the first scanner that reports the property matters; the remaining scanners are
		// not asked.
		return fCodeScanner.affectsTextPresentation(event) || 
				fStringScanner.affectsTextPresentation(event) || 
				fRegExpScanner.affectsTextPresentation(event) ||
				fSSIScanner.affectsTextPresentation(event) ||
				fJSDocScanner.affectsTextPresentation(event) ||
				fMultilineCommentScanner.affectsTextPresentation(event) ||
				fSinglelineCommentScanner.affectsTextPresentation(event);
	}

	/**
	 * @see com.rallemex.ui.text.IConfigurable#changeConfiguration(org.eclipse.jface.util.PropertyChangeEvent)
	 */
	public void changeConfiguration(PropertyChangeEvent event) {
		// Unlike affectsTextPresentation, every scanner is always updated, since one property may
		// affect several partition types.
		fCodeScanner.changeConfiguration(event);
		fStringScanner.changeConfiguration(event);
		fRegExpScanner.changeConfiguration(event);
		fSSIScanner.changeConfiguration(event);
		fJSDocScanner.changeConfiguration(event);
		fMultilineCommentScanner.changeConfiguration(event);
		fSinglelineCommentScanner.changeConfiguration(event);
	}
	
	/**
	 * Gets content formatter.
	 *
	 * @param sourceViewer
	 * @return
	 */
	public IContentFormatter getContentFormatter(ISourceViewer sourceViewer) {
		// Default-content-type text is formatted by the master strategy; only the three comment
		// partition types get a slave strategy, so string, regexp and SSI partitions get none.
		MultiPassContentFormatter formatter = new MultiPassContentFormatter(getConfiguredDocumentPartitioning(sourceViewer), IDocument.DEFAULT_CONTENT_TYPE);
		formatter.setMasterStrategy(new JSFormattingStrategy(1));
		formatter.setSlaveStrategy(new CommentFormattingStrategy(), "__js_jsdoc");
		formatter.setSlaveStrategy(new CommentFormattingStrategy(), "__js_singleline_comment");
		formatter.setSlaveStrategy(new CommentFormattingStrategy(), "__js_multiline_comment");
		return formatter;
	}
	
	/**
	 * Gets double click strategy.
	 *
	 * @param sourceViewer
	 * @param contentType
	 * @return
	 */
	public ITextDoubleClickStrategy getDoubleClickStrategy(ISourceViewer sourceViewer, String contentType) {
		// Without an editor there is no partitioner to build a JSDoubleClickStrategy from.
		if (fEditor == null) {
			return super.getDoubleClickStrategy(sourceViewer, contentType);
		}
		
		if ("__js_jsdoc".equals(contentType)) {
			return new JSDocDoubleClickStrategy();
		}
		
		if ("__js_multiline_comment".equals(contentType) || 
			"__js_singleline_comment".equals(contentType)) {
			return new DefaultTextDoubleClickStrategy();
		}

		if ("__js_string".equals(contentType)) {
			// The string and regexp strategies receive the same partitioning name as the viewer.
			return new JSStringDoubleClickSelector(getConfiguredDocumentPartitioning(sourceViewer));
		}

		if ("__js_regexp".equals(contentType)) {
			return new JSRegExpDoubleClickStrategy(getConfiguredDocumentPartitioning(sourceViewer));
		}

		if ("__js_ssi".equals(contentType)) {
			return new DefaultTextDoubleClickStrategy();
		}
		
		// Built from the editor's partitioner on first use; later calls return this instance even
		// for a different sourceViewer.
		if (fDoubleClickStrategy == null) {
			fDoubleClickStrategy = new JSDoubleClickStrategy(fEditor.getPartitioner());
		}
		return fDoubleClickStrategy;
	}

	/**
	 * Gets reconciler.
	 *
	 * @param sourceViewer
	 * @return
	 */
	public IReconciler getReconciler(ISourceViewer sourceViewer) {
		// The editor is the only participant added, so without one there is nothing to reconcile.
		if (fEditor != null) {
			ReconcilingStrategy strategy= new ReconcilingStrategy();
			strategy.addParticipant(fEditor);
			// The false argument makes the reconciler non-incremental, and the 500 ms delay waits
			// for typing to pause before reconciling.
			MonoReconciler reconciler= new MonoReconciler(strategy, false);
			reconciler.setDelay(500);
			return reconciler;
		}
		// Null tells the viewer to run no reconciling at all.
		return null;
	}
	
	/**
	 * Gets presentation reconciler.
	 */
	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
		// Each content type gets one DefaultDamagerRepairer used as both damager and repairer; for
		// example, an edit inside a "__js_string" partition is recolored only by the string
		// scanner.
		PresentationReconciler reconciler = new PresentationReconciler();
		// Uses the same partitioning as getContentFormatter and the double-click strategies, so
		// all features see the same partitions.
		reconciler.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));

		DefaultDamagerRepairer dr= new DefaultDamagerRepairer(getCodeScanner());
		reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
		reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);

		dr= new DefaultDamagerRepairer(getJSDocScanner());
		reconciler.setDamager(dr, "__js_jsdoc");
		reconciler.setRepairer(dr, "__js_jsdoc");

		dr= new DefaultDamagerRepairer(getMultilineCommentScanner());
		reconciler.setDamager(dr, "__js_multiline_comment");
		reconciler.setRepairer(dr, "__js_multiline_comment");

		dr= new DefaultDamagerRepairer(getSinglelineCommentScanner());
		reconciler.setDamager(dr, "__js_singleline_comment");
		reconciler.setRepairer(dr, "__js_singleline_comment");
		
		dr= new DefaultDamagerRepairer(getStringScanner());
		reconciler.setDamager(dr, "__js_string");
		reconciler.setRepairer(dr, "__js_string");
		
		dr= new DefaultDamagerRepairer(getRegExpScanner());
		reconciler.setDamager(dr, "__js_regexp");
		reconciler.setRepairer(dr, "__js_regexp");
		
		dr= new DefaultDamagerRepairer(getServerSideScanner());
		reconciler.setDamager(dr, "__js_ssi");
		reconciler.setRepairer(dr, "__js_ssi");
		
		return reconciler;
	}
	
	/**
	 * The scanner getters are protected so subclasses can supply other scanners;
	 * getPresentationReconciler reads through them, but preference changes still go to the fields.
	 */
	protected IColorManager getColorManager() {
		return fColorManager;
	}
	
	protected RuleBasedScanner getCodeScanner() {
		return fCodeScanner;
	}
	
	protected RuleBasedScanner getStringScanner() {
		return fStringScanner;
	}
	
	protected RuleBasedScanner getJSDocScanner() {
		return fJSDocScanner;
	}
	
	protected RuleBasedScanner getRegExpScanner() {
		return fRegExpScanner;
	}
	
	protected RuleBasedScanner getServerSideScanner() {
		return fSSIScanner;
	}
	
	protected RuleBasedScanner getMultilineCommentScanner() {
		return fMultilineCommentScanner;
	}
	
	protected RuleBasedScanner getSinglelineCommentScanner() {
		return fSinglelineCommentScanner;
	}
	
	/**
	 * Each scanner reads its colors through its own preference key; the two comment types share
	 * JSCommentScanner with different keys, and string, regexp and SSI each get a
	 * SingleTokenScanner.
	 */
	private void initializeScanners() {
		fCodeScanner = new JSCodeScanner(getColorManager(), fPreferenceStore);
		fJSDocScanner = new JSDocScanner(getColorManager(), fPreferenceStore);
		fStringScanner = new SingleTokenScanner(getColorManager(), fPreferenceStore, "js_string");
		fRegExpScanner = new SingleTokenScanner(getColorManager(), fPreferenceStore, "js_regexp");
		fSSIScanner = new SingleTokenScanner(getColorManager(), fPreferenceStore, "js_ssi");
		fMultilineCommentScanner = new JSCommentScanner(getColorManager(), fPreferenceStore, "js_ml_comment");
		fSinglelineCommentScanner = new JSCommentScanner(getColorManager(), fPreferenceStore, "js_sl_comment");
	}

}
