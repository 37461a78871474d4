/*
 * Builds folding annotations for a script editor from a BufferedScanner: brace blocks, function
 * bodies, multi-line comments and comment-marked regions whose start and end markers come from
 * preferences. A FoldingListener relays viewer projection events and lexer change events. process
 * folds the whole buffer and matches the result against the model's existing
 * JSProjectionAnnotations, then removes only stale ones and adds only new ones, so unchanged folds
 * keep their collapsed state. The fChanged flag, raised when the lexer is about to change, makes a
 * run in progress give up. After uninstall, process and collapse return early.
 */
package com.rallemex.js.internal.text;

import com.rallemex.as.internal.compiler.parser.BufferedScanner;
import com.rallemex.as.internal.compiler.parser.TerminalTokens;
import com.rallemex.js.internal.JSPlugin;
import com.rallemex.js.parser.ILexerListener;
import com.rallemex.js.parser.LexerProvider;
import com.rallemex.js.parser.ScriptParser;
import com.rallemex.ui.text.IFoldingSupport;
import com.rallemex.util.Debug;
import com.rallemex.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.projection.IProjectionListener;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionViewer;

public class JSFoldingSupport implements IFoldingSupport 
{

	/**
	 * Carries a folding type so that match can compare it with computed Pairs and collapse can
	 * pick out regions; brace and function blocks carry type 0.
	 */
	private final static class JSProjectionAnnotation extends ProjectionAnnotation
	{
		private int fType;
		public JSProjectionAnnotation(int type, boolean isCollapsed) 
		{
			super(isCollapsed);
			fType= type;
		}
		public int getFoldingType()
		{
			return fType;
		}
	}
	
	/**
	 * These are bit flags. The mask in process tests them to decide which new annotations start
	 * collapsed, and type 0, used for code blocks, never matches a mask.
	 */
	private static final int T_COMMENT= 0x1;
	private static final int T_REGION= 0x2;
	
	private static final Annotation[] EMTPY_ANN= new Annotation[0];

	/**
	 * Raised when the lexer is about to change and cleared at the start of process. Each
	 * checkpoint in process, and the token loop in folding, stops once it is set, so a run does
	 * not go on with an outdated lexer.
	 */
	private boolean fChanged;

	/** Lexer provider. */
	private LexerProvider fProvider;

	/** Projection viewer. */
	private ProjectionViewer fViewer;

	/** Projection viewer update aware. */
	private boolean fProjectionEnabled;

	/** Region marker settings. */
	private char[] startRegion;
	private char[] endRegion;
	/**
	 * configure clears this when either marker string is empty, so checkRegion never compares
	 * against an empty pattern.
	 */
	private boolean supportsRegion;

	private FoldingListener fListener;
	private FoldingAction fExpendRegions;
	private FoldingAction fCollapseRegions;

	/**
	 * Constructor.
	 * 
	 * @param provider
	 *            the lexer provider
	 */
	public JSFoldingSupport(LexerProvider provider) {
		fProvider = provider;
	}

	/*
	 * @see com.rallemex.ui.text.IFoldingSupport#install(org.eclipse.jface.text.source.projection.ProjectionViewer)
	 */
	public void install(ProjectionViewer viewer) {
		fViewer = viewer;
		fListener = new FoldingListener();
		fViewer.addProjectionListener(fListener);

		// If projection is not enabled yet, onProjectionEnabled adds the lexer listener later.
		if (fProjectionEnabled) {
			fProvider.addLexerListener(fListener);
		}
	}

	/*
	 * @see com.rallemex.ui.text.IFoldingSupport#uninstall()
	 */
	public void uninstall() {
		// With the viewer and provider dropped, process and collapse return early from here on.
		fProjectionEnabled = false;

		if (fViewer != null) {
			if (fListener != null) {
				fViewer.removeProjectionListener(fListener);
			}
			fViewer = null;
		}

		if (fProvider != null) {
			if (fListener != null) {
				fProvider.removeLexerListener(fListener);
			}
			fProvider = null;
		}

		fListener = null;
	}

	/*
	 * @see com.rallemex.ui.text.IFoldingSupport#reconcile()
	 */
	public void reconcile() {
	}

