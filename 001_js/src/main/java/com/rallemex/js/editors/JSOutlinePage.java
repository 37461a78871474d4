/*
 * Shows an outline of a script by walking each new compilation unit from the lexer provider with
 * an OutlineVisitor. The visitor fills a single Global root item, which stays the viewer's input
 * for the page's whole life. The provider's listener first marks the tree stale and cancels any
 * running walk, then hands over the new AST, and update moves that work onto the UI thread. Two
 * toolbar actions keep their state in the plugin preference store. One shows or hides local
 * variables and rebuilds the tree; the other switches between alphabetical order and source order.
 */
package com.rallemex.js.editors;

import com.rallemex.as.internal.compiler.ast.CompilationUnitDeclaration;
import com.rallemex.js.internal.JSImages;
import com.rallemex.js.internal.JSMessages;
import com.rallemex.js.internal.JSPlugin;
import com.rallemex.js.model.IASTListener;
import com.rallemex.js.parser.LexerProvider;
import com.rallemex.ui.internal.UIImages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

public class JSOutlinePage extends ContentOutlinePage {
	
	/**
	 * Set when a newer AST is announced and cleared when a rebuild starts; it is guarded by this
	 * page's lock together with fVisitor.
	 */
	private boolean fChanged;
	private boolean showLocalVariable;
	private JSItem globalScope;
	private OutlineVisitor fVisitor;
	private LexerProvider fLexerProvider;
	
	/**
	 * Registered with the lexer provider at the end of createControl, once the viewer has its
	 * input, and removed in dispose.
	 */
	private IASTListener fListener= new IASTListener() {
		public void astAboutToBeChanged() {
			onASTAboutToBeChanged();
		}
		public void astChanged(CompilationUnitDeclaration ast) {
			onASTChanged(ast);
		}
	};
	
	public JSOutlinePage(LexerProvider lexerProvider) {
        this.fLexerProvider = lexerProvider;
        this.globalScope = new JSItem("Global");
    }
	
	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);

		// Read before the actions are built, because ShowLocalAction takes its first checked state
		// from this field.
		showLocalVariable
		 = JSPlugin.getDefault().getPreferenceStore()
		.getBoolean("js.outline.local");
		
		TreeViewer tv= getTreeViewer();
		tv.setLabelProvider(new JSLabelProvider());
		tv.setContentProvider(new JSContentProvider());
		// The actions must be built after super.createControl, because SortingAction's constructor
		// puts a sorter on the tree viewer straight away.
		IToolBarManager tbm= getSite().getActionBars().getToolBarManager();
		if (tbm != null) {
			tbm.add(new SortingAction());
			tbm.add(new Separator());
			tbm.add(new ShowLocalAction());
		}
		// Fills globalScope from the provider's current AST, so the tree has items as soon as the
		// input is set.
		update();
		
		tv.setInput(globalScope);
		
		fLexerProvider.addASTListener(fListener);
	}
	@Override
	public void dispose() {
		if (fLexerProvider != null) {
			if (fListener != null) {
				fLexerProvider.removeASTListener(fListener);
			}
			fLexerProvider= null;
		}
		fListener= null;
		super.dispose();
	}
	
	/**
	 * Cancels a walk in progress; a rebuild that finishes after this sees fChanged and skips its
	 * refresh.
	 */
	protected void onASTAboutToBeChanged() {
		synchronized (this) {
			fChanged= true;
			if (fVisitor != null)
				fVisitor.cancel();
		}
	}
	
	protected void onASTChanged(CompilationUnitDeclaration ast) {
		update(ast);
	}
	
	protected void update() {
		if(fLexerProvider == null) return;
		update(fLexerProvider.getCompilationUnitDeclaration());
	}

	protected void update(final CompilationUnitDeclaration ast) {
		final TreeViewer treeViewer= getTreeViewer();
		if(treeViewer == null)return;
		final Control control= treeViewer.getControl();
		if(control == null || control.isDisposed())
			return;
		// Off the UI thread, the same AST is posted again with asyncExec, so every change to the
		// tree happens on the display thread.
		if(control.getDisplay().getThread() != Thread.currentThread()) {
			control.getDisplay().asyncExec(new Runnable() {
				public void run() {
					update(ast);
				}
			});
			return;
		}
		
		// The visitor is made once and then bound to globalScope again on each rebuild.
		synchronized (this) {
			fChanged= false;
			if(fVisitor == null)
				fVisitor = new OutlineVisitor(globalScope);
			else fVisitor.reset(globalScope);
		}
		// The root is cleared even when the AST is null, so a missing unit shows an empty tree.
		globalScope.clear();
		
		if(ast != null) {
			// Copied before each walk, so a toggle from ShowLocalAction applies on the next
			// rebuild.
			fVisitor.showLocalVariable = showLocalVariable;
			ast.traverse(fVisitor, null);
			// Unbinds the visitor from the tree once the walk has ended.
			fVisitor.reset(null);
		}
		
		// a newer AST is on its way; skip the stale refresh
		if (fChanged) {
			return;
		}
		
		treeViewer.refresh();
	}
	
	private class ShowLocalAction extends Action {
		
		public ShowLocalAction(){
			setText(JSMessages.JSOutline_Local_label);
			setToolTipText(JSMessages.JSOutline_Local_tooltip);
			setDescription(JSMessages.JSOutline_Local_description);
			setImageDescriptor(JSImages.DESC_FIELD_PRIVATE);
			setChecked(showLocalVariable);
		}
		
		@Override
		public void run() {
			// Saves the new state under js.outline.local; the tree is rebuilt only when it already
			// has items.
			showLocalVariable = isChecked();
			JSPlugin.getDefault().getPreferenceStore()
			.setValue("js.outline.local", showLocalVariable);
			if(globalScope != null && globalScope.hasChildren()) {
				update();
			}
		}
	}
	
	private class SortingAction extends Action {
		private JSItemSorter fSorter;
		private SourcePositionSorter fPositionSorter;
		
		public SortingAction() {
			setText(JSMessages.JSOutline_Sort_label);
			setToolTipText(JSMessages.JSOutline_Sort_tooltip);
			setDescription(JSMessages.JSOutline_Sort_description);
			
			setImageDescriptor(UIImages.getImageDescriptor("com.rallemex.ui", 
					2, "alphab_sort_co.png"));
			
			// Restores the saved choice without writing it back; only run stores a change.
			IPreferenceStore store = JSPlugin.getDefault().getPreferenceStore();
			boolean checked = store.getBoolean("js.outline.checked");
			valueChanged(checked, false);
		}
		
		public void run() {
			valueChanged(isChecked(), true);
		}
		
		private void valueChanged(boolean checked, boolean store) {
			if(store) {
				JSPlugin.getDefault().getPreferenceStore()
				.setValue("js.outline.checked", checked);
			}
			setChecked(checked);
			// Each sorter is made on first use and then reused: checked uses JSItemSorter for
			// alphabetical order, and unchecked uses source order.
			if(checked) {
				if(fSorter == null) {
					fSorter = new JSItemSorter();
				}
				getTreeViewer().setSorter(fSorter);
			} else {
				if(fPositionSorter == null) {
					fPositionSorter = new SourcePositionSorter();
				}
				getTreeViewer().setSorter(fPositionSorter);
			}
		}
	}
}
