/*
 * Keeps one cached State per resolved path, holding a lexer built from that path's buffer in the
 * shared BufferManager, plus a lazily parsed node array and compilation unit. A listener on each
 * buffer clears the cached results when the buffer changes or closes, so the next request parses
 * again. getManager hands out one ScriptManager per source level. Include handling reads quoted
 * "@include" names from the comments before the first token, resolves them as URIs against the
 * including path, and expandIncludes walks them depth-first so that each file is listed after the
 * files it includes.
 */
package com.rallemex.js.parser;

import com.rallemex.as.core.compiler.CharOperation;
import com.rallemex.as.internal.compiler.CompilationResult;
import com.rallemex.as.internal.compiler.DefaultErrorHandlingPolicies;
import com.rallemex.as.internal.compiler.ast.ASTNode;
import com.rallemex.as.internal.compiler.ast.CompilationUnitDeclaration;
import com.rallemex.as.internal.compiler.impl.CompilerOptions;
import com.rallemex.as.internal.compiler.parser.BufferedScanner;
import com.rallemex.as.internal.compiler.parser.ScannerHelper;
import com.rallemex.as.internal.compiler.problem.DefaultProblemFactory;
import com.rallemex.as.internal.compiler.problem.ProblemReporter;
import com.rallemex.buffer.BufferChangedEvent;
import com.rallemex.buffer.BufferManager;
import com.rallemex.buffer.IBuffer;
import com.rallemex.buffer.IBufferListener;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class ScriptManager
{
	/**
	 * Per-path cache in which the lexer, nodes and unit are each built on first request, and
	 * setDirty drops all three together.
	 */
	private static final class State
	{
		public IPath path;
		/**
		 * Bit flags; F_ERROR is set when no source could be read, and getLexer then returns null
		 * without retrying until setDirty clears it.
		 */
		public int state;
		public ASTNode[] nodes;

		private int sourceLevel;
		public IBuffer buffer;
		public BufferedScanner lexer;
		public CompilationUnitDeclaration unit;

		public State(int sourceLevel)
		{
			this.sourceLevel = sourceLevel;
		}

		public BufferedScanner getLexer()
		{
			synchronized (this)
			{
				if (lexer != null)
				{
					return lexer;
				}
				if ((state & F_ERROR) != 0 || path == null)
				{
					return null;
				}
			}
			// The buffer is read and the lexer built outside the lock, and the lexer is stored
			// under the lock only once it is prepared.
			char[] source = null;
			if (buffer == null)
			{
				IBuffer buffer_ = gBufferManager.getBuffer(path);
				// getBuffer is always called, but its result is kept only when the path exists,
				// and only then is a listener attached.
				if (gBufferManager.exists(path))
				{
					buffer = buffer_;
				}
				if (buffer != null)
				{
					buffer.addBufferListener(new IBufferListener()
					{
						public void bufferAboutToBeChanged(BufferChangedEvent event)
						{
						}

						public void bufferChanged(BufferChangedEvent event)
						{
							setDirty();
						}

						public void bufferClosed(IBuffer buffer_)
						{
							// Dropping the closed buffer makes the next getLexer fetch a fresh
							// buffer and register a new listener.
							buffer = null;
							setDirty();
						}
					});
				}
			}
			if (buffer != null)
			{
				source = buffer.get();
			}
			// A missing buffer or a null source marks the state as failed, and lexer stays null.
			if (source == null)
			{
				synchronized (this)
				{
					state |= F_ERROR;
				}
			}
			else
			{
				BufferedScanner lexer_ = new BufferedScanner(sourceLevel);
				lexer_.setRecodeError(true);
				lexer_.setSource(source);
				lexer_.prepare();
				synchronized (this)
				{
					lexer = lexer_;
				}
			}
			return lexer;
		}

		public ASTNode[] getNodes()
		{
			if (nodes == null)
			{
				BufferedScanner lexer_ = getLexer();
				if (lexer_ != null)
				{
					// One static parser is shared by every State and manager, so it is locked
					// while the lexer is set and the full range is parsed.
					synchronized (parser)
					{
						parser.setLexer(lexer_);
						synchronized (lexer_)
						{
							lexer_.setRange(0, lexer_.getLength());
							nodes = parser.parse(4);
						}
					}
				}
				if (nodes == null)
				{
					// The empty NO_NODE array marks a finished parse that found nothing, so no new
					// parse is tried until setDirty.
					nodes = ScriptParser.NO_NODE;
				}
			}
			return nodes;
		}

		public CompilationUnitDeclaration getUnit()
		{
			if (unit == null)
			{
				BufferedScanner lexer_ = getLexer();
				// An empty lexer gets no parse, and the shared UNIT placeholder is returned
				// instead.
				if (lexer_ != null && lexer_.getSize() > 0)
				{
					// AssistParser reads from a new BufferedScanner built from the cached lexer,
					// not from the cached lexer itself.
					BufferedScanner lexer__ = new BufferedScanner(lexer_);
					CompilerOptions options = new CompilerOptions();
					options.sourceLevel = lexer__.sourceLevel;

					ProblemReporter problemReporter = new ProblemReporter(
							DefaultErrorHandlingPolicies.proceedWithAllProblems(), options,
							new DefaultProblemFactory());

					AssistParser p = new AssistParser(problemReporter);
					p.reportSyntaxErrorIsRequired = false;

					unit = p.parse(lexer__, new CompilationResult(
							CharOperation.NO_CHAR, 1, 1, options.maxProblemsPerUnit));
				}
				if (unit == null)
				{
					unit = UNIT;
				}
			}
			return unit;
		}

		public synchronized void setDirty()
		{
			unit = null;
			nodes = null;
			lexer = null;
			// Clearing F_ERROR lets the next getLexer try to read the buffer again.
			state &= ~F_ERROR;
		}
	}

	private static final int F_ERROR = 1;

	private static BufferManager gBufferManager = BufferManager.getDefault();
	private static CompilationUnitDeclaration UNIT = new CompilationUnitDeclaration(null, null, 0);

	private static ScriptManager manager;
	private static Map managers;
	private static ScriptParser parser;
	static
	{
		// The shared placeholder unit is marked so that callers do no further work on it.
		UNIT.ignoreFurtherInvestigation = true;
		managers = new HashMap();
		parser = new ScriptParser();
	}

	public static ScriptManager getManager(int sourceLevelF)
	{
		// The first call fixes the level of the default manager, and other levels are kept in
		// managers. For example, getManager(3) then getManager(4) twice yields the default level-3
		// manager and then the same level-4 manager twice.
		if (manager == null)
		{
			manager = new ScriptManager(sourceLevelF);
		}
		else if (manager.sourceLevel != sourceLevelF)
		{
			Integer sourceLevel = new Integer(sourceLevelF);
			ScriptManager manager_ = (ScriptManager) managers.get(sourceLevel);
			if (manager_ == null)
			{
				manager_ = new ScriptManager(sourceLevelF);
				managers.put(sourceLevel, manager_);
			}
			return manager_;
		}
		return manager;
	}

	private int sourceLevel;

	private Map states;

	private ScriptManager(int sourceLevel)
	{
		states = new HashMap();
		this.sourceLevel = sourceLevel;
	}

	public BufferedScanner getLexer(IPath path)
	{
		State state = getState(path, true);
		return state == null ? null : state.getLexer();
	}

	// state: 0 = scanning, 1 = after "@include", 2 = inside the quoted name
	protected void searchInclude(List includes, char[] source, int start, int end)
	{
		int state = 0;
		StringBuffer stringBuffer = null;
		for (int i = start; i < end;)
		{
			char ch = source[i++];
			switch (ch)
			{
			// The check needs "include" plus at least one more character after the '@'. On a
			// mismatch, i-- rescans only the mismatching character, which is harmless because the
			// letters skipped before it are neither '@' nor '"'.
			case '@':
				if (state == 0 && i + 7 < end)
				{
					ch = source[i++];
					if (ch == 'i' && source[i++] == 'n' && source[i++] == 'c'
							&& source[i++] == 'l' && source[i++] == 'u' && source[i++] == 'd'
							&& source[i++] == 'e')
					{
						state = 1;
						break;
					}
					i--;
					break;
				}
				if (state == 2)
				{
					stringBuffer.append(ch);
				}
				break;
			default:
				// After "@include", whitespace keeps waiting for the opening quote, and any other
				// character cancels the match.
				if (state == 1)
				{
					if (!ScannerHelper.isWhitespace(ch))
					{
						state = 0;
					}
					break;
				}
				else if (state == 2)
				{
					stringBuffer.append(ch);
					break;
				}
				break;
			case '"':
				if (state == 1)
				{
					state = 2;
					stringBuffer = new StringBuffer();
					break;
				}
				if (state == 2)
				{
					state = 0;
					// An empty name such as "" is dropped.
					if (stringBuffer.length() > 0)
					{
						includes.add(stringBuffer.toString());
					}
					stringBuffer = null;
				}
				break;
			}
		}
	}

	public List getIncludes(BufferedScanner lexer)
	{
		ArrayList list = null;
		// Only comments that begin at or before the first token are searched, and with no tokens
		// the bound is the end of the source.
		int idx = lexer.eofPosition;
		int ptr = lexer.commentPtr;
		if (ptr >= 0)
		{
			if (lexer.getSize() > 0)
			{
				idx = lexer.getTokenStart(0);
			}
			for (int i = 0; i <= ptr; i++)
			{
				int a = lexer.commentStarts[i];
				if (a < 0)
				{
					continue;
				}
				if (a > idx)
				{
					break;
				}
				int b = lexer.commentTagStarts[i];
				// Scanning starts at the comment's tag start when that lies after its start, and a
				// negative stop is used as its absolute value.
				if (b > a)
				{
					a = b;
				}
				b = lexer.commentStops[i];
				if (b < 0)
				{
					b = -b;
				}
				if (b > a)
				{
					if (list == null)
					{
						list = new ArrayList(4);
					}
					searchInclude(list, lexer.source, a, b);
				}
			}
		}
		return list == null ? Collections.EMPTY_LIST : list;
	}

	public List getIncludes(String serialized)
	{
		State state = getState(new Path(serialized), true);
		if (state != null)
		{
			BufferedScanner lexer = state.getLexer();
			if (lexer != null)
			{
				// The lexer is prepared again before its comment tables are read.
				lexer.prepare();
				return getIncludes(lexer);
			}
		}
		return Collections.EMPTY_LIST;
	}

	public CompilationUnitDeclaration getCompilationUnitDeclaration(IPath path)
	{
		State state = getState(path, true);
		if (state != null)
		{
			return state.getUnit();
		}
		return null;
	}

	public ASTNode[] getStatements(IPath path)
	{
		State state = getState(path, true);
		return state == null ? ScriptParser.NO_NODE : state.getNodes();
	}

	protected String resolve(String base, String file)
	{
		int length = file.length();
		if (length == 0)
		{
			return null;
		}
		if (base != null)
		{
			char ch = file.charAt(0);
			// A name that does not start with a slash or backslash and has no ':' after its first
			// character is treated as relative. Backslashes become slashes, and it is resolved as
			// a URI, so base "lib/a.js" with "b.js" gives "lib/b.js".
			if (ch != '/' && ch != '\\' && file.indexOf(':') <= 0)
			{
				file = file.replace('\\', '/');
				try
				{
					return new URI(base).resolve(file).toString();
				}
				catch (URISyntaxException e)
				{
					e.printStackTrace();
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
			}
		}
		// The name is returned unchanged when there is no base, when it is absolute, or when URI
		// resolution throws (then with slashes already converted).
		return file;
	}

	public Collection expandIncludes(List includes, String serialized)
	{
		Set out = Collections.EMPTY_SET;
		if (includes != null && includes.size() > 0)
		{
			String base = serialized;
			Set set = new HashSet();
			if (serialized != null)
			{
				if (states.containsKey(serialized))
				{
					set.add(serialized);
				}
				else
				{
					base = serialized;
					if (serialized != null)
					{
						set.add(serialized);
					}
				}
			}
			int size;
			// Names are pushed in reverse so the first include is expanded first. The path on top
			// of the stack is expanded once and added to out only when it has nothing more to
			// expand, which gives post-order. For example, if the root includes b and c, and b
			// includes c, the stack becomes [c,b], then b adds c, c is emitted, b is emitted, and
			// out is [c,b].
			Stack stack = new Stack();
			out = new LinkedHashSet();
			while (true)
			{
				size = includes == null ? 0 : includes.size();
				if (size > 0)
				{
					for (int i = size - 1; i >= 0; --i)
					{
						String uri = (String) includes.get(i);
						uri = resolve(base, uri);
						if (uri != null)
						{
							stack.push(uri);
						}
					}
				}
				if (stack.isEmpty())
				{
					break;
				}
				base = (String) stack.peek();
				// A path already visited is not expanded again, which ends cycles and lets a
				// parent that is back on top be popped.
				if (set.contains(base))
				{
					includes = null;
				}
				else
				{
					set.add(base);
					includes = getIncludes(base);
				}
				if (includes != null && includes.size() != 0)
				{
					continue;
				}
				stack.pop();
				if (!base.equals(serialized))
				{
					out.add(base);
				}
			}
		}
		return out;
	}

	protected State getState(IPath path, boolean create)
	{
		// The path is looked up first as given and then as resolved by the BufferManager, and a
		// new State is stored only under the resolved path.
		State state = (State) states.get(path);
		if (state == null)
		{
			IPath path_ = gBufferManager.resolve(path);
			if (path_ != path)
			{
				path = path_;
				state = (State) states.get(path);
			}
			if (state == null && create)
			{
				state = new State(sourceLevel);
				state.path = path;
				states.put(path, state);
			}
		}
		return state;
	}
}
