/*
 * Turns a cursor offset in a JS editor into at most one hyperlink to the declaration of the word
 * there. The word region comes from JSTextHover.getRegion. The editor's ILexerContext adapter
 * supplies a lexer provider for the offset, and a completion Engine selects the symbol whose slot
 * holds the target range and source. The instance detector only passes the viewer callback to the
 * static method, so both entry points use the same lookup.
 */
package com.rallemex.js.internal.text.hover;

import com.rallemex.as.internal.compiler.parser.BufferedScanner;
import com.rallemex.js.editors.JSEditor;
import com.rallemex.js.model.Context;
import com.rallemex.js.model.ILexerContext;
import com.rallemex.js.model.ILexerProvider;
import com.rallemex.js.model.ISlot;
import com.rallemex.js.parser.DocInfo;
import com.rallemex.js.parser.Engine;
import com.rallemex.ui.text.DefaultHyperlink;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.texteditor.ITextEditor;

public class JSHyperlinkDetector implements IHyperlinkDetector {
	
	/**
	 * Adapter source and link owner; when null the instance detector returns no links.
	 */
	private ITextEditor fEditor;
	private String fPartitioning;
	
	/**
	 * Returns a one-element array or null. Null comes from any failed step: no word, no lexer
	 * context or provider, no lexer, no selection, a range that is not a Point, or a target that
	 * is the word itself.
	 */
	public static IHyperlink[] detectHyperlinks(ITextEditor editor, IDocument doc, String partitioning, int offset) {
		IRegion region= JSTextHover.getRegion(doc, partitioning, offset);
		if (region != null) {
			
			ILexerProvider lp= null;
			// The class object is looked up once and cached in a static field; a null adapter ends
			// the search.
			ILexerContext translatable= (ILexerContext) editor.getAdapter(lexerContextClass == null ?
					(lexerContextClass = loadClass("com.rallemex.js.model.ILexerContext")) : lexerContextClass);
			if (translatable != null)
				lp = translatable.getLexerProvider(offset);
			
			if (lp != null) {
				BufferedScanner lex = lp.getLexer();
				if (lex != null) {
					// A new engine is built for each request and given the provider's lexer before
					// select is called.
					Engine engine = Engine.createCompletionEngine(lp);
					engine.setLexer(lex);
					ISlot slot = null;
					DocInfo info = engine.select(offset);
					if (info != null) {
						slot = info.getSlot();
					}
					if (slot != null) {
						Object range = slot.getData(ISlot.P_RANGE);
						if (range instanceof Point) {
							Point _range = (Point) range;
							IPath path = null;
	
							// source of the target
							Object store = (String) slot.getData(ISlot.P_SOURCE);
							if (store != null) {								
								IPath me = lp.getPath();

								// somewhere else?
								path = new Path((String)store);
								// A source equal to this provider's path marks a target in the
								// same file, so path goes back to null and the link is treated as
								// local.
								if (path.equals(me)) path = null;
							}

							// target is the word under the cursor itself
							if (path == null && _range.y >= region.getOffset() && _range.x <= region.getOffset()+region.getLength()) {
								// Example: word region offset 20, length 5, and target range (18,
								// 22): 22 >= 20 and 18 <= 25, so no link is made.
								_range = null;
							}
							
							if (_range != null) {
								if (path != null && editor instanceof JSEditor) {
									Context ctx = lp.getContext();
									// Only for links into another file: the provider's context is
									// handed to JSEditor under the target path.
									if (ctx != null) JSEditor.setContext(path, ctx);
								}
							
								DefaultHyperlink link = new DefaultHyperlink(editor, path);
								link.setRegion(region);
								link.setSameContentType(true);
								// Range y is treated as an inclusive end, so range (10, 14)
								// selects 5 characters; Math.max keeps the length at zero when y
								// lies before x.
								link.setSelection(_range.x, Math.max(0, _range.y-_range.x+1));
								return new IHyperlink[] { link };
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	public JSHyperlinkDetector(ITextEditor editor, String partitioning) {
		fEditor= editor;
		fPartitioning= partitioning;
	}

	/*
	 * @see org.eclipse.jface.text.hyperlink.IHyperlinkDetector#detectHyperlinks(org.eclipse.jface.text.ITextViewer, org.eclipse.jface.text.IRegion, boolean)
	 */
	public IHyperlink[] detectHyperlinks(ITextViewer textViewer, IRegion region, boolean canShowMultipleHyperlinks) {
		if (fEditor == null)
			return null;
		IDocument doc= textViewer.getDocument();
		// Only the start offset of the region is used, and at most one link is ever returned.
		return detectHyperlinks(fEditor, doc, fPartitioning, region.getOffset());
	}
	
    /*package*/ static Class lexerContextClass;
	/*package*/ static Class loadClass(String name) {
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException e) {
			// A missing class is rethrown as an error with the original exception as its cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
