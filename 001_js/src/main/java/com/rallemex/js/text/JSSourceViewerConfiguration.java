/*
 * Configures an Eclipse JavaScript source viewer by choosing, for each partition content type, the
 * colouring scanner, auto-edit strategy, double-click strategy, content assist processor,
 * formatting strategy, hovers and hyperlink detection. The seven scanners are built once in the
 * constructor and reused, so preference changes reach them through changeConfiguration, while
 * affectsTextPresentation asks each of them whether an event needs a repaint. Most editor features
 * are offered only when an editor was passed in; with a null editor the methods fall back to the
 * superclass defaults or return null. The content assistant made by getContentAssistant is kept in
 * a field so that later preference events can retune it.
 */
package com.rallemex.js.text;

import com.rallemex.js.editors.JSEditor;
import com.rallemex.js.internal.JSPlugin;
import com.rallemex.js.internal.formatter.CommentFormattingStrategy;
import com.rallemex.js.internal.formatter.JSFormattingStrategy;
import com.rallemex.js.internal.text.JSAutoIndentStrategy;
import com.rallemex.js.internal.text.JSCodeScanner;
import com.rallemex.js.internal.text.JSCommentScanner;
import com.rallemex.js.internal.text.JSContentAssistProcessor;
import com.rallemex.js.internal.text.JSDocAutoIndentStrategy;
import com.rallemex.js.internal.text.JSDocContentAssistProcessor;
import com.rallemex.js.internal.text.JSDocDoubleClickStrategy;
import com.rallemex.js.internal.text.JSDocScanner;
import com.rallemex.js.internal.text.JSDoubleClickStrategy;
import com.rallemex.js.internal.text.JSReconciler;
import com.rallemex.js.internal.text.JSRegExpDoubleClickStrategy;
import com.rallemex.js.internal.text.JSStringAutoIndentStrategy;
import com.rallemex.js.internal.text.JSStringDoubleClickSelector;
import com.rallemex.js.internal.text.hover.JSHyperlinkDetector;
import com.rallemex.js.internal.text.hover.JSInformationProvider;
import com.rallemex.js.internal.text.hover.JSTextHover;
import com.rallemex.ui.text.CompletionListener;
import com.rallemex.ui.text.ConfigurableScanner;
import com.rallemex.ui.text.HTMLAnnotationHover;
import com.rallemex.ui.text.IColorManager;
import com.rallemex.ui.text.IConfigurable;
import com.rallemex.ui.text.InformationControlCreator;
import com.rallemex.ui.text.SingleTokenScanner;
import com.rallemex.ui.text.html.HTMLTextPresenter;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.DefaultTextDoubleClickStrategy;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextViewerExtension2;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.formatter.IContentFormatter;
import org.eclipse.jface.text.formatter.MultiPassContentFormatter;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.jface.text.information.IInformationPresenter;
import org.eclipse.jface.text.information.InformationPresenter;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;

