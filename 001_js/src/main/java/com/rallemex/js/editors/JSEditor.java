/*
 * A JavaScript text editor that keeps one lazily created LexerProvider per editor. doSetInput
 * gives the provider the input's path, context, syntax-error preference and document, and the
 * provider's AST listener turns each new unit into problem annotations. Post-selection events mark
 * the occurrences of the identifier at the caret. A verify-key listener closes brackets and quotes
 * as they are typed and uses linked mode to step over the closing character. Contexts registered
 * by path in a static map are looked up whenever an input is set. dispose releases listeners and
 * helpers first and the lexer provider last.
 */
package com.rallemex.js.editors;

import com.rallemex.as.core.compiler.IProblem;
import com.rallemex.as.internal.compiler.ast.CompilationUnitDeclaration;
import com.rallemex.js.internal.JSMessages;
import com.rallemex.js.internal.JSPlugin;
import com.rallemex.js.internal.actions.AddBlockCommentAction;
import com.rallemex.js.internal.actions.RemoveBlockCommentAction;
import com.rallemex.js.internal.actions.ToggleCommentAction;
import com.rallemex.js.internal.text.JSFoldingSupport;
import com.rallemex.js.internal.text.JSPairMatcher;
import com.rallemex.js.internal.text.JSWordDetector;
import com.rallemex.js.internal.text.Partitioner;
import com.rallemex.js.internal.text.hover.JSHyperlinkDetector;
import com.rallemex.js.model.Context;
import com.rallemex.js.model.IASTListener;
import com.rallemex.js.model.ILexerContext;
import com.rallemex.js.model.ILexerProvider;
import com.rallemex.js.parser.LexerProvider;
import com.rallemex.js.text.JSSourceViewerConfiguration;
import com.rallemex.ui.text.IFoldingSupport;
import com.rallemex.ui.text.ProblemAnnotation;
import com.rallemex.ui.text.TextTools;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewerExtension;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.jface.text.link.ILinkedModeListener;
import org.eclipse.jface.text.link.LinkedModeModel;
import org.eclipse.jface.text.link.LinkedModeUI;
import org.eclipse.jface.text.link.LinkedPosition;
import org.eclipse.jface.text.link.LinkedPositionGroup;
import org.eclipse.jface.text.link.LinkedModeUI.ExitFlags;
import org.eclipse.jface.text.link.LinkedModeUI.IExitPolicy;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelExtension;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.eclipse.ui.texteditor.SourceViewerDecorationSupport;
import org.eclipse.ui.texteditor.TextOperationAction;
import org.eclipse.ui.texteditor.link.EditorLinkedModeUI;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * JavaScript editor. One lexer provider per editor parses the document on reconcile; the outline,
 * the folding and the problem annotations follow its AST, and content assist, hovers and
 * hyperlinks reach it through the ILexerContext adapter.
 */
public class JSEditor extends CodeEditor implements ILexerContext {

	/**
	 * Type given to every occurrence annotation; each updateOccurrences call replaces the whole
	 * previous set.
	 */
	private static final String OCCURRENCE_ANNOTATION_TYPE = "com.rallemex.js.occurrences";

	/** The contexts set for files before they are opened, by path. */
	private static final Map fContexts = new HashMap();

	/**
	 * Created on first use by getLexerProvider, and disposed and nulled at the very end of
	 * dispose; getPath answers null while it is unset.
	 */
	private LexerProvider fLexerProvider;
	private Partitioner fPartitioner;
	private JSPairMatcher fBracketMatcher;
	/**
	 * Problem annotations currently in the annotation model, kept so the next update can replace
	 * exactly them.
	 */
	private Annotation[] fProblemAnnotations;
	/**
	 * Guards fProblemAnnotations, because updateProblems runs on the reconciler's thread rather
	 * than the UI thread.
	 */
	private final Object fProblemLock = new Object();
	private Annotation[] fOccurrenceAnnotations;
	/**
	 * Word whose occurrences are currently marked, so moving the caret within the same word does
	 * not rebuild the marks.
	 */
	private String fOccurrenceWord;
	/**
	 * Prepended to the viewer's verify-key listeners in createPartControl.
	 */
	private final BracketInserter fBracketInserter = new BracketInserter();

