/*
 * Sets up a source editor around a ProjectionViewer. The document provider partitions each new
 * document through the subclass's TextTools, createPartControl installs projection support and the
 * optional folding support with its action group, and createActions adds show-info and
 * open-declaration actions. Subclasses supply the outline page, folding support, text tools and
 * folding switch through hooks that return null or false here. The outline page is created lazily
 * through getAdapter and recreated after its view disposes it, while reconcile forwards to the
 * page and the folding support. Preference changes go to an IConfigurable viewer configuration and
 * may switch projection mode on or off.
 */
package com.rallemex.ui.editors;

import com.rallemex.ui.actions.FoldingActionGroup;
import com.rallemex.ui.internal.UIMessages;
import com.rallemex.ui.text.IConfigurable;
import com.rallemex.ui.text.IFoldingSupport;
import com.rallemex.ui.text.IReconcilingParticipant;
import com.rallemex.ui.text.TextTools;

import java.util.ResourceBundle;

import org.eclipse.core.filebuffers.IDocumentSetupParticipant;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.formatter.IFormattingContext;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.text.source.projection.ProjectionSupport;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.editors.text.ForwardingDocumentProvider;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;
import org.eclipse.ui.texteditor.AbstractDecoratedTextEditor;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.eclipse.ui.texteditor.TextEditorAction;
import org.eclipse.ui.texteditor.TextOperationAction;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * Base of the source editors: a projection viewer with folding through an
 * {@link IFoldingSupport}, an outline page, reconcile forwarding to outline and folding, and a
 * viewer configuration that follows preference changes ({@link IConfigurable}).
 */
public abstract class PlainTextEditor extends AbstractDecoratedTextEditor implements IReconcilingParticipant {

	/** Key binding scope of the editors. */
	public static final String EDITOR_SCOPE = "com.rallemex.ui.editorScope";
	/** Editor action and command ids. */
	public static final String OPEN_EDITOR = "com.rallemex.ui.edit.open_editor";
	public static final String SHOW_INFO = "com.rallemex.ui.edit.show_info";

	private static final String BUNDLE_NAME = "com.rallemex.ui.editors.EditorMessages";

	/**
	 * Created in createPartControl and disposed in dispose; it also answers adapter requests in
	 * getAdapter.
	 */
	private ProjectionSupport fProjectionSupport;
	/**
	 * Null when createFoldingSupport returns null, and all folding work is then skipped.
	 */
	private IFoldingSupport fFoldingSupport;
	/**
	 * Created in createPartControl even without folding support, but then with a null viewer, so
	 * the group stays empty.
	 */
	private FoldingActionGroup fFoldingGroup;
	private IContentOutlinePage fOutlinePage;
	/**
	 * Created once and reused for every outline page, so it can be removed from whichever page is
	 * current.
	 */
	private ISelectionChangedListener fOutlineListener;

	public PlainTextEditor() {
		super();
	}

	protected void initializeEditor() {
		super.initializeEditor();
		// Partitions each document once, when the provider creates it.
		IDocumentSetupParticipant participant = new IDocumentSetupParticipant() {
			public void setup(IDocument document) {
				// The hook is asked at setup time; with no text tools the document gets no
				// partitioner from here.
				TextTools tools = getTextTools();
				if (tools != null)
					tools.setupDocumentPartitioner(document, getDocumentPartitioning());
			}
		};
		// The forwarding provider runs the participant for documents of this partitioning and
		// wraps a plain text file provider.
		setDocumentProvider(new ForwardingDocumentProvider(getDocumentPartitioning(), participant,
				new TextFileDocumentProvider()));
	}

	protected void initializeKeyBindingScopes() {
		// Replaces the default key binding scopes, so the editor's bindings come from
		// EDITOR_SCOPE.
		setKeyBindingScopes(new String[] { EDITOR_SCOPE });
	}

	// --- hooks of the subclasses

	/**
	 * Returns the outline page, or <code>null</code> for none.
	 */
	protected IContentOutlinePage createContentOutlinePage() {
		return null;
	}

	/**
	 * Returns the folding support, or <code>null</code> for no folding.
	 */
	protected IFoldingSupport createFoldingSupport() {
		return null;
	}

	protected SourceViewerConfiguration createSourceViewerConfiguration(IPreferenceStore store) {
		return null;
	}

	/**
	 * Opens the declaration of the element at the caret offset.
	 */
	protected void openDeclaration(int caret) {
	}

	/**
	 * Returns the partitioning the editor's document is set up with.
	 */
	protected String getDocumentPartitioning() {
		return IDocumentExtension3.DEFAULT_PARTITIONING;
	}

	public TextTools getTextTools() {
		return null;
	}

