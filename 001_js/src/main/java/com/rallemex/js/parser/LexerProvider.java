/*
 * Keeps one editor document's token scanner and parsed compilation unit cached, rebuilding them
 * lazily. setDirty drops the cached lexer, and each of the four reconcile entry points runs
 * internalReconcile, which builds a lexer if none is cached, parses it into fUnit and notifies
 * lexer and AST listeners. fLexer, running and fStale are shared between the reconciler thread and
 * callers of getLexer and are changed inside synchronized(this) blocks. A build that setDirty
 * invalidates while it runs is discarded rather than cached, and waiters are woken through
 * notifyAll when a build ends.
 */
package com.rallemex.js.parser;

import com.rallemex.as.internal.compiler.CompilationResult;
import com.rallemex.as.internal.compiler.DefaultErrorHandlingPolicies;
import com.rallemex.as.internal.compiler.ast.CompilationUnitDeclaration;
import com.rallemex.as.internal.compiler.impl.CompilerOptions;
import com.rallemex.as.internal.compiler.parser.BufferedScanner;
import com.rallemex.as.internal.compiler.parser.IMonitor;
import com.rallemex.as.internal.compiler.problem.DefaultProblemFactory;
import com.rallemex.as.internal.compiler.problem.ProblemReporter;
import com.rallemex.js.internal.JSPlugin;
import com.rallemex.js.model.Context;
import com.rallemex.js.model.IASTListener;
import com.rallemex.js.model.IASTProvider;
import com.rallemex.js.model.ILexerProvider;
import com.rallemex.js.model.JSObject;
import com.rallemex.js.model.ObjectImpl;
import com.rallemex.js.model.Scope;
import com.rallemex.util.Debug;
import com.rallemex.util.StringUtils;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.reconciler.IReconcilingStrategyExtension;

@SuppressWarnings("unchecked")
public class LexerProvider implements ILexerProvider, IASTProvider, IReconcilingStrategy, IReconcilingStrategyExtension
{
	/**
	 * Milliseconds getLexer waits per round for a running build.
	 */
	public static final int DELAY = 500;

	private IDocument fDocument;
	private BufferedScanner fLexer;
	private CompilationUnitDeclaration fUnit;
	private IPath fPath;
	/**
	 * running marks a lexer build in progress; fStale marks that build as invalidated by setDirty
	 * so its result is thrown away.
	 */
	private boolean running;
	private boolean fStale;
	private Context fContext;
	/**
	 * Cancel flag handed to each parser: setDirty and dispose set it, and internalReconcile clears
	 * it before a new parse.
	 */
	private Monitor fMonitor = new Monitor();
	private boolean fReportSyntaxError;
	private ListenerList fListeners = new ListenerList(ListenerList.IDENTITY);
	private ListenerList fASTListeners = new ListenerList(ListenerList.IDENTITY);

	public void addLexerListener(ILexerListener listener) {
		if (fListeners != null)
			fListeners.add(listener);
	}

	public void removeLexerListener(ILexerListener listener) {
		if (fListeners != null)
			fListeners.remove(listener);
	}

	public void addASTListener(IASTListener listener) {
		if (fASTListeners != null)
			fASTListeners.add(listener);
	}

	public void removeASTListener(IASTListener listener) {
		if (fASTListeners != null)
			fASTListeners.remove(listener);
	}

	public CompilationUnitDeclaration getCompilationUnitDeclaration() {
		return fUnit;
	}
	
	/**
	 * The listener lists are set to null after clearing, which is why add, remove and notify check
	 * them for null first.
	 */
	public void dispose() {
		running = false;
		fDocument = null;
		fLexer = null;
		fUnit = null;
		if (fListeners != null) {
			fListeners.clear();
			fListeners = null;
		}
		if (fASTListeners != null) {
			fASTListeners.clear();
			fASTListeners = null;
		}
		if (fMonitor != null) {
			fMonitor.cancel();
			fMonitor = null;
		}
		fPath = null;
	}

	public String[] getIncludes() {
		return null;
	}

	public BufferedScanner[] getScripts() {
		return null;
	}

	public Context getContext() {
		return fContext;
	}

	public void setContext(Context context) {
		this.fContext = context;
	}

	/**
	 * Without an initialized context or a global, edits go to a fresh empty object; otherwise a
	 * Scope pairs a new object carrying the global's class name with the global itself.
	 */
	public JSObject getGlobalForEdit() {
		JSObject scope = null;
		Context context = getContext();
		if (context == null || !context.isInitialized()) {
			scope = new ObjectImpl();
		} else {
			JSObject g = context.getGlobalForEdit();
			if (g == null)
				scope = new ObjectImpl();
			else
				scope = new Scope(new ObjectImpl(g.getClassName()), g);
		}
		return scope;
	}