	/*
	 * @see com.rallemex.ui.text.IFoldingSupport#initialize()
	 */
	public void initialize() {
		if (fProjectionEnabled && fProvider != null) {
			// The mask only decides which new annotations start collapsed; the whole buffer is
			// folded either way.
			int mask = 0;
			IPreferenceStore store = JSPlugin.getDefault().getPreferenceStore();
			if (store.getBoolean("js_folding_comments")) {
				mask |= T_COMMENT;
			}

			if (store.getBoolean("js_folding_region_init")) {
				mask |= T_REGION;
			}

			process(fProvider.getLexer(true), mask);
		}
	}

	/*
	 * @see com.rallemex.ui.text.IFoldingSupport#affects(java.lang.String)
	 */
	public int affects(String property) {
		if ("js_folding".equals(property)) {
			return T_COMMENT;
		} else if ("js_folding_region".equals(property)) {
			return T_REGION;
		} else if ("js_folding_rstart".equals(property)) {
			return T_REGION;
		} else if ("js_folding_rend".equals(property)) {
			return T_REGION;
		}
		return 0;
	}

	/*
	 * @see com.rallemex.ui.text.IFoldingSupport#configure(org.eclipse.jface.preference.IPreferenceStore, boolean)
	 */
	public void configure(IPreferenceStore store, boolean reconcile) {
		supportsRegion = store.getBoolean("js_folding_region");
		String text = store.getString("js_folding_rstart");
		// A missing marker string becomes an empty array, which turns region support off below.
		if (text == null) {
			startRegion = StringUtils.EMPTY_CHARS;
		} else {
			startRegion = text.toCharArray();
		}
		text = store.getString("js_folding_rend");
		if (text == null) {
			endRegion = StringUtils.EMPTY_CHARS;
		} else {
			endRegion = text.toCharArray();
		}
		if (startRegion.length == 0 || endRegion.length == 0) {
			supportsRegion = false;
		}
		// Running with mask 0 adds changed folds expanded; folds that still match keep their state
		// because match leaves them in the model.
		if (reconcile && fProjectionEnabled && fProvider != null) {
			process(fProvider.getLexer(), 0);
		}
	}

	/**
	 * Lexer about to be updated.
	 */
	protected void onLexerAboutToBeChanged() {
		synchronized (this) {
			fChanged = true;
		}
	}

	/**
	 * Lexer updated.
	 * 
	 * @param lex
	 *            the lexer instance
	 */
	protected void onLexerChanged(BufferedScanner lex) {
		// With mask 0, folds that appear after an edit are created expanded.
		process(lex, 0);
	}

	/**
	 * Viewer projection disabled.
	 */
	protected void onProjectionDisabled() {
		fProjectionEnabled = false;
		if (fProvider != null && fListener != null) {
			fProvider.removeLexerListener(fListener);
		}

		if (fExpendRegions != null) {
			fExpendRegions.setEnabled(fProjectionEnabled);
		}
		if (fCollapseRegions != null) {
			fCollapseRegions.setEnabled(fProjectionEnabled);
		}
	}

	/**
	 * Viewer projection enabled.
	 */
	protected void onProjectionEnabled() {
		fProjectionEnabled = true;

		// The flag must be set before initialize, because process returns at once while projection
		// is off.
		initialize();

		if (fProvider != null && fListener != null) {
			fProvider.addLexerListener(fListener);
		}

		if (fExpendRegions != null) {
			fExpendRegions.setEnabled(fProjectionEnabled);
		}
		if (fCollapseRegions != null) {
			fCollapseRegions.setEnabled(fProjectionEnabled);
		}
	}