	/**
	 * Checked when the part is created and on each folding-related preference change; returning
	 * false keeps projection off even when folding support exists.
	 */
	protected boolean isFoldingEnabled() {
		return false;
	}

	/**
	 * Called when the selection of the outline page changes.
	 */
	protected void onOutlineSelectionChanged(SelectionChangedEvent event) {
	}

	public FoldingActionGroup getFoldingActionGroup() {
		return fFoldingGroup;
	}

	protected IFoldingSupport getFoldingSupport() {
		return fFoldingSupport;
	}

	// --- viewer and folding

	protected ISourceViewer createSourceViewer(Composite parent, IVerticalRuler ruler, int styles) {
		IOverviewRuler overviewRuler = getOverviewRuler();
		// Formatting uses the text tools' context for the current input, and falls back to the
		// viewer's own context when the tools are absent or return null.
		ISourceViewer viewer = new ProjectionViewer(parent, ruler, overviewRuler, isOverviewRulerVisible(), styles) {
			public IFormattingContext createFormattingContext() {
				TextTools tools = getTextTools();
				IFormattingContext context = tools != null ? tools.createFormattingContext(getEditorInput()) : null;
				return context != null ? context : super.createFormattingContext();
			}
		};
		// ensure decoration support has been created and configured
		getSourceViewerDecorationSupport(viewer);
		return viewer;
	}

	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		// The cast holds because createSourceViewer builds a ProjectionViewer.
		ProjectionViewer viewer = (ProjectionViewer) getSourceViewer();

		fProjectionSupport = new ProjectionSupport(viewer, getAnnotationAccess(), getSharedColors());
		// Errors and warnings inside a collapsed region are shown as a summary on that region.
		fProjectionSupport.addSummarizableAnnotationType("org.eclipse.ui.workbench.texteditor.error");
		fProjectionSupport.addSummarizableAnnotationType("org.eclipse.ui.workbench.texteditor.warning");
		fProjectionSupport.install();