	public JSObject getThisScope(JSObject baseScope) {
		return baseScope;
	}

	public IPath getPath() {
		return fPath;
	}

	public void setPath(IPath path) {
		this.fPath = path;
	}

	public void setReportSyntaxError(boolean reportError) {
		// Only switching reporting on reparses, and only when a unit already exists; switching it
		// off keeps the current unit until the next parse.
		if (fReportSyntaxError != reportError) {
			fReportSyntaxError = reportError;
			if (fReportSyntaxError && fUnit != null) {
				fUnit = parse(fLexer);
				notifyASTChanged(fUnit);				
			}
		}
	}

	public int getSourceLevel() {
		return fContext == null ? Context.JS_1_6 : fContext.getSourceLevel();
	}

	public ScriptManager getManager() {
		if (fContext == null)
			return ScriptManager.getManager(getSourceLevel());
		return fContext.getManager();
	}

	public BufferedScanner getLexer() {
		if (fDocument == null)
			return null;
		boolean dirty = false;
		BufferedScanner lexer;
		synchronized (this) {
			// If another thread is building, wait up to three rounds of DELAY (i passes 0, 1 and
			// 2), about 1.5 seconds, then clear running so this thread can build its own lexer.
			if (running) {
				int i = 0;
				while (running && i++ <= 2)
					try {
						wait(DELAY);
					} catch (InterruptedException e) {
					}
				running = false;
			}

			// With no cached lexer the unit is stale too, so it is cleared and a lexer is built on
			// the calling thread; listeners hear of it on a separate thread.
			if (fLexer == null) {
				fUnit = null;
				dirty = true;
				this.fLexer = createLexer();
			}
			lexer = fLexer;
		}
		if (dirty)
			notifyLexerChanged(lexer, true);
		return lexer;
	}

	public BufferedScanner getLexer(boolean sync) {
		// The synchronous form reconciles first and can still return null if no document is set or
		// the build went stale; the other form never waits and returns null while a build runs.
		if (sync) {
			forceReconcile();
			return fLexer;
		} else {
			synchronized (this) {
				return running ? null : fLexer;
			}
		}
	}

	public IDocument getDocument() {
		return fDocument;
	}

	public void setDocument(IDocument document)
	{
		if (fDocument != document) {
			fDocument = document;
			setDirty();
		}
	}

	/**
	 * When no lexer is cached, this only marks a build in progress as stale, so listeners hear
	 * about-to-change only once per change.
	 */
	public void setDirty() {
		synchronized (this)  {
			if (fLexer == null) {
				if (running)
					fStale = true;
				return;
			}
			// The lexer is dropped and the parse monitor cancelled inside the lock; listeners are
			// called after the lock is released.
			fLexer = null;

			fMonitor.cancel();
		}

		if (fListeners != null) {
			Object[] l = fListeners.getListeners();
			for (int i = 0; i < l.length; i++) {
				((ILexerListener)l[i]).lexerAboutToBeChanged();
			}
		}

		if (fASTListeners != null) {
			Object[] l = fASTListeners.getListeners();
			for (int i = 0; i < l.length; i++) {
				((IASTListener)l[i]).astAboutToBeChanged();
			}
		}
	}

	public void initialReconcile() {
		internalReconcile();
	}

	public void forceReconcile() {
		internalReconcile();
	}

	public void setProgressMonitor(IProgressMonitor monitor) {
	}

	public void reconcile(DirtyRegion dirtyRegion, IRegion subRegion) {
		internalReconcile();
	}

	public void reconcile(IRegion partition) {
		internalReconcile();
	}

	private void internalReconcile() {
		if (fDocument == null)
			return;
		BufferedScanner lexer = null;
		synchronized (this) {
			// A cached lexer with a unit means nothing to do, and a cached lexer without one is
			// only reparsed; otherwise the build is marked running and the stale flag cleared
			// before the lexer is created outside the lock.
			if (fLexer != null) {
				if (fUnit != null)
					return;
				lexer = fLexer;
			} else {
				running = true;
				fStale = false;
			}
			fMonitor.reset();
		}

		if (lexer == null) {
			try {
				lexer = createLexer();
			} finally {
				// The finally block runs even when createLexer throws, so running is cleared and
				// threads waiting in getLexer are woken; a build made stale meanwhile is dropped
				// and nothing is parsed.
				synchronized (this) {
					if (fStale)
						lexer = null;
					else
						this.fLexer = lexer;
					running = false;
					notifyAll();
				}
			}
			if (lexer == null)
				return;
			notifyLexerChanged(lexer, false);
		}

		// fUnit is set outside the lock and is null when parsing fails.
		fUnit = parse(lexer);
		notifyASTChanged(fUnit);
	}