	/**
	 * Does folding.
	 * 
	 * @param lex
	 *            the lexer
	 * @param mask
	 *            the configuration mask
	 */
	protected void process(BufferedScanner lex, int mask) {
		// current state
		if (!fProjectionEnabled || fViewer == null || fProvider == null) {
			return;
		}
		// The flag is reset before the model is read, so the checks below see any change notified
		// from here on.
		synchronized (this) {
			fChanged = false;
		}
		ProjectionAnnotationModel model = fViewer.getProjectionAnnotationModel();
		// nothing to do
		if (fChanged || model == null) {
			return;
		}

		// no content
		if (lex == null || lex.getSize() == 0) {
			// An empty or missing buffer clears every annotation in the model.
			model.removeAllAnnotations();
			return;
		}

		Set h = Collections.EMPTY_SET;
		try {
			// The scan holds the lexer's monitor and covers the whole buffer, from 0 to its size.
			synchronized (lex) {
				lex.setRange(0, lex.getSize());
				h = folding(lex);
			}
		} catch (BadLocationException e1) {
			// A bad document offset abandons this run and leaves the model as it was.
			Debug.debug(e1);
			return;
		}

		List d = Collections.EMPTY_LIST;
		// before doing anything check that the lexer was not renewed
		if (fChanged) {
			return;
		}

		d = new ArrayList();
		// Afterwards h holds only folds not yet in the model, and d holds the model's annotations
		// that have no computed counterpart.
		match(model, h, d);

		if (fChanged || (h.size() <= 0 && d.size() <= 0)) {
			return;
		}

		Annotation[] a = EMTPY_ANN;
		Map m = Collections.EMPTY_MAP;

		if (h.size() > 0) {
			m = new HashMap(h.size());
			Iterator i = h.iterator();
			while (i.hasNext()) {
				Pair p = (Pair) i.next();
				// A fold starts collapsed when its type bit is in the mask. For example, a comment
				// fold (1) with mask T_COMMENT|T_REGION (3) gives 1 & 3 != 0.
				m.put(new JSProjectionAnnotation(p.type, (p.type & mask) != 0), p.position);
			}
		}

		if (fChanged) {
			return;
		}

		if (d.size() > 0) {
			a = new Annotation[d.size()];
			d.toArray(a);
		}

		// again check for freshness
		if (fChanged) {
			return;
		}

		// Stale annotations are removed and new ones added in one call; no existing annotation is
		// modified.
		model.modifyAnnotations(a, m, EMTPY_ANN);
	}

	/**
	 * Matching computed folding annotations with the current ones in the given model.
	 * 
	 * @param model
	 *            the projection annotation model
	 * @param pairs
	 *            the set of computed annotations
	 * @param stale
	 *            the list of stale annotations
	 */
	protected void match(ProjectionAnnotationModel model, Set pairs, List stale) {
		// Only this class's annotations are compared; others in the model are ignored. An
		// annotation whose type and position equal a computed Pair removes that Pair from the set
		// and stays. If no equal Pair is left, which includes a second annotation with the same
		// fold, the annotation is stale.
		Iterator e = model.getAnnotationIterator();
		while (e.hasNext()) {
			Object s = e.next();
			if (!(s instanceof JSProjectionAnnotation)) {
				continue;
			}

			JSProjectionAnnotation a = (JSProjectionAnnotation) s;
			Position p = model.getPosition(a);
			Pair h = new Pair(a.getFoldingType(), p);

			if (pairs.isEmpty() || !pairs.remove(h)) {
				stale.add(s);
			}
		}
	}
	
	private boolean check(char[] data, char[] pat, int pos){
		// Matches pat at pos only as a whole word: the character after it must not be an
		// identifier part, so a marker "region" does not match "regions". checkRegion ensures that
		// pat is non-empty and that pos plus pat.length stays within the comment.
		if( pat[0] != data[pos] ) return false;
		int next = pos + pat.length;
		if(next < data.length && Character.isJavaIdentifierPart(data[next])){
			return false; 
		}
		for( int i =1; i< pat.length; i++){
			if( pat[i] != data[pos+i] ) return false;
		}
		return true;
	}
	
	private int checkRegion(char[] data, int pos, int end){
		// Returns 1 for a start marker, -1 for an end marker and 0 otherwise. The two opening
		// characters of the comment are skipped, then any whitespace, and l counts what is left.
		// For "// region" at 0 with stop 9 and start marker "region", pos ends at 3 with l at 6,
		// so check succeeds and 1 is returned.
		if(!supportsRegion) return 0;
		pos += 2;
		int l = end - pos;
		if(l<startRegion.length && l< endRegion.length) return 0;
		while(true){
			if(!Character.isWhitespace(data[pos++])){
				--pos;
				break;
			}
			--l;
			if(l<startRegion.length && l< endRegion.length) return 0;
		}
		if( l>= startRegion.length && check(data, startRegion, pos)) return 1;
		if( l>= endRegion.length && check(data, endRegion, pos)) return -1; 
		return 0;
	}

