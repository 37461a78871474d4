/*
 * Editor for JSON text that keeps a scanner and an expression AST of the whole document, each
 * built only when first asked for. Each reconcile drops both, and the next request builds them
 * again from the current text. getAST gets its scanner through getLexer and then parses the full
 * buffer as one expression. The outline page and the folding support receive this editor. Choosing
 * an item in the outline moves the editor's selection to that item's source range.
 */
package com.rallemex.js.editors;

import com.rallemex.as.core.compiler.CharOperation;
import com.rallemex.as.internal.compiler.CompilationResult;
import com.rallemex.as.internal.compiler.DefaultErrorHandlingPolicies;
import com.rallemex.as.internal.compiler.ast.ASTNode;
import com.rallemex.as.internal.compiler.ast.Expression;
import com.rallemex.as.internal.compiler.impl.CompilerOptions;
import com.rallemex.as.internal.compiler.parser.BufferedScanner;
import com.rallemex.as.internal.compiler.problem.DefaultProblemFactory;
import com.rallemex.as.internal.compiler.problem.ProblemReporter;
import com.rallemex.js.internal.JSPlugin;
import com.rallemex.js.internal.text.JSPairMatcher;
import com.rallemex.js.internal.text.JsonFoldingSupport;
import com.rallemex.js.internal.text.Partitioner;
import com.rallemex.js.parser.AssistParser;
import com.rallemex.js.text.JsonSourceViewerConfiguration;
import com.rallemex.ui.text.IFoldingSupport;
import com.rallemex.ui.text.TextTools;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.texteditor.SourceViewerDecorationSupport;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

public class JsonEditor extends CodeEditor {
	
	private Partitioner fPartitioner;
	private JSPairMatcher fBracketMatcher;
	
	/**
	 * Dirty flags set by reconcile; getLexer and getAST clear them under the lock and rebuild
	 * outside it.
	 */
	private boolean fLexerChanged;
	private BufferedScanner fLexer;
	
	private ASTNode fAst;
	private boolean fAstChanged;
	
	@Override
    public void dispose() {
		if (fBracketMatcher != null) {
			fBracketMatcher.dispose();
			fBracketMatcher = null;
		}
		if (fPartitioner != null) {
			fPartitioner.dispose();
			fPartitioner = null;
		}
	    super.dispose();
    }
	
	
	/**
	 * The flag is cleared before the rebuild, so when there is no viewer or the document is empty
	 * the scanner stays null until the next reconcile.
	 */
	public BufferedScanner getLexer(){
		boolean recreate = false;
		synchronized(this){
			if(fLexerChanged){
				fLexer = null;
				fLexerChanged = false;
				recreate = true;
			}
		}
		if(recreate) {
			ISourceViewer sv = getSourceViewer();
			if(sv == null) return fLexer;
			IDocument document = sv.getDocument();
			if(document == null || document.getLength() <= 0) 
				return fLexer;
			// Built in a local variable and published under the lock only once it is prepared, so
			// other threads never see a half-set scanner.
			BufferedScanner tempLexer = new BufferedScanner(6);
			tempLexer.setRecodeError(true);
			tempLexer.setSource(document.get().toCharArray());
			tempLexer.prepare();
			synchronized (this) {
				fLexer = tempLexer;
            }
		}
		return fLexer;
	}
	
	public ASTNode getAST() {
		boolean recreate = false;
		synchronized(this) {
			if(fAstChanged) {
				fAst = null;
				fAstChanged = false;
				recreate = true;
			}
		}
		if(recreate) {
			// This call may rebuild the scanner first; a null scanner (no viewer or an empty
			// document) leaves the AST null.
			BufferedScanner tempLexer = getLexer();
			if(tempLexer == null) return fAst;
			CompilerOptions opts = new CompilerOptions();
			opts.sourceLevel = tempLexer.sourceLevel;
			ProblemReporter problemReporter = new ProblemReporter(
			DefaultErrorHandlingPolicies.proceedWithAllProblems(),
					opts, new DefaultProblemFactory());
			
			AssistParser assistParser = new AssistParser(problemReporter);
			assistParser.reportSyntaxErrorIsRequired = false;
			
			CompilationResult result = new CompilationResult(CharOperation.NO_CHAR, 1, 1, opts.maxProblemsPerUnit);
			Expression expr = null;
			// Every caller of getLexer gets the same scanner, so its range is set and the parse
			// runs while its lock is held; the range covers the whole buffer, from 0 to its size.
			synchronized (tempLexer) {
				tempLexer.setRange(0, tempLexer.getSize());
				expr = assistParser.parseExpression(tempLexer, result);
            }
			// A failed parse gives null and keeps fAst null until the next reconcile.
			if(expr != null) {
				synchronized (this) {
					fAst = expr;
				}
			}
		}
		return fAst;
	}
	