public class JSSourceViewerConfiguration extends TextSourceViewerConfiguration
		implements IConfigurable {

	private JSEditor fEditor;
	private IColorManager fColorManager;
	/**
	 * Partitioning name given by the caller; when it is null, getConfiguredDocumentPartitioning
	 * falls back to the superclass default.
	 */
	private String fDocumentPartitioning;
	private ConfigurableScanner fCodeScanner;
	private ConfigurableScanner fStringScanner;
	private ConfigurableScanner fRegExpScanner;
	private ConfigurableScanner fSSIScanner;
	private ConfigurableScanner fJSDocScanner;
	private ConfigurableScanner fMultilineCommentScanner;
	private ConfigurableScanner fSinglelineCommentScanner;
	private ContentAssistant fContentAssistant;
	/**
	 * Created on the first double-click request in a code partition and shared after that, whereas
	 * the other content types get a new strategy on each call.
	 */
	private JSDoubleClickStrategy fDoubleClickStrategy;

	public JSSourceViewerConfiguration(JSEditor editor,
			IColorManager colorManager, IPreferenceStore preferenceStore,
			String documentPartitioning) {
		// The superclass keeps this store as fPreferenceStore, which the scanners, content assist
		// and hyperlink settings all read.
		super(preferenceStore);
		fEditor = editor;

		fColorManager = colorManager;
		fDocumentPartitioning = documentPartitioning;
		// The scanner fields must be set here, because getPresentationReconciler,
		// affectsTextPresentation and changeConfiguration use them without null checks.
		initializeScanners();
	}

	public String getConfiguredDocumentPartitioning(ISourceViewer viewer) {
		if (fDocumentPartitioning != null)
			return fDocumentPartitioning;
		return super.getConfiguredDocumentPartitioning(viewer);
	}

	/**
	 * getInformationPresenter registers its provider for every entry in this list, so a type added
	 * here also gets information popups.
	 */
	public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
		return new String[] { IDocument.DEFAULT_CONTENT_TYPE,
				JSPartitions.JS_DOC, JSPartitions.JS_MULTI_LINE_COMMENT,
				JSPartitions.JS_SINGLE_LINE_COMMENT, JSPartitions.JS_STRING,
				JSPartitions.JS_REGEXP, JSPartitions.JS_SERVER_SIDE };
	}

	public IAutoEditStrategy[] getAutoEditStrategies(
			ISourceViewer sourceViewer, String contentType) {
		// Without an editor there is no partitioner or lexer provider to hand to the strategies,
		// so every content type gets the superclass strategies.
		if (fEditor != null) {
			String partitioning = getConfiguredDocumentPartitioning(sourceViewer);
			if (JSPartitions.JS_STRING.equals(contentType))
				return new IAutoEditStrategy[] { new JSStringAutoIndentStrategy(
						partitioning) };
			if (JSPartitions.JS_DOC.equals(contentType)
					|| JSPartitions.JS_MULTI_LINE_COMMENT.equals(contentType)) {
				// JSDoc and plain block comments share one strategy class, but only JSDoc is given
				// the editor's lexer provider.
				JSDocAutoIndentStrategy jsStrategy = new JSDocAutoIndentStrategy(
						partitioning);
				if (JSPartitions.JS_DOC.equals(contentType))
					jsStrategy.setLexerProvider(fEditor.getLexerProvider());
				return new IAutoEditStrategy[] { jsStrategy };
			}
			// Server-side sections keep the default strategies instead of JavaScript indentation.
			if (JSPartitions.JS_SERVER_SIDE.equals(contentType))
				return super.getAutoEditStrategies(sourceViewer, contentType);
			// Every remaining type, including the default code partition, gets JavaScript
			// auto-indentation driven by the editor's partitioner.
			return new IAutoEditStrategy[] { new JSAutoIndentStrategy(fEditor
					.getPartitioner()) };
		}
		return super.getAutoEditStrategies(sourceViewer, contentType);
	}

	public String[] getDefaultPrefixes(ISourceViewer sourceViewer,
			String contentType) {
		// The same prefixes are returned whatever the content type: "//" as the line comment
		// prefix and the empty string as the second candidate.
		return new String[] { "//", "" };
	}

	public ITextDoubleClickStrategy getDoubleClickStrategy(
			ISourceViewer sourceViewer, String contentType) {
		// The editor check comes before any content type test, so without an editor even JSDoc and
		// strings get the superclass strategy.
		if (fEditor == null)
			return super.getDoubleClickStrategy(sourceViewer, contentType);
		if (JSPartitions.JS_DOC.equals(contentType))
			return new JSDocDoubleClickStrategy();
		if (JSPartitions.JS_MULTI_LINE_COMMENT.equals(contentType)
				|| JSPartitions.JS_SINGLE_LINE_COMMENT.equals(contentType))
			return new DefaultTextDoubleClickStrategy();

		if (JSPartitions.JS_STRING.equals(contentType))
			return new JSStringDoubleClickSelector(
					getConfiguredDocumentPartitioning(sourceViewer));
		if (JSPartitions.JS_REGEXP.equals(contentType))
			return new JSRegExpDoubleClickStrategy(
					getConfiguredDocumentPartitioning(sourceViewer));
		if (JSPartitions.JS_SERVER_SIDE.equals(contentType))
			return new DefaultTextDoubleClickStrategy();
		// Code partitions share one lazily created strategy; every other branch above builds a
		// fresh instance per call.
		if (fDoubleClickStrategy == null) {
			fDoubleClickStrategy = new JSDoubleClickStrategy(fEditor
					.getPartitioner());
		}

		return fDoubleClickStrategy;
	}

	/**
	 * Returns the named section of the plugin's dialog settings, adding an empty section on first
	 * use so the caller never gets null.
	 */
	private IDialogSettings getSettings(String sectionName) {
		IDialogSettings settings = JSPlugin.getDefault().getDialogSettings()
				.getSection(sectionName);
		if (settings == null)
			settings = JSPlugin.getDefault().getDialogSettings()
					.addNewSection(sectionName);
		return settings;
	}

	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
		JSEditor editor = getEditor();
		if (editor != null) {
			// A new assistant is built on every call and replaces the one held in
			// fContentAssistant, which changeConfiguration later adjusts.
			fContentAssistant = new ContentAssistant();
			fContentAssistant
					.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
			fContentAssistant.setRestoreCompletionProposalSize(getSettings("completion_proposal_size"));

			CompletionListener listener = new CompletionListener();
			fContentAssistant.addCompletionListener(listener);

			JSContentAssistProcessor processor = new JSContentAssistProcessor(
					editor, editor.getPartitioner());
			listener.addProcessor(processor);

			fContentAssistant.setContentAssistProcessor(processor,
					IDocument.DEFAULT_CONTENT_TYPE);

			// A missing or empty preference leaves the processor's activation characters
			// untouched; they are only set when the string has at least one character.
			String str = fPreferenceStore.getString("autoProposeChar");
			if (str != null && str.length() > 0)
				processor.setActivationCharacters(str.toCharArray());

			JSDocContentAssistProcessor docProcessor = new JSDocContentAssistProcessor();
			fContentAssistant.setContentAssistProcessor(docProcessor,
					JSPartitions.JS_DOC);

			// Same rule for the JSDoc processor, driven by the "tagChar" preference instead.
			str = fPreferenceStore.getString("tagChar");
			if (str != null && str.length() > 0)
				docProcessor.setActivationCharacters(str.toCharArray());

			fContentAssistant
					.setContextInformationPopupOrientation(IContentAssistant.CONTEXT_INFO_ABOVE);

			// Proposal detail popups use the HTML-rendering control from
			// getInformationControlCreator, the same one the hovers get.
			fContentAssistant.setInformationControlCreator(getInformationControlCreator(sourceViewer));

			// Delay and on/off state are read from preferences once here; changeConfiguration
			// reapplies them when those keys change.
			fContentAssistant.setAutoActivationDelay(fPreferenceStore.getInt("autoDelay"));
			fContentAssistant.enableAutoActivation(fPreferenceStore.getBoolean("autoPropose"));
			return fContentAssistant;
		}
		// Without an editor no content assist is offered at all.
		return null;
	}

	public IContentFormatter getContentFormatter(ISourceViewer viewer) {
		// The master strategy formats default-type regions; JSDoc and both comment types each get
		// their own comment strategy instance, while strings, regexps and server-side partitions
		// have no slave strategy of their own.
		final MultiPassContentFormatter formatter = new MultiPassContentFormatter(
				getConfiguredDocumentPartitioning(viewer),
				IDocument.DEFAULT_CONTENT_TYPE);
		formatter.setMasterStrategy(new JSFormattingStrategy());
		formatter.setSlaveStrategy(new CommentFormattingStrategy(),
				JSPartitions.JS_DOC);
		formatter.setSlaveStrategy(new CommentFormattingStrategy(),
				JSPartitions.JS_SINGLE_LINE_COMMENT);
		formatter.setSlaveStrategy(new CommentFormattingStrategy(),
				JSPartitions.JS_MULTI_LINE_COMMENT);
		return formatter;
	}

	public IPresentationReconciler getPresentationReconciler(
			ISourceViewer sourceViewer) {
		// Each content type gets one damager/repairer wrapping its scanner, so damage and repair
		// for that type use the same scanner; a type without a pair here would not be coloured.
		PresentationReconciler reconciler = new PresentationReconciler();
		reconciler
				.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));

		DefaultDamagerRepairer dr = new DefaultDamagerRepairer(
				getCodeScanner());
		reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
		reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);

		dr = new DefaultDamagerRepairer(getJSDocScanner());
		reconciler.setDamager(dr, JSPartitions.JS_DOC);
		reconciler.setRepairer(dr, JSPartitions.JS_DOC);

		dr = new DefaultDamagerRepairer(getMultilineCommentScanner());
		reconciler.setDamager(dr, JSPartitions.JS_MULTI_LINE_COMMENT);
		reconciler.setRepairer(dr, JSPartitions.JS_MULTI_LINE_COMMENT);

		dr = new DefaultDamagerRepairer(getSinglelineCommentScanner());
		reconciler.setDamager(dr, JSPartitions.JS_SINGLE_LINE_COMMENT);
		reconciler.setRepairer(dr, JSPartitions.JS_SINGLE_LINE_COMMENT);

		dr = new DefaultDamagerRepairer(getStringScanner());
		reconciler.setDamager(dr, JSPartitions.JS_STRING);
		reconciler.setRepairer(dr, JSPartitions.JS_STRING);

		dr = new DefaultDamagerRepairer(getRegExpScanner());
		reconciler.setDamager(dr, JSPartitions.JS_REGEXP);
		reconciler.setRepairer(dr, JSPartitions.JS_REGEXP);

		dr = new DefaultDamagerRepairer(getServerSideScanner());
		reconciler.setDamager(dr, JSPartitions.JS_SERVER_SIDE);
		reconciler.setRepairer(dr, JSPartitions.JS_SERVER_SIDE);

		return reconciler;
	}

	public IReconciler getReconciler(ISourceViewer sourceViewer) {
		if (fEditor != null) {
			// Non-incremental, so each pass covers the whole document, and a pass runs only after
			// edits pause for 500 ms.
			JSReconciler reconciler = new JSReconciler(fEditor
					.getLexerProvider(), false);
			reconciler.setIsIncrementalReconciler(false);
			reconciler.setDelay(500);
			return reconciler;
		}
		return null;
	}

	@Override
	public IHyperlinkDetector[] getHyperlinkDetectors(
			ISourceViewer sourceViewer) {
		// The preference is read on every call, and when it is false detection is switched off by
		// returning null rather than an empty array.
		if (!fPreferenceStore
				.getBoolean("hyperlinksEnabled"))
			return null;

		if (fEditor == null)
			return null;

		return new IHyperlinkDetector[] { new JSHyperlinkDetector(fEditor,
				getConfiguredDocumentPartitioning(sourceViewer)) };
	}

	/*
	 * @see SourceViewerConfiguration#getInformationControlCreator(ISourceViewer)
	 */
	public IInformationControlCreator getInformationControlCreator(
			ISourceViewer sourceViewer) {
		// Makes a fresh control per request that renders hover and proposal text as HTML.
		return new IInformationControlCreator() {
			public IInformationControl createInformationControl(Shell parent) {
				return new DefaultInformationControl(parent, SWT.NONE,
						new HTMLTextPresenter(true));
			}
		};
	}

	public IInformationPresenter getInformationPresenter(
			ISourceViewer sourceViewer) {
		final String documentPartitioning = getConfiguredDocumentPartitioning(sourceViewer);
		// One provider serves all configured content types, so information popups work in comments
		// and strings as well as in code.
		InformationPresenter presenter = new InformationPresenter(new InformationControlCreator());

		presenter.setDocumentPartitioning(documentPartitioning);
		JSInformationProvider provider = new JSInformationProvider(getEditor(),
				documentPartitioning);

		String[] types = getConfiguredContentTypes(sourceViewer);
		for (int i = 0; i < types.length; i++) {
			presenter.setInformationProvider(provider, types[i]);
		}
		// Popups are 60 characters wide and 10 lines high, used as both the minimum and the
		// maximum size.
		presenter.setSizeConstraints(60, 10, true, true);
		return presenter;
	}

	/*
	 * @see SourceViewerConfiguration#getAnnotationHover(ISourceViewer)
	 */
	@Override
	public IAnnotationHover getAnnotationHover(ISourceViewer sourceViewer) {
		// The vertical-ruler hover lists only annotations that the superclass marks as shown in
		// that ruler.
		return new HTMLAnnotationHover() {
			protected boolean isIncluded(Annotation annotation) {
				return isShowInVerticalRuler(annotation);
			}
		};
	}

	/*
	 * @see SourceViewerConfiguration#getOverviewRulerAnnotationHover(ISourceViewer)
	 */
	@Override
	public IAnnotationHover getOverviewRulerAnnotationHover(
			ISourceViewer sourceViewer) {
		// Same as the vertical-ruler hover, but filtered by what the overview ruler shows.
		return new HTMLAnnotationHover() {
			protected boolean isIncluded(Annotation annotation) {
				return isShowInOverviewRuler(annotation);
			}
		};
	}

	public ITextHover getTextHover(ISourceViewer sourceViewer,
			String contentType) {
		return getTextHover(sourceViewer, contentType, ITextViewerExtension2.DEFAULT_HOVER_STATE_MASK);
	}

	@Override
	public ITextHover getTextHover(ISourceViewer sourceViewer,
			String contentType, int stateMask) {
		// Content type and state mask are ignored: one JavaScript hover serves every partition
		// when an editor exists, and there is no hover without one.
		JSEditor editor = getEditor();
		if (editor != null)
			return new JSTextHover(editor, getConfiguredDocumentPartitioning(sourceViewer));
		return null;
	}

	public boolean affectsTextPresentation(PropertyChangeEvent event) {
		// Short-circuits at the first scanner that claims the event; any single scanner saying yes
		// is enough for a repaint.
		return fCodeScanner.affectsTextPresentation(event)
				|| fStringScanner.affectsTextPresentation(event)
				|| fRegExpScanner.affectsTextPresentation(event)
				|| fSSIScanner.affectsTextPresentation(event)
				|| fJSDocScanner.affectsTextPresentation(event)
				|| fMultilineCommentScanner.affectsTextPresentation(event)
				|| fSinglelineCommentScanner.affectsTextPresentation(event);
	}

	public void changeConfiguration(PropertyChangeEvent event) {
		// Content-assist keys are handled only once an assistant exists, and each one returns
		// early so the scanners never see it; every other event, and any event arriving before the
		// assistant exists, falls through to all seven scanners.
		if (fContentAssistant != null) {
			String property = event.getProperty();
			if ("autoPropose".equals(property)) {
				fContentAssistant.enableAutoActivation(fPreferenceStore.getBoolean("autoPropose"));
				return;
			}
			if ("autoDelay".equals(property)) {
				fContentAssistant.setAutoActivationDelay(fPreferenceStore.getInt("autoDelay"));
				return;
			}
			if ("autoProposeChar".equals(property)) {
				String str = fPreferenceStore.getString("autoProposeChar");
				// The cast holds because getContentAssistant registers a JSContentAssistProcessor
				// for the default type.
				JSContentAssistProcessor processor = (JSContentAssistProcessor) fContentAssistant
						.getContentAssistProcessor(IDocument.DEFAULT_CONTENT_TYPE);
				if (processor != null) {
					// Unlike getContentAssistant, an empty preference here clears the activation
					// characters by passing null.
					if (str != null && str.length() > 0)
						processor.setActivationCharacters(str.toCharArray());
					else
						processor.setActivationCharacters(null);
				}
				return;
			}
			if ("tagChar".equals(property)) {
				String str = fPreferenceStore.getString("tagChar");
				JSDocContentAssistProcessor processor = (JSDocContentAssistProcessor) fContentAssistant
						.getContentAssistProcessor(JSPartitions.JS_DOC);
				if (processor != null) {
					if (str != null && str.length() > 0)
						processor.setActivationCharacters(str.toCharArray());
					else
						processor.setActivationCharacters(null);
				}
				return;
			}
		}
		// Every scanner receives every event that reaches this point and applies what concerns it.
		fCodeScanner.changeConfiguration(event);
		fStringScanner.changeConfiguration(event);
		fRegExpScanner.changeConfiguration(event);
		fSSIScanner.changeConfiguration(event);
		fJSDocScanner.changeConfiguration(event);
		fMultilineCommentScanner.changeConfiguration(event);
		fSinglelineCommentScanner.changeConfiguration(event);
	}

	private void initializeScanners() {
		// The single-token and comment scanners are keyed by style names also found in
		// JSStyleConstants, such as "js_string"; all seven share the colour manager and preference
		// store.
		fCodeScanner = new JSCodeScanner(getColorManager(), fPreferenceStore);
		fJSDocScanner = new JSDocScanner(getColorManager(), fPreferenceStore);
		fStringScanner = new SingleTokenScanner(getColorManager(),
				fPreferenceStore, "js_string");
		fRegExpScanner = new SingleTokenScanner(getColorManager(),
				fPreferenceStore, "js_regexp");
		fSSIScanner = new SingleTokenScanner(getColorManager(), fPreferenceStore,
				"js_ssi");

		fMultilineCommentScanner = new JSCommentScanner(getColorManager(),
				fPreferenceStore, "js_ml_comment");
		fSinglelineCommentScanner = new JSCommentScanner(getColorManager(),
				fPreferenceStore, "js_sl_comment");
	}

	protected JSEditor getEditor() {
		return fEditor;
	}

	protected IColorManager getColorManager() {
		return fColorManager;
	}

	/**
	 * Subclasses can override these getters to substitute scanners in getPresentationReconciler,
	 * but affectsTextPresentation and changeConfiguration read the fields directly.
	 */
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
}