	/**
	 * Registered once, when the provider is created, and removed in dispose; each changed AST
	 * replaces the problem annotations.
	 */
	private IASTListener fASTListener = new IASTListener() {
		public void astAboutToBeChanged() {
		}

		public void astChanged(CompilationUnitDeclaration unit) {
			updateProblems(unit);
		}
	};

	/**
	 * Only text selections count, and only their start offset is used, so a range selection marks
	 * the word at its beginning.
	 */
	private ISelectionChangedListener fOccurrencesListener = new ISelectionChangedListener() {
		public void selectionChanged(SelectionChangedEvent event) {
			if (event.getSelection() instanceof ITextSelection)
				updateOccurrences(((ITextSelection) event.getSelection()).getOffset());
		}
	};

	/**
	 * Sets the context the editor opened next on the path uses, for example the profile that
	 * holds a library file reached by a hyperlink.
	 */
	public static void setContext(IPath path, Context context) {
		// findContext reads the map under the same lock; entries are never removed, so every later
		// opening of the same path reuses the context.
		synchronized (fContexts) {
			fContexts.put(path, context);
		}
	}

	public LexerProvider getLexerProvider() {
		// Outline, folding or doSetInput may ask first, but the null check means the AST listener
		// is added only once.
		if (fLexerProvider == null) {
			fLexerProvider = new LexerProvider();
			fLexerProvider.addASTListener(fASTListener);
		}
		return fLexerProvider;
	}

	/**
	 * The offset is ignored because one provider covers the whole document.
	 */
	public ILexerProvider getLexerProvider(int offset) {
		return getLexerProvider();
	}

	public IPath getPath() {
		return fLexerProvider == null ? null : fLexerProvider.getPath();
	}

	public Partitioner getPartitioner() {
		// Uses the editor's own partitioning, so the bracket matcher and occurrence marking share
		// one partitioner.
		if (fPartitioner == null)
			fPartitioner = new Partitioner(getDocumentPartitioning());
		return fPartitioner;
	}

	@Override
	protected void initializeEditor() {
		super.initializeEditor();
		// The store is set before the configuration is built because
		// createSourceViewerConfiguration receives it.
		final IPreferenceStore store = JSPlugin.getDefault().getCombinedPreferenceStore();
		setPreferenceStore(store);
		setSourceViewerConfiguration(createSourceViewerConfiguration(store));
	}

	@Override
	protected void doSetInput(IEditorInput input) throws CoreException {
		// super runs first so the document provider has connected the input before its document is
		// requested.
		super.doSetInput(input);
		LexerProvider lp = getLexerProvider();
		IDocument document = null;
		if (input != null && getDocumentProvider() != null)
			document = getDocumentProvider().getDocument(input);
		IPath path = getPath(input);
		lp.setPath(path);
		lp.setContext(findContext(input, path));
		lp.setReportSyntaxError(getPreferenceStore().getBoolean("syx.error"));
		lp.setDocument(document);
		// The old arrays belong to the previous input's annotation model, so they are dropped
		// instead of being replaced in the new one.
		fProblemAnnotations = null;
		fOccurrenceAnnotations = null;
	}

	/**
	 * Tries, in order, the workspace file's full path, a "file" URI turned into an absolute
	 * filesystem path, then an IPathEditorInput path; a URI with any other scheme falls through to
	 * the path check, and anything else yields null.
	 */
	private static IPath getPath(IEditorInput input) {
		if (input == null)
			return null;
		IFile file = ResourceUtil.getFile(input);
		if (file != null)
			return file.getFullPath();
		if (input instanceof IURIEditorInput) {
			URI uri = ((IURIEditorInput) input).getURI();
			if (uri != null && "file".equals(uri.getScheme()))
				return new Path(new File(uri).getAbsolutePath());
		}
		if (input instanceof IPathEditorInput)
			return ((IPathEditorInput) input).getPath();
		return null;
	}