	/**
	 * Processes the folding.
	 * 
	 * @param lex
	 *            the lexer
	 * @return the set of computed projection annotations
	 */
	protected Set folding(BufferedScanner lex) throws BadLocationException {
		int token;
		int comment = 0;
		int begin = 0;
		List blocks = new ArrayList();
		Set tickles = new HashSet();
		IDocument doc = fViewer.getDocument();
		int lastLine = doc.getNumberOfLines() - 1;

		// Tokens are read until EOF, or until fChanged is raised; in that case the folds found so
		// far are returned and process then discards them.
		while (!fChanged) {
			// get next token +
			token = lex.getNextToken();
			
			int cur = lex.getCurrentTokenStartPosition();
			// All comments that start before the current token are handled first, so region
			// markers and braces nest in source order. The comment index and begin carry over from
			// one token to the next.
			if( cur > begin ){
				for (; comment <= lex.commentPtr; ++comment) {
					begin = lex.commentStarts[comment];
					if(begin >= cur) break;
					int rdir = 0;
					int end = lex.commentStops[comment];
					// Only comments with a negative stop are checked for region markers, and the
					// stop is made positive before use.
					if(supportsRegion && end<0){
						end = -end;
						rdir = checkRegion(lex.source, begin, end);
						switch(rdir){
						 // An end marker closes the innermost open entry only when that entry is a
						 // region start. Otherwise the marker is dropped, and the comment is not
						 // folded either.
						 case -1:
							 int index = blocks.size() -1;
							 if(index>=0){
								 Folding last = (Folding) blocks.get(index);
								 if(last.isRegion){
									 blocks.remove(index);
									 Position position= createPosition(doc, lastLine, last.offset, end);
									 if ( position != null )
									 {
										tickles.add(new Pair(T_REGION, position));
									 }
								 }
							 }
							 break;
						 case  1:
							 Folding region = new Folding();
							 region.isRegion = true;
							 region.offset = begin;
							 blocks.add(region);
							 break;
						}
					}
					// A plain comment folds only when createPosition finds that it spans more than
					// one line.
					if(rdir==0){
						if(end<0) end = -end;
						Position position= createPosition(doc, lastLine, begin, end);
						if ( position != null )
							tickles.add(new Pair(T_COMMENT, position));
					}
				}
			}
			switch (token) {
				case TerminalTokens.TokenNameLBRACE:
				{
					// when any {, we push the begin position to blocks
					Folding block = new Folding();
					block.offset = cur;
					blocks.add(block);
					break;
				}
				// Searches down from the top of the stack for the innermost brace or function
				// block. It then pops that block and every unclosed region start above it, each
				// becoming a type 0 fold that ends at this brace when it spans lines. For example,
				// a stack of [block@10, region@20] with } at 50 yields folds from 20 and from 10.
				// With no such block the brace is ignored.
				case TerminalTokens.TokenNameRBRACE:
				{
					// when any }, we pop the begin position from blocks
					int index = blocks.size() -1;
					while( index >= 0){
						Folding last = (Folding) blocks.get(index--);
						if(!last.isRegion){
							int i = blocks.size() -1;
							while( i >= 0){
								Folding pop = (Folding) blocks.remove(i--);
								Position position= createPosition(doc, lastLine, pop.offset, cur);
								if ( position != null )
								{
									tickles.add(new Pair(position));
								}
								if(!pop.isRegion) break;
							}
							break;
						}
					}
					break;
				}
				case TerminalTokens.TokenNamefunction:
				{
					// skipFunction consumes the header through the opening TokenNameLBRACE, so no
					// separate block is pushed for it, and the fold starts at the TokenNamefunction. On -1
					// the offset is restored so the header is scanned again as ordinary tokens.
					int nowA = lex.getOffset();
					int re = this.skipFunction(lex);
					if(re==-1){
						lex.setOffset(nowA);
						break;
					}
					else{
						Folding block = new Folding();
						block.offset = cur;
						blocks.add(block);
					}
					break;
				}
				case TerminalTokens.TokenNameEOF:
					// EOF -> get out
					break;
			}
			if (token == TerminalTokens.TokenNameEOF) {
				break;
			}
		}

		// Comments after the last token are handled the same way, with no token left to order them
		// against.
		for (; comment <= lex.commentPtr; ++comment) {
			int rdir = 0;
			begin = lex.commentStarts[comment];
			int end = lex.commentStops[comment];
			if(supportsRegion && end<0){
				end = -end;
				rdir = checkRegion(lex.source, begin, end);
				switch(rdir){
				 case -1:
					 int index = blocks.size() -1;
					 if(index>=0){
						 Folding last = (Folding) blocks.get(index);
						 if(last.isRegion){
							 blocks.remove(index);
							 Position position= createPosition(doc, lastLine, last.offset, end);
							 if ( position != null )
							 {
								tickles.add(new Pair(T_REGION, position));
							 }
						 }
					 }
					 break;
				 case  1:
					 Folding region = new Folding();
					 region.isRegion = true;
					 region.offset = begin;
					 blocks.add(region);
					 break;
				}
			}
			if(rdir==0){
				if(end<0) end = -end;
				Position position= createPosition(doc, lastLine, begin, end);
				if ( position != null )
					tickles.add(new Pair(T_COMMENT, position));
			}
		}

		// do we have open blocks?
		int s = blocks.size();
		int max = doc.getLength();
		// Blocks and regions still open at the end fold through to the document end.
		while (s > 0) {
			--s;
			Folding b = (Folding) blocks.remove(s);
			Position p = createPosition(doc, lastLine, b.offset, max);
			if ( p != null )
			{
				tickles.add(new Pair(p));
			}
		}
		return tickles;
	}
	