		fFoldingSupport = createFoldingSupport();
		if (fFoldingSupport != null) {
			fFoldingSupport.install(viewer);
			// Configured with false here, as in a preference change that switches the mode.
			fFoldingSupport.configure(getPreferenceStore(), false);
			if (isFoldingEnabled())
				viewer.enableProjection();
		}
		// A null viewer makes the group empty when there is no folding support.
		fFoldingGroup = new FoldingActionGroup(this, fFoldingSupport != null ? viewer : null);
	}

	protected void createActions() {
		super.createActions();
		ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);

		// Runs the viewer's INFORMATION operation; true lets it run on read-only input.
		IAction action = new TextOperationAction(bundle, "ShowInfo_", this, ISourceViewer.INFORMATION, true);
		action.setActionDefinitionId(SHOW_INFO);
		setAction(SHOW_INFO, action);

		action = new OpenDeclarationAction(bundle, "OpenAction_");
		action.setActionDefinitionId(OPEN_EDITOR);
		setAction(OPEN_EDITOR, action);
	}

	/**
	 * Runs {@link PlainTextEditor#openDeclaration(int)} at the caret.
	 */
	private class OpenDeclarationAction extends TextEditorAction {

		OpenDeclarationAction(ResourceBundle bundle, String prefix) {
			super(bundle, prefix, PlainTextEditor.this);
		}

		public void run() {
			ISourceViewer viewer = getSourceViewer();
			if (viewer == null)
				return;
			StyledText text = viewer.getTextWidget();
			// Folded text makes widget and document offsets differ, so the caret is converted
			// first; a negative result means there is no document offset, and nothing is opened.
			int caret = widgetOffset2ModelOffset(viewer, text.getCaretOffset());
			if (caret >= 0)
				openDeclaration(caret);
		}

		public void update() {
			// Enabled while the action has an editor and that editor has a viewer.
			setEnabled(getTextEditor() != null && getSourceViewer() != null);
		}
	}

	protected void rulerContextMenuAboutToShow(IMenuManager menu) {
		super.rulerContextMenuAboutToShow(menu);
		// The folding submenu appears only with folding support; the group's actions come first,
		// then the support's own entries.
		if (fFoldingSupport != null) {
			IMenuManager foldingMenu = new MenuManager(UIMessages.Folding_menu, "projection");
			menu.appendToGroup(ITextEditorActionConstants.GROUP_RULERS, foldingMenu);
			fFoldingGroup.fillMenu(foldingMenu);
			fFoldingSupport.fillContextMenu(foldingMenu);
		}
	}

	// --- preferences

	protected boolean affectsTextPresentation(PropertyChangeEvent event) {
		SourceViewerConfiguration configuration = getSourceViewerConfiguration();
		// A configuration that declares the property wins; otherwise the base editor decides.
		if (configuration instanceof IConfigurable && ((IConfigurable) configuration).affectsTextPresentation(event))
			return true;
		return super.affectsTextPresentation(event);
	}

	protected void handlePreferenceStoreChanged(PropertyChangeEvent event) {
		try {
			// The finally block still forwards the event to the base editor when this returns
			// early or throws.
			ISourceViewer viewer = getSourceViewer();
			if (viewer == null)
				return;
			SourceViewerConfiguration configuration = getSourceViewerConfiguration();
			if (configuration instanceof IConfigurable)
				((IConfigurable) configuration).changeConfiguration(event);

			// Folding reacts only to properties its support reports as nonzero, and only on a
			// ProjectionViewer.
			if (fFoldingSupport != null && fFoldingSupport.affects(event.getProperty()) != 0
					&& viewer instanceof ProjectionViewer) {
				ProjectionViewer pv = (ProjectionViewer) viewer;
				boolean enabled = isFoldingEnabled();
				// When the mode must change, the support is configured with false before
				// projection is switched; when the mode stays the same, it is configured with
				// true.
				if (enabled != pv.isProjectionMode()) {
					fFoldingSupport.configure(getPreferenceStore(), false);
					if (enabled)
						pv.enableProjection();
					else {
						// expand first, or the folded lines stay hidden
						pv.doOperation(ProjectionViewer.EXPAND_ALL);
						pv.disableProjection();
					}
				} else {
					fFoldingSupport.configure(getPreferenceStore(), true);
				}
				// Refreshes the folding actions' enablement and toggle check for the new mode.
				if (fFoldingGroup != null)
					fFoldingGroup.updateActionBars();
			}
		} finally {
			super.handlePreferenceStoreChanged(event);
		}
	}

	// --- outline and reconcile

	public <T> T getAdapter(Class<T> required) {
		// The outline page is looked up lazily and may be created by this request.
		if (IContentOutlinePage.class.equals(required)) {
			return required.cast(getOutlinePage());
		}
		// Other requests go first to the projection support, which answers such as the projection
		// annotation model, and then to the base editor.
		if (fProjectionSupport != null) {
			Object adapter = fProjectionSupport.getAdapter(getSourceViewer(), required);
			if (adapter != null)
				return required.cast(adapter);
		}
		return super.getAdapter(required);
	}

	private IContentOutlinePage getOutlinePage() {
		if (fOutlinePage != null) {
			// the outline view disposes the page when it closes
			Control control = fOutlinePage.getControl();
			// A page without a control yet is kept; only a disposed one is unhooked and replaced
			// by a new page below.
			if (control != null && control.isDisposed()) {
				fOutlinePage.removeSelectionChangedListener(fOutlineListener);
				fOutlinePage = null;
			}
		}
		if (fOutlinePage == null) {
			fOutlinePage = createContentOutlinePage();
			// A subclass that returns null leaves no page, and the next request asks again.
			if (fOutlinePage != null) {
				if (fOutlineListener == null) {
					fOutlineListener = new ISelectionChangedListener() {
						public void selectionChanged(SelectionChangedEvent event) {
							onOutlineSelectionChanged(event);
						}
					};
				}
				fOutlinePage.addSelectionChangedListener(fOutlineListener);
				// Only pages that take part in reconciling get an initial fill.
				if (fOutlinePage instanceof IReconcilingParticipant) {
					// fill the page once its control exists
					final IContentOutlinePage page = fOutlinePage;
					getSite().getShell().getDisplay().asyncExec(new Runnable() {
						public void run() {
							// Skips the fill if the page was replaced in the meantime or the
							// viewer is already gone.
							if (page == fOutlinePage && getSourceViewer() != null)
								reconcile();
						}
					});
				}
			}
		}
		return fOutlinePage;
	}

	/**
	 * Called after the document was reconciled: updates the outline page and the folding.
	 */
	public void reconcile() {
		// Each field is read once into a local, so the null check and the call always see the same
		// object.
		IContentOutlinePage page = fOutlinePage;
		if (page instanceof IReconcilingParticipant)
			((IReconcilingParticipant) page).reconcile();
		IFoldingSupport folding = fFoldingSupport;
		if (folding != null)
			folding.reconcile();
	}

	/**
	 * The outline listener, folding group, folding support and projection support are all released
	 * before super.dispose.
	 */
	public void dispose() {
		if (fOutlinePage != null) {
			fOutlinePage.removeSelectionChangedListener(fOutlineListener);
			fOutlinePage = null;
		}
		if (fFoldingGroup != null) {
			fFoldingGroup.dispose();
			fFoldingGroup = null;
		}
		if (fFoldingSupport != null) {
			fFoldingSupport.uninstall();
			fFoldingSupport = null;
		}
		if (fProjectionSupport != null) {
			fProjectionSupport.dispose();
			fProjectionSupport = null;
		}
		super.dispose();
	}
}