	@Override
    public void reconcile() {
		// Both caches are dropped before the call to super, so anything that asks for the lexer or
		// the AST afterwards reads the current document.
		synchronized (this) {
			fAst = null;
			fLexer = null;
			fAstChanged = true;
			fLexerChanged = true;
		}
		super.reconcile();
    }


	@Override
    protected IContentOutlinePage createContentOutlinePage() {
	    return new JsonOutlinePage(this);
    }
	
	@Override
	protected IFoldingSupport createFoldingSupport() {
		return new JsonFoldingSupport(this);
	}
	
	@Override
    protected SourceViewerConfiguration createSourceViewerConfiguration(
            IPreferenceStore this_preferenceStore) {
		return new JsonSourceViewerConfiguration(this, this.getTextTools().getColorManager(),
				this_preferenceStore, getDocumentPartitioning());
    }


	@Override
	protected void openDeclaration(int caret) {
	}

	@Override
	protected void configureSourceViewerDecorationSupport(SourceViewerDecorationSupport support) {
		// One matcher, built on the shared partitioner, is kept for the editor's life and released
		// in dispose.
		if (fBracketMatcher == null) {
			fBracketMatcher= new JSPairMatcher(getPartitioner());
		}
		support.setCharacterPairMatcher(fBracketMatcher);
		support.setMatchingCharacterPainterPreferenceKeys("matchingBrackets", 
				"matchingBracketsColor");
		super.configureSourceViewerDecorationSupport(support);
	}
	
	@Override
	protected void initializeEditor() {
		super.initializeEditor();
		// The store is set before the viewer configuration is made, so the configuration gets the
		// combined store.
		final IPreferenceStore store= JSPlugin.getDefault().getCombinedPreferenceStore();
		setPreferenceStore(store);
		setSourceViewerConfiguration(createSourceViewerConfiguration(store));
	}

	@Override
	protected String getDocumentPartitioning() {
		return "___js_partitioning";
	}

	/**
	 * Made on first use with the editor's partitioning key, and disposed together with the editor.
	 */
	public Partitioner getPartitioner() {
		if (fPartitioner == null) 
			fPartitioner= new Partitioner(getDocumentPartitioning());
		return fPartitioner;
	}

	@Override
	public TextTools getTextTools() {
	    return JSPlugin.getDefault().getTextTools();
	}

	@Override
	protected boolean isFoldingEnabled() {
		return JSPlugin.getDefault().getPreferenceStore().getBoolean("json_folding");
	}
	
	@Override
	protected void onOutlineSelectionChanged(SelectionChangedEvent event) {
		// An offset of -1 means there is no usable range; it stays so when the element is not a
		// JsonItem or has no range.
		int offset = -1;
		int length = 0;
		boolean revert = false;
		ISelection selection= event.getSelection();
		if(selection instanceof IStructuredSelection) {
			Object element = ((IStructuredSelection) selection).getFirstElement();
			if(element instanceof JsonItem) {
				JsonItem jsonItem = (JsonItem) element;
				if(jsonItem.range != null) {
					// range holds start and inclusive end offsets
					offset = jsonItem.range.x;
					length = jsonItem.range.y;
					if(length > 0) {
						// Example: a range of (10, 14) gives a length of 14 - 10 + 1 = 5, covering
						// offsets 10 through 14; an end of 0 leaves the length at 0.
						length = length - offset + 1;
					}
					if(offset != -1) {
						IWorkbenchWindow window = getSite().getWorkbenchWindow();
						IPartService partService = window.getPartService();
						IWorkbenchPart part= partService.getActivePart();
						// The editor selection is moved only when this editor is not the active
						// part at the time of the change.
						revert = (part == null || !part.equals(this));
					}
				}
			}
		}
		if(revert) {
			// A negative length, for example from an end offset before the start, makes no
			// selection.
			if(offset >= 0 && length >= 0) {
				selectAndReveal(offset, length);
			}
		}
	}
}