	/**
	 * A context registered for the exact path wins; otherwise Context.getContext receives the
	 * workspace file, or null for inputs outside the workspace.
	 */
	private static Context findContext(IEditorInput input, IPath path) {
		if (path != null) {
			synchronized (fContexts) {
				Context context = (Context) fContexts.get(path);
				if (context != null)
					return context;
			}
		}
		// outside a project: the preferred profile's context, loaded like a project's
		return Context.getContext(input == null ? null : ResourceUtil.getFile(input));
	}

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		ISourceViewer viewer = getSourceViewer();
		if (viewer instanceof ITextViewerExtension)
			((ITextViewerExtension) viewer).prependVerifyKeyListener(fBracketInserter);
		ISelectionProvider provider = getSelectionProvider();
		if (provider instanceof IPostSelectionProvider)
			((IPostSelectionProvider) provider).addPostSelectionChangedListener(fOccurrencesListener);
	}

	@Override
	protected void createActions() {
		super.createActions();
		// Each action reads its labels from this bundle under the prefix passed with it, such as
		// "Format_".
		ResourceBundle bundle = ResourceBundle.getBundle("com.rallemex.js.internal.actions.messages");

		// Runs the viewer's FORMAT operation; marking it state- and selection-dependent keeps its
		// enablement current.
		IAction action = new TextOperationAction(bundle, "Format_", this, ISourceViewer.FORMAT);
		action.setActionDefinitionId("com.rallemex.ui.edit.text.format");
		setAction("com.rallemex.ui.edit.text.format", action);
		markAsStateDependentAction("com.rallemex.ui.edit.text.format", true);
		markAsSelectionDependentAction("com.rallemex.ui.edit.text.format", true);

		ToggleCommentAction toggle = new ToggleCommentAction(bundle, "ToggleComment_", this);
		toggle.setActionDefinitionId("com.rallemex.ui.edit.text.toggle.comment");
		toggle.configure(getSourceViewer(), getSourceViewerConfiguration());
		// Registered under its prefix key, which editorContextMenuAboutToShow uses to put it in
		// the menu.
		setAction("ToggleComment_", toggle);
		markAsStateDependentAction("ToggleComment_", true);

		action = new AddBlockCommentAction(bundle, "AddBlockComment_", this);
		action.setActionDefinitionId("com.rallemex.ui.edit.text.add.block.comment");
		setAction("AddBlockComment_", action);
		markAsStateDependentAction("AddBlockComment_", true);
		markAsSelectionDependentAction("AddBlockComment_", true);

		action = new RemoveBlockCommentAction(bundle, "RemoveBlockComment_", this);
		action.setActionDefinitionId("com.rallemex.ui.edit.text.remove.block.comment");
		setAction("RemoveBlockComment_", action);
		markAsStateDependentAction("RemoveBlockComment_", true);
		markAsSelectionDependentAction("RemoveBlockComment_", true);
	}

	@Override
	protected void editorContextMenuAboutToShow(IMenuManager menu) {
		super.editorContextMenuAboutToShow(menu);
		addAction(menu, ITextEditorActionConstants.GROUP_OPEN, "com.rallemex.ui.edit.open_editor");
		addAction(menu, ITextEditorActionConstants.GROUP_EDIT, "ToggleComment_");
		addAction(menu, ITextEditorActionConstants.GROUP_EDIT, "AddBlockComment_");
		addAction(menu, ITextEditorActionConstants.GROUP_EDIT, "RemoveBlockComment_");
		addAction(menu, ITextEditorActionConstants.GROUP_EDIT, "com.rallemex.ui.edit.text.format");
	}

	@Override
	public void dispose() {
		ISelectionProvider provider = getSelectionProvider();
		// The listeners are removed first, so no selection or AST event reaches a half-disposed
		// editor.
		if (provider instanceof IPostSelectionProvider)
			((IPostSelectionProvider) provider).removePostSelectionChangedListener(fOccurrencesListener);
		if (fLexerProvider != null) {
			fLexerProvider.removeASTListener(fASTListener);
		}
		if (fBracketMatcher != null) {
			// The matcher and the partitioner are created lazily, so each may still be null here.
			fBracketMatcher.dispose();
			fBracketMatcher = null;
		}
		if (fPartitioner != null) {
			fPartitioner.dispose();
			fPartitioner = null;
		}
		super.dispose();
		// the folding support and the outline page let go of the provider in super.dispose
		if (fLexerProvider != null) {
			fLexerProvider.dispose();
			fLexerProvider = null;
		}
	}

	public Object getAdapter(Class required) {
		// Content assist, hovers and hyperlinks obtain the lexer through this adapter; all other
		// types go to super.
		if (ILexerContext.class.equals(required))
			return this;
		return super.getAdapter(required);
	}

	@Override
	protected IContentOutlinePage createContentOutlinePage() {
		// Outline and folding share the same provider and may create it before any input is set.
		return new JSOutlinePage(getLexerProvider());
	}

	@Override
	protected IFoldingSupport createFoldingSupport() {
		return new JSFoldingSupport(getLexerProvider());
	}

	@Override
	protected SourceViewerConfiguration createSourceViewerConfiguration(IPreferenceStore store) {
		return new JSSourceViewerConfiguration(this, getTextTools().getColorManager(), store,
				getDocumentPartitioning());
	}

	@Override
	protected void configureSourceViewerDecorationSupport(SourceViewerDecorationSupport support) {
		// Created only once and built on the shared partitioner; dispose releases it.
		if (fBracketMatcher == null)
			fBracketMatcher = new JSPairMatcher(getPartitioner());
		support.setCharacterPairMatcher(fBracketMatcher);
		// Preference keys for turning on the matching-bracket painter and for its colour.
		support.setMatchingCharacterPainterPreferenceKeys("matchingBrackets", "matchingBracketsColor");
		super.configureSourceViewerDecorationSupport(support);
	}

	@Override
	protected void openDeclaration(int caret) {
		ISourceViewer viewer = getSourceViewer();
		if (viewer == null)
			return;
		IHyperlink[] links = JSHyperlinkDetector.detectHyperlinks(this, viewer.getDocument(),
				getDocumentPartitioning(), caret);
		// Only the first detected hyperlink is opened; with none, an information dialog is shown
		// instead.
		if (links != null && links.length > 0) {
			links[0].open();
		} else {
			MessageDialog.openInformation(getSite().getShell(), JSMessages.OpenAction_error_title,
					JSMessages.OpenAction_error_message);
		}
	}

	@Override
	protected String getDocumentPartitioning() {
		// The same literal partitioning name is used by AddBlockCommentAction, so the two must
		// stay equal.
		return "___js_partitioning";
	}

	@Override
	public TextTools getTextTools() {
		return JSPlugin.getDefault().getTextTools();
	}

	@Override
	protected boolean isFoldingEnabled() {
		// Read from the plugin's own store, not from the combined store the editor uses.
		return JSPlugin.getDefault().getPreferenceStore().getBoolean("js_folding");
	}

	@Override
	protected void onOutlineSelectionChanged(SelectionChangedEvent event) {
		ISelection selection = event.getSelection();
		if (!(selection instanceof IStructuredSelection))
			return;
		Object element = ((IStructuredSelection) selection).getFirstElement();
		if (!(element instanceof JSItem))
			return;
		Point range = ((JSItem) element).range;
		// A null range or a negative start marks an item with no source position.
		if (range == null || range.x < 0)
			return;
		// only a selection made in the outline moves the caret
		IWorkbenchPart part = getSite().getWorkbenchWindow().getPartService().getActivePart();
		// When this editor is the active part, the outline selection came from the editor itself,
		// so the caret is left alone.
		if (part == null || !part.equals(this))
			selectAndReveal(range.x, Math.max(0, range.y - range.x + 1));
	}

	@Override
	protected void handlePreferenceStoreChanged(PropertyChangeEvent event) {
		String property = event.getProperty();
		if ("syx.error".equals(property) && fLexerProvider != null) {
			boolean report = getPreferenceStore().getBoolean("syx.error");
			fLexerProvider.setReportSyntaxError(report);
			// Turning reporting off clears the marks at once through a null unit; turning it on
			// shows problems only after the next AST change.
			if (!report)
				updateProblems(null);
		} else if ("markOccurrences".equals(property)) {
			if (getPreferenceStore().getBoolean("markOccurrences")) {
				ISourceViewer viewer = getSourceViewer();
				if (viewer != null)
					updateOccurrences(viewer.getSelectedRange().x);
			} else {
				// fOccurrenceWord is reset as well, otherwise re-enabling on the same word would
				// hit the early return and mark nothing.
				replaceAnnotations(fOccurrenceAnnotations, new HashMap());
				fOccurrenceAnnotations = null;
				fOccurrenceWord = null;
			}
		}
		super.handlePreferenceStoreChanged(event);
	}

	/**
	 * Shows the problems of the unit as annotations; a null unit removes them. Called on the
	 * reconciler's thread.
	 */
	void updateProblems(CompilationUnitDeclaration unit) {
		// Left empty when there is no unit, no result or reporting is off, so replaceAnnotations
		// then only removes the old marks.
		Map annotations = new HashMap();
		if (unit != null && unit.compilationResult != null
				&& getPreferenceStore().getBoolean("syx.error")) {
			IProblem[] problems = unit.compilationResult.getProblems();
			IDocument document = fLexerProvider == null ? null : fLexerProvider.getDocument();
			// With no document, max is 0 and every problem collapses to an empty position at 0.
			int max = document == null ? 0 : document.getLength();
			for (int i = 0; problems != null && i < problems.length; i++) {
				IProblem problem = problems[i];
				if (problem == null)
					continue;
				// Clamps into [0, length] with an exclusive end of sourceEnd + 1: in a
				// 100-character document, problem 5..9 gives Position(5, 5), an end of 120 is cut
				// to 100, and a start beyond 100 gives an empty position at 100.
				int start = Math.max(0, Math.min(problem.getSourceStart(), max));
				int end = Math.max(start, Math.min(problem.getSourceEnd() + 1, max));
				annotations.put(new ProblemAnnotation(problem.getMessage(), problem.isError()),
						new Position(start, end - start));
			}
		}
		// The read and write of the array happen together under the lock, so concurrent updates
		// cannot lose annotations.
		synchronized (fProblemLock) {
			fProblemAnnotations = replaceAnnotations(fProblemAnnotations, annotations);
		}
	}

	/**
	 * Marks the occurrences in code of the identifier at the offset.
	 */
	void updateOccurrences(int offset) {
		ISourceViewer viewer = getSourceViewer();
		if (viewer == null || !getPreferenceStore().getBoolean("markOccurrences"))
			return;
		IDocument document = viewer.getDocument();
		if (document == null)
			return;
		String word = null;
		IRegion region = JSWordDetector.findWord(document, offset);
		// When there is no word at the offset, the character before it is tried, so a caret just
		// after an identifier still finds that identifier.
		if ((region == null || region.getLength() == 0) && offset > 0)
			region = JSWordDetector.findWord(document, offset - 1);
		Map annotations = new HashMap();
		try {
			Partitioner partitioner = getPartitioner();
			// The document is set again on each call because the viewer's document changes with
			// the input.
			partitioner.setDocument(document);
			// A word is taken only when partitioner.valid accepts its start offset; otherwise word
			// stays null and the old marks are cleared.
			if (region != null && region.getLength() > 0 && partitioner.valid(region.getOffset()))
				word = document.get(region.getOffset(), region.getLength());
			// Same word as last time: the existing marks stay. A null word never matches here, so
			// it falls through and clears them.
			if (word != null && word.equals(fOccurrenceWord))
				return;
			// Words that cannot start an identifier, such as "42", get no marks but still replace,
			// and so clear, the old ones.
			if (word != null && Character.isJavaIdentifierStart(word.charAt(0))) {
				String text = document.get();
				// Plain text search with a whole-word check on both sides: "ab" in "abc ab xab" is
				// found at 0, 4 and 8, but only 4 is marked; searching from i + 1 lets matches
				// overlap.
				for (int i = text.indexOf(word); i != -1; i = text.indexOf(word, i + 1)) {
					int end = i + word.length();
					if (i > 0 && Character.isJavaIdentifierPart(text.charAt(i - 1)))
						continue;
					if (end < text.length() && Character.isJavaIdentifierPart(text.charAt(end)))
						continue;
					if (!partitioner.valid(i))
						continue;
					annotations.put(new Annotation(OCCURRENCE_ANNOTATION_TYPE, false, word),
							new Position(i, word.length()));
				}
			}
		} catch (BadLocationException e) {
			// The previous marks and fOccurrenceWord stay as they were.
			return;
		}
		fOccurrenceWord = word;
		fOccurrenceAnnotations = replaceAnnotations(fOccurrenceAnnotations, annotations);
	}

	/**
	 * Replaces the old annotations with the new ones (annotation to position) and answers the
	 * ones added.
	 */
	private Annotation[] replaceAnnotations(Annotation[] old, Map annotations) {
		// Uses the model of the current input; without a provider or model nothing changes and
		// null is returned, so the caller forgets its old annotations.
		IAnnotationModel model = getDocumentProvider() == null ? null
				: getDocumentProvider().getAnnotationModel(getEditorInput());
		if (model == null)
			return null;
		// The keys are collected before the model is touched, so they become the caller's "old"
		// array on the next call.
		Annotation[] added = (Annotation[]) annotations.keySet().toArray(
				new Annotation[annotations.size()]);
		if (model instanceof IAnnotationModelExtension) {
			((IAnnotationModelExtension) model).replaceAnnotations(old, annotations);
		} else {
			if (old != null) {
				for (int i = 0; i < old.length; i++)
					model.removeAnnotation(old[i]);
			}
			for (Iterator it = annotations.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				model.addAnnotation((Annotation) entry.getKey(), (Position) entry.getValue());
			}
		}
		return added;
	}

	/**
	 * Closes brackets and quotes as they are typed in code ("js_closeBrackets",
	 * "js_closeStrings"). Typing the closing character then steps over it.
	 */
	private class BracketInserter implements VerifyKeyListener {

		public void verifyKey(VerifyEvent event) {
			// Only in smart insert mode, and only for keys no earlier listener has already
			// cancelled.
			if (!event.doit || getInsertMode() != SMART_INSERT)
				return;
			char open = event.character;
			char close;
			IPreferenceStore store = getPreferenceStore();
			// Only ( [ " ' are paired; every other character, including {, is left to the viewer.
			switch (open) {
			case '(':
				close = ')';
				break;
			case '[':
				close = ']';
				break;
			case '"':
			case '\'':
				close = open;
				break;
			default:
				return;
			}
			boolean quote = open == close;
			// Quotes and brackets are switched on by separate preferences.
			if (!store.getBoolean(quote ? "js_closeStrings" : "js_closeBrackets"))
				return;

			ISourceViewer viewer = getSourceViewer();
			IDocument document = viewer.getDocument();
			Point selection = viewer.getSelectedRange();
			int offset = selection.x;
			int length = selection.y;
			try {
				int next = offset + length;
				IRegion line = document.getLineInformationOfOffset(next);
				// No pair is added before an identifier character on the same line, so typing (
				// right before foo inserts only the opening bracket.
				if (next < line.getOffset() + line.getLength()
						&& Character.isJavaIdentifierPart(document.getChar(next)))
					return;
				// A quote typed right after an identifier character, as in don't, is inserted
				// alone.
				if (quote && offset > 0 && Character.isJavaIdentifierPart(document.getChar(offset - 1)))
					return;
				String type = TextUtilities.getContentType(document, getDocumentPartitioning(), offset, true);
				// Pairs are added only in the default partition, so inside strings and comments
				// the plain character is typed.
				if (!IDocument.DEFAULT_CONTENT_TYPE.equals(type))
					return;
				// For input that cannot be edited, the key is let through and handled normally.
				if (!validateEditorInputState())
					return;

				// The selection is replaced: with "x" selected at 5, typing ( leaves "()" at 5 and
				// 6, and the selected text is removed.
				document.replace(offset, length, new String(new char[] { open, close }));

				LinkedPositionGroup group = new LinkedPositionGroup();
				// An empty linked position between the pair; the exit position after the closing
				// character is at offset + 2.
				group.addPosition(new LinkedPosition(document, offset + 1, 0, LinkedPositionGroup.NO_STOP));
				LinkedModeModel model = new LinkedModeModel();
				model.addGroup(group);
				model.forceInstall();

				LinkedModeUI ui = new EditorLinkedModeUI(model, viewer);
				ui.setSimpleMode(true);
				// Typing the closing character ends linked mode and moves the caret to the exit
				// position, so the character steps over the one already inserted.
				ui.setExitPolicy(new ExitPolicy(close));
				ui.setExitPosition(viewer, offset + 2, 0, Integer.MAX_VALUE);
				ui.setCyclingMode(LinkedModeUI.CYCLE_NEVER);
				ui.enter();

				viewer.setSelectedRange(offset + 1, 0);
				// Stops the viewer from inserting the typed character a second time.
				event.doit = false;
			} catch (BadLocationException e) {
			}
		}
	}

	/**
	 * Leaves the linked mode of an inserted pair when its closing character is typed.
	 */
	private static class ExitPolicy implements IExitPolicy {
		private final char fExit;

		ExitPolicy(char exit) {
			fExit = exit;
		}

		public ExitFlags doExit(LinkedModeModel model, VerifyEvent event, int offset, int length) {
			// doit=false in the flags swallows the typed closing character; every other key
			// returns null and linked mode goes on.
			if (event.character == fExit)
				return new ExitFlags(ILinkedModeListener.UPDATE_CARET, false);
			return null;
		}
	}
}