	/**
	 * Folds are widened to whole lines: they run from the start of begin's line to the start of
	 * the line after end's line, or to the document end when end is on the last line. For example,
	 * begin on a line starting at 10 and end on a line followed by one at 40 give Position(10,
	 * 30).
	 */
	private Position createPosition(IDocument doc, int lastLine, int begin, int end) throws BadLocationException{
		IRegion lineInfo= doc.getLineInformationOfOffset(begin);
		int offset= lineInfo.getOffset();
		int endOffset;
		// An end within begin's own line gives null, so single-line blocks and comments never
		// fold.
		if (offset + lineInfo.getLength() >= end) // fold multi-line only
		{
			return null;
		}
		else
		{
			int endLine= doc.getLineOfOffset(end);
			if (endLine == lastLine)
			{
				endOffset= doc.getLength();
			}
			else 
			{
				endOffset= doc.getLineOffset(endLine + 1);
			}
		}
		return new Position(offset, endOffset - offset);		
	}

	/**
	 * Skip the javascript function header up to its opening brace
	 * @param Lex
	 * @return the number of tokens read after a line break, or -1 if no function body follows
	 */
	 private int skipFunction(BufferedScanner Lex){
		int token = 0;
		int cr = 0;
		// Tokens read here advance the lexer, which is why the caller restores its offset on -1.
		// An optional name is consumed only when the next token is an identifier.
		token = Lex.peek();
		if(ScriptParser.isIdentifier(token)){
			token = Lex.getNextToken();
			if(Lex.crPos>0 ) ++cr;
			token = Lex.peek();
		}
		// After an optional name this expects a TokenNameLPAREN. It tracks LPAREN/RPAREN nesting back to zero and
		// then requires a TokenNameLBRACE right after. It returns -1 at TokenNameEOF or when no TokenNameLPAREN follows;
		// the caller only tests for -1.
		if(TerminalTokens.TokenNameLPAREN==token){
			int l = 0;
			while(true){
				token = Lex.getNextToken();
				if(Lex.crPos>0 ) ++cr;
				if(TerminalTokens.TokenNameLPAREN==token){
					++l;
				}
				else if(TerminalTokens.TokenNameRPAREN==token){
					--l;
					// If the token after the closing parenthesis is not a brace, it is consumed
					// anyway and scanning goes on.
					if(l==0 && TerminalTokens.TokenNameLBRACE==Lex.getNextToken()){
						if(Lex.crPos>0 ) ++cr;
						break;
					}
				}
				else if(TerminalTokens.TokenNameEOF ==token ){
					return -1;
				}
			}
		}
		else return -1;
		return cr;
	 }