	private char[] getFilename() {
		IPath path = getPath();
		if (path == null || path.segmentCount() == 0)
			return null;

		return path.lastSegment().toCharArray();
	}
	
	/**
	 * An option counts as on only when Context.getOptions returns the string "true".
	 */
	private static boolean getOption(String optionKey) {
		return "true".equals(Context.getOptions(optionKey));
	}

	private CompilationUnitDeclaration parse(BufferedScanner lexer) {
		if (lexer == null)
			return null;

		// The parser works on a new scanner built from the cached one over the range from 0 to its
		// size.
		lexer = new BufferedScanner(lexer, 0, lexer.getSize(), false);
		CompilerOptions options = new CompilerOptions();
		options.sourceLevel = lexer.sourceLevel;
		options.reportUnnecessaryTrailingComma = getOption("com.rallemex.js.unnecessary_trailing_comma"); 
		options.reportUnnecessaryTrailingCommaInArray = getOption("com.rallemex.js.unnecessary_trailing_comma_array");
		options.reportEmptyArrayElement = getOption("com.rallemex.js.empty_array_element");
		ProblemReporter problemReporter = new ProblemReporter(
				DefaultErrorHandlingPolicies.proceedWithAllProblems(),
				options,
				new DefaultProblemFactory());
		AssistParser parser = new AssistParser(problemReporter);
		parser.setMonitor(fMonitor);
		parser.reportSyntaxErrorIsRequired = fReportSyntaxError;
		CompilationResult compilationUnitResult = new CompilationResult(getFilename(), 1, 1, options.maxProblemsPerUnit);
		CompilationUnitDeclaration ret = null;
		// A RuntimeException during parsing is logged through Debug and yields a null unit.
		try {
			ret = parser.parse(lexer, compilationUnitResult);
		} catch (RuntimeException e) {
			Debug.debug(e);
		}
		return ret;
	}

	private BufferedScanner createLexer() {
		int sourceLevel = getSourceLevel();
		BufferedScanner lexer = null;
		// The ScriptManager's lexer for the path is preferred; only without one is a lexer made
		// from the document text, with error recoding for non-empty text. Callers check fDocument
		// for null before reaching here.
		if (fPath != null) {
			lexer = ScriptManager.getManager(sourceLevel).getLexer(fPath);
		}
		if (lexer == null) {
			lexer = new BufferedScanner(sourceLevel);
			if (fDocument.getLength() > 0) {
				lexer.setRecodeError(true);
				lexer.setSource(fDocument.get().toCharArray());
			} else {
				lexer.setSource(StringUtils.EMPTY_CHARS);
			}
		}
		lexer.prepare();
		return lexer;
	}

	protected void notifyASTChanged(CompilationUnitDeclaration unit) {
		// A RuntimeException from any listener is logged and ends the loop, so the listeners after
		// it miss that notification.
		if (fASTListeners != null && !fASTListeners.isEmpty()) {
			try {
				Object[] l = fASTListeners.getListeners();
				for (int i = 0; i < l.length; i++) {
					((IASTListener)l[i]).astChanged(unit);
				}
			} catch (RuntimeException e) {
				JSPlugin.log(e);
			}
		}
	}

	protected void notifyLexerChanged(final BufferedScanner lexer, boolean async) {
		if (fListeners != null && !fListeners.isEmpty()) {
			// The asynchronous path runs listeners on a new minimum-priority thread; both paths
			// notify only while fLexer is still the announced lexer, so one replaced in the
			// meantime is not reported.
			if (async) {
				Runnable r = new Runnable() {
					public void run()
					{
						if (fLexer == lexer) {
							try {
								Object[] l = fListeners.getListeners();
								for (int i = 0; i < l.length; i++) {
									((ILexerListener)l[i]).lexerChanged(lexer);
								}
							} catch (RuntimeException e) {
								JSPlugin.log(e);
							}
						}
					}
				};
				Thread thread = new Thread(r);
				thread.setPriority(Thread.MIN_PRIORITY);
				thread.start();
			} else if (fLexer == lexer) {
				try {
					Object[] l = fListeners.getListeners();
					for (int i = 0; i < l.length; i++) {
						((ILexerListener)l[i]).lexerChanged(lexer);
					}
				} catch (RuntimeException e) {
					JSPlugin.log(e);
				}
			}
		}
	}

	private static class Monitor implements IMonitor
	{
		private boolean fCancelled;

		public void reset() {
			fCancelled = false;
		}

		public void cancel() {
			fCancelled = true;
		}

		public boolean isCancelled() {
			return fCancelled;
		}
	}
}