	/*
	 * @see
	 * com.rallemex.ui.text.IFoldingSupport#fillContextMenu(org.eclipse.jface.action.IMenuManager)
	 */
	public void fillContextMenu(IMenuManager menu) {
		// Both actions are created once and reused on later menu fills; onProjectionEnabled and
		// onProjectionDisabled keep their enabled state in step with projection.
		if (fExpendRegions == null) {
			fExpendRegions = new FoldingAction("Expend Regions", T_REGION, true);
			fExpendRegions.setEnabled(fProjectionEnabled);
		}

		if (fCollapseRegions == null) {
			fCollapseRegions = new FoldingAction("Collapse Regions", T_REGION, false);
			fCollapseRegions.setEnabled(fProjectionEnabled);
		}

		menu.add(fExpendRegions);
		menu.add(fCollapseRegions);
	}

	/**
	 * Executes the collapse action.
	 * 
	 * @param type
	 *            the folding region type
	 * @param expend
	 *            if <code>true</code> the action is expending, otherwise
	 *            collapsing
	 */
	protected void collapse(int type, boolean expend) {
		// current state
		if (!fProjectionEnabled || fViewer == null || fProvider == null) {
			return;
		}

		ProjectionAnnotationModel model = fViewer.getProjectionAnnotationModel();
		// no model
		if (model == null) {
			return;
		}

		// find matches
		List d = new ArrayList();
		Iterator e = model.getAnnotationIterator();
		while (e.hasNext()) {
			Object s = e.next();
			if (!(s instanceof JSProjectionAnnotation)) {
				continue;
			}
			JSProjectionAnnotation a = (JSProjectionAnnotation) s;
			// Picks annotations of the given type whose state differs from the requested one; for
			// example, expanding takes only collapsed regions.
			if (a.fType == type && expend == a.isCollapsed()) {
				if (expend) {
					a.markExpanded();
				} else {
					a.markCollapsed();
				}
				d.add(a);
			}
		}

		// manipulate model
		if (d.size() > 0) {
			Annotation[] a = new Annotation[d.size()];
			d.toArray(a);
			// The changed annotations are reported as modifications only; nothing is added or
			// removed.
			model.modifyAnnotations(null, null, a);
		}
	}

	/**
	 * Internal lexer and viewer projection listener.
	 */
	private final class FoldingListener implements ILexerListener, IProjectionListener {
		/*
		 * @see
		 * com.rallemex.js.parser.ILexerListener#lexerAboutToBeChanged
		 * ()
		 */
		public void lexerAboutToBeChanged() {
			onLexerAboutToBeChanged();
		}

		/*
		 * @see
		 * com.rallemex.js.parser.ILexerListener#lexerChanged(com
		 * .rallemex.as.internal.compiler.parser.BufferedScanner)
		 */
		public void lexerChanged(BufferedScanner lex) {
			onLexerChanged(lex);
		}

		/*
		 * @see
		 * org.eclipse.jface.text.source.projection.IProjectionListener#projectionDisabled
		 * ()
		 */
		public void projectionDisabled() {
			onProjectionDisabled();
		}

		/*
		 * @see
		 * org.eclipse.jface.text.source.projection.IProjectionListener#projectionEnabled
		 * ()
		 */
		public void projectionEnabled() {
			onProjectionEnabled();
		}

	}

	/**
	 * A computed fold, compared by type and Position. process keeps these in a HashSet, so equals
	 * and hashCode must agree.
	 */
	private static class Pair {
		public int type;
		public Position position;

		public Pair(Position position) {
			this.position = position;
		}

		public Pair(int type, Position position) {
			this.type = type;
			this.position = position;
		}

		/*
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}

			if (obj instanceof Pair) {
				Pair other = (Pair) obj;
				return type == other.type && position.equals(other.position);
			}

			return false;
		}

		/*
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode() {
			// Types 1 and 2 land on bits 30 and 31 and are OR-ed into the position's hash, so
			// equal pairs always hash alike.
			return (type << 30 | position.hashCode());
		}
	}

	/**
	 * A stack entry for an open fold. offset is where the block, function or region-start comment
	 * begins, and isRegion marks region starts, which a closing brace pops without stopping there.
	 */
	private static class Folding 
	{
		public int offset;
		public boolean isRegion;
	}

	/**
	 * Folding action implementation.
	 */
	private class FoldingAction extends Action 
	{
		/**
		 * The type and direction are fixed per action, and run passes them to collapse.
		 */
		private int type;

		private boolean expend;

		public FoldingAction(String label, int type, boolean expend) 
		{
			super(label);
			this.type = type;
			this.expend = expend;
		}

		public void run() 
		{		
			collapse(type, expend);
		}
	}

}
