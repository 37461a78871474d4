/*
 * Works out code completion, the call around the caret and documentation for the name under the
 * caret, all from script source held in a BufferedScanner. Each request turns a document offset
 * into a token index and rebuilds the model. It evaluates includes, the provider's extra scripts
 * and the current file into localScope and thisScope. It then steps down into the function body
 * that holds the caret, so that this and the parameters resolve as they would inside that body.
 * Completion lists the members of the local scope or of the value before a dot, and select looks
 * up the slot of the name under the caret. A caret on a parameter comes back as a
 * PositionException and is answered from that parameter's doc comment.
 */
package com.rallemex.js.parser;

import com.rallemex.as.internal.compiler.ast.ASTNode;
import com.rallemex.as.internal.compiler.ast.Assignment;
import com.rallemex.as.internal.compiler.ast.BinaryExpression;
import com.rallemex.as.internal.compiler.ast.Block;
import com.rallemex.as.internal.compiler.ast.Expression;
import com.rallemex.as.internal.compiler.ast.FieldLiteral;
import com.rallemex.as.internal.compiler.ast.FunctionExpression;
import com.rallemex.as.internal.compiler.ast.IdentifierReference;
import com.rallemex.as.internal.compiler.ast.InvokeExpression;
import com.rallemex.as.internal.compiler.ast.ObjectInitializer;
import com.rallemex.as.internal.compiler.ast.Parameter;
import com.rallemex.as.internal.compiler.ast.ReturnStatement;
import com.rallemex.as.internal.compiler.ast.ThisReference;
import com.rallemex.as.internal.compiler.ast.VariableBinding;
import com.rallemex.as.internal.compiler.parser.BufferedScanner;
import com.rallemex.as.internal.compiler.parser.TerminalTokens;
import com.rallemex.js.model.Context;
import com.rallemex.js.model.ICompletionRequestor;
import com.rallemex.js.model.ILexerProvider;
import com.rallemex.js.model.ISlot;
import com.rallemex.js.model.JSDoc;
import com.rallemex.js.model.JSDocImpl;
import com.rallemex.js.model.JSFunction;
import com.rallemex.js.model.JSObject;
import com.rallemex.js.model.ObjectImpl;
import com.rallemex.js.model.Param;
import com.rallemex.js.model.Scope;
import com.rallemex.js.model.ScriptFunction;
import com.rallemex.js.model.Slot;
import com.rallemex.util.Debug;
import com.rallemex.util.IntStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.graphics.Point;

public class CompletionEngine extends Engine {
	/**
	 * Scope used for name lookup and evaluation: the given scope itself when it is also the
	 * this-object, otherwise a Scope layered over both.
	 */
	private JSObject localScope;
	/**
	 * Object that top-level code sees as this; visit returns it when it steps into no function
	 * body.
	 */
	private JSObject thisScope;
	/**
	 * Set by codeComplete once the text before a dot parses as an expression; read through
	 * hasLeftHandSideExpression.
	 */
	private boolean hasLeftHandSide;
	
	private ILexerProvider fProvider;
	/**
	 * Shared by every parse here; its lexer is switched to included scripts, the current file or a
	 * body range before each parse.
	 */
	private ScriptParser parser;
	/**
	 * Portable form of the provider's path, or null when the provider has none; passed to the
	 * evaluator as the source location.
	 */
	private String location;
	private Context context;
	
	private ExpressionEvaluator evaluator;
	public CompletionEngine(ILexerProvider provider) {
		// Uses the provider's editing global as the scope and lets the next constructor ask the
		// provider for the matching this-object.
		this(provider, provider.getGlobalForEdit());
	}
	
	public CompletionEngine(ILexerProvider provider, JSObject scope) {
		this(provider, scope, provider.getThisScope(scope));
	}
	
	public CompletionEngine(ILexerProvider provider, JSObject scope, JSObject thisScope) {
		fProvider = provider;
		IPath p = provider.getPath();
		location = p == null ? null : p.toPortableString();
		context = provider.getContext();
		this.thisScope = thisScope;
		// When both are the same object no Scope is layered, so lookups go straight to it.
		if(thisScope == scope) {
			localScope = scope;
		}else {
			localScope = new Scope(scope, thisScope);
		}
		parser = new ScriptParser();		
		evaluator = context.createExpressionEvaluator();	
	}
	public boolean hasLeftHandSideExpression() {
		return hasLeftHandSide;
	}
	/**
	 * The inherited lexer and the parser must read the same scanner, because token indices found
	 * by one are parsed by the other.
	 */
	public void setLexer(BufferedScanner scanner) {
		super.setLexer(scanner);
		parser.setLexer(scanner);
	}
	/**
	 * Turns the caret into an optional prefix and a scope, then lets that scope report its members
	 * to the requestor; nothing is reported when the context is not initialized or no scope is
	 * found. Example: with tokens foo . ba and ba taken as the prefix, the token before ba is the
	 * dot, the walk back finds foo as holder, and the members of foo's value are completed with
	 * prefix ba.
	 */
	public void codeComplete(ICompletionRequestor requestor, int pos) {
		if(!context.isInitialized())return;
		char[] prefix = null;
		boolean newExpression = false;
		JSObject scope = localScope;
		lexer.prepare();
		// From here on pos is relative to the scanner's source, like token starts and ends.
		pos = pos - lexer.getSourceOffset();
		if(lexer.getSize() > 0) {
			int index = lexer.getTokenIndex(pos);
			if(index >= 0) {
				// Caret right after a name-like token, with getTokenEnd treated as inclusive: that
				// token becomes the prefix and index moves onto it.
				if(index > 0 && isPrefix(lexer.getToken(index - 1)) && lexer.getTokenEnd(index - 1) + 1 == pos) {
					prefix = lexer.getTokenSource(--index);
				}else if(index < lexer.getSize()){
					int t = lexer.getTokenStart(index);
					// Caret inside a token: a prefix-type token gives the text before the caret,
					// e.g. caret after do in document gives prefix do; inside any other token
					// index becomes -1 and completion is refused.
					if(pos > t) {
						if(isPrefix(lexer.getToken(index))) {
							prefix = new char[pos - t];
							System.arraycopy(lexer.source, t, prefix, 0, prefix.length);
						}else {
							index = -1;
						}
					}
				}else if(index != lexer.getSize() || lexer.getToken(index - 1) != TerminalTokens.TokenNameDOT){
					// A caret past the last token, unless that token is TokenNameDOT, falls back to scanning
					// the whole file with the local scope.
					index = Integer.MIN_VALUE;
				}
			}
			// index now points at the word being completed, and the token before it chooses
			// between member completion and scope completion.
			if(index > 0) {
				// token index the scope is resolved from; -1 means no completion
				int start = index;
				Expression holder = null;
				int token = lexer.getToken(--index);
				// With TokenNameDOT before the caret, the expression in front of it is parsed as the
				// holder, and completion lists the members of its value.
				if(TerminalTokens.TokenNameDOT == token) {
					start = -1;
					if(index > 0) {
						start = getCompletionStart(lexer, 0, index);
					}
					// A start equal to index means no expression lies before the TokenNameDOT.
					if(start != -1 && start != index) {
						token = lexer.getToken(start);
						synchronized (lexer) {
							if(TerminalTokens.TokenNameLBRACE == token) {
								holder = parser.parseObjectInitializer(start, index);
							}else {
								lexer.setRange(start, index);
								holder = parser.parseExpression();
							}
						}
						if(holder == null) {
							start = -1;
						}else {
							hasLeftHandSide = true;
							requestor.setOffset(lexer.getTokenStart(index));
						}
					}
				}else if(TerminalTokens.TokenNameNumberLiteral == token){
					start = -1;
				}
				if(start == -1) {
					scope = null;
				}else {
					try {
						// visit rebuilds the model up to the caret and returns the this-object of
						// the innermost enclosing function; a caret on a parameter name throws
						// PositionException and cancels completion.
						scope = visit(pos, start);
					}catch (PositionException e) {
						scope = null;
						Debug.debug("Over parameter");
					}
					// A parsed holder is evaluated against that this-object to get the object
					// whose members are listed; without a holder the local scope is completed and
					// visit only serves to fill it.
					if(holder != null) {
						if(scope != null) {
							scope = evaluator.eval(location, holder, lexer, localScope, scope);
						}
					}else {
						scope = localScope;
					}
					// Looks at the token before the start, so new Fo or new a.B marks the
					// completion as a constructor call.
					if(start > 0) {
						token = lexer.getToken(start - 1);
					}
					newExpression = TerminalTokens.TokenNamenew == token;
				}
			}else if(index == 0) {
				visit(pos, 0);
			}else if(index == Integer.MIN_VALUE) {
				visit(pos, lexer.getSize());
			}else {
				scope = null;
			}
		}else {
			visit(pos, 0);
		}
		if(scope != null) {
			requestor.setPrefix(prefix);
			requestor.setNewExpression(newExpression);
			scope.codeComplete(requestor);
		}
	}
	/**
	 * Finds the call whose argument list holds the caret, or null when the context is not
	 * initialized, there are no tokens or no identifier comes before the opener. Example: in
	 * foo(a, b(c), the walk back meets ) and then ( from b, stops at the ( after foo, and returns
	 * x at foo and y at that parenthesis.
	 */
	public Point getInvocationOffset(int pos) {
		if(!context.isInitialized())return null;
		lexer.prepare();
		if(lexer.getSize() > 0) {
			pos = pos - lexer.getSourceOffset();
			int index = lexer.getTokenIndex(pos);
			int sp = 1;
			// Walks back counting TokenNameRPAREN against TokenNameLPAREN and stops at the first
			// TokenNameLPAREN that is not matched; sp starts at 1 for that opener.
			while(index > 0) {
				int token = lexer.getToken(--index);
				if(TerminalTokens.TokenNameRPAREN == token) {
					sp++;
				}else if(TerminalTokens.TokenNameLPAREN == token) {
					sp--;
					if(0 == sp)break;
				}
			}
			// Only a TokenNameIdentifier right before that opener gives a result: x is its start, y is the
			// opener start, both in document offsets.
			if(index > 0 && lexer.getToken(--index) == TerminalTokens.TokenNameIdentifier) {
				Point point = new Point(0, 0);
				point.x = lexer.getTokenStart(index) + lexer.getSourceOffset();
				point.y = lexer.getTokenStart(index + 1) + lexer.getSourceOffset();
				return point;
			}
		}
		return null;
	}
	/**
	 * Finds documentation for the name under the caret. The caret must lie within a token, end
	 * inclusive, and an index past the end falls back to the last token. The expression ending at
	 * that token is parsed, and its last name is looked up.
	 */
	public DocInfo select(int pos) {
		if(!context.isInitialized())return null;
		lexer.prepare();
		pos = pos - lexer.getSourceOffset();
		if(lexer.getSize() > 0) {
			int index = lexer.getTokenIndex(pos);
			if(index >= 0) {
				if(index == lexer.getSize())--index;
				if(pos < lexer.getTokenStart(index))return null;
				if(pos > lexer.getTokenEnd(index))return null;
				Expression holder = getLHSExpression(lexer, index);
				if(holder != null) {
					JSObject value = null;
					try {
						// Visiting gives the this-object of the innermost enclosing function; a
						// caret on a parameter comes back as PositionException and is answered
						// from the parameter's doc.
						value = visit(pos, index);
					}catch (PositionException e) {
						return makeSlot(e);
					}
					if(value != null) {
						// For a member access the left side is evaluated and the right name is
						// looked up on its value, e.g. caret on length in list.length asks list's
						// value for a slot named length.
						if(holder instanceof BinaryExpression) {
							BinaryExpression expr = (BinaryExpression)holder;
							Expression right = expr.right;
							value = evaluator.eval(location, expr.left, lexer, localScope, value);
							if(value instanceof JSObject) {
								JSObject object = value;
								if(right instanceof IdentifierReference) {
									String name = new String(((IdentifierReference)right).token);
									ISlot slot = object.getSlot(name);
									if(slot != null) {
										return new DocInfo(object, name, slot);
									}
								}
							}
						}else if(holder instanceof IdentifierReference) {
							String name = new String(((IdentifierReference)holder).token);
							ISlot slot = localScope.getSlot(name);
							if(slot == null) {
								if(value != localScope && value != null) {
									slot = value.getSlot(name);
								}
							}
							if(slot != null) {
								return new DocInfo(value, name, slot);
							}
						}
					}
				}
			}
		}
		return null;
	}
	/**
	 * Turns a parameter hit into DocInfo. e.index picks the parameter, and e.offset, when
	 * positive, is where the doc comment is read; otherwise only an inline type comment at the
	 * parameter is used. A null node, raised for a caret on an object-literal field name, gives
	 * null.
	 */
	protected DocInfo makeSlot(PositionException e) {
		if(e.node == null)return null;
		int parameterIndex = e.index;
		int tag = e.offset;
		String name = null;
		String[] type = null;
		String comment = null;
		Parameter param = ScriptFunction.getParameters(e.node)[parameterIndex];
		// With a doc comment, a ScriptFunction built over the node supplies that parameter's name,
		// types and comment.
		if(tag > 0) {
			ScriptFunction function = new ScriptFunction(location, e.node, lexer);
			function.setDocument(new JSDocImpl(tag, lexer));
			Param info = function.getParameters()[parameterIndex];
			type = info.getTypes();
			name = info.getName();
			comment = info.getComment();
		}else {
			// Here a name is kept only when an inline type is found, so the inherited lookup below
			// is reached only after a doc comment was read.
			List<String> list = new ArrayList<String>(4);
			JSDocImpl.getInlineType(lexer, param.sourceStart, list);
			if(list.size() > 0) {
				type = new String[list.size()];
				list.toArray(type);
				name = new String(param.name);
			}
		}
		if(name != null) {
			// A new Slot carries the type and comment found; with neither, an inherited function
			// may still find the parameter as a slot of the scope carried by the exception.
			if(type != null && type.length > 0 || comment != null) {
				ISlot slot = new Slot();
				slot.setData(ISlot.P_TYPE, type);
				slot.setData(ISlot.P_COMMENT, comment);
				return new DocInfo(null, name, slot);
			}else if(e.inherited && e.scope != null) {
				ISlot slot = e.scope.getSlot(name);
				if(slot != null) {
					return new DocInfo(e.scope, name, slot);
				}
			}
		}
		return null;
	}
	
	/**
	 * Parses the expression that ends with the token at end; end is bumped first so the range
	 * includes that token. Returns null when no start is found.
	 */
	protected Expression getLHSExpression(BufferedScanner lexer, int end) {
		Expression ret = null;
		end++;
		int start = getCompletionStart(lexer, 0, end);
		if(start != -1 && start < end) {
			// setRange changes shared scanner state, so setting it and parsing happen under the
			// scanner's lock, as at the other parse sites.
			synchronized (lexer) {
				lexer.setRange(start, end);
				ret = parser.parseExpression();
			}
		}
		return ret;
	}
	
	/**
	 * Returns the index of the first token of the access chain ending just before end, or -1 if
	 * there is none or the brackets do not match. Example: for a . b ( x ) . with end at the last
	 * dot (6), the walk pushes for ), skips x, pops at (, accepts b, the dot and a, and returns 0.
	 */
	protected int getCompletionStart(BufferedScanner lexer, int min, int end) {
		int index = end;
		if(index > min) {
			// walks backwards from end over the expression, balancing brackets
			int lastToken = -1;
			boolean mismatch = false;
			IntStack stack = new IntStack();
			search:
			do{
				--index;
				int token = lexer.getToken(index);
				switch (token) {
					case TerminalTokens.TokenNameLPAREN:
					case TerminalTokens.TokenNameLBRACKET:
					case TerminalTokens.TokenNameLBRACE:
						// An unmatched opener means the caret sits inside it, so the expression
						// starts after it.
						if(stack.isEmpty()) {
							index++;
							break search;
						}
						// A closer of the wrong kind, e.g. ( closed by ], stops the loop and makes
						// the method return -1.
						mismatch = stack.pop() != token;
						break;
					case TerminalTokens.TokenNameRBRACE:
					case TerminalTokens.TokenNameRPAREN:
					case TerminalTokens.TokenNameRBRACKET:
						// A bracketed group may only start the walk or follow TokenNameDOT.
						if(lastToken != -1 && lastToken != TerminalTokens.TokenNameDOT) {
							index++;
							break search;
						}
						switch (token) {
							case TerminalTokens.TokenNameRBRACE:
								stack.push(TerminalTokens.TokenNameLBRACE);
								break;
							case TerminalTokens.TokenNameRPAREN:
								stack.push(TerminalTokens.TokenNameLPAREN);
								break;	
							case TerminalTokens.TokenNameRBRACKET:
								stack.push(TerminalTokens.TokenNameLBRACKET);
								break;	
							default:
								break;
						}
						// lastToken is left unchanged here, so a name just before the group, as in
						// b(x), is still accepted.
						continue;
					default:
						// Tokens inside brackets are skipped; outside them, TokenNameDOT and
						// TokenNameIdentifier must alternate.
						if(!stack.isEmpty())break;
						switch (token) {
							case TerminalTokens.TokenNameDOT:
								if(lastToken == -1 || lastToken == TerminalTokens.TokenNameIdentifier) {
									lastToken = token;
									continue;
								}
								break;
							case TerminalTokens.TokenNameIdentifier:
								if(lastToken == -1 || lastToken == TerminalTokens.TokenNameDOT) {
									lastToken = token;
									continue;
								}
								break;
							case TerminalTokens.TokenNamesuper:
							case TerminalTokens.TokenNamethis:
							case TerminalTokens.TokenNameRegExpLiteral:
								// TokenNamesuper, TokenNamethis and TokenNameRegExpLiteral end the walk
								// but stay inside the expression; any other token ends it and is left out.
								break;
							default:
								index++;
								break;
						}
						break search;
				}
			}while(!mismatch && index > min);
			// index equal to end means no token was accepted.
			if(!mismatch && index < end)return index;
		}
		return -1;
	}
	
	/**
	 * Builds the model before a lookup: includes, then each extra script from the provider, are
	 * evaluated into localScope and thisScope. Only for a positive token index is the current file
	 * parsed and searched toward pos. Returns the this-object for that point, or thisScope when no
	 * body is entered.
	 */
	protected JSObject visit(int pos, int index) {
		List<String> includes = null;
		// Includes from the provider win; when it gives null, the manager is asked for those named
		// in the current source; an empty array means no includes.
		String[] inc = fProvider.getIncludes();
		ScriptManager manager = fProvider.getManager();
		if(inc == null) {
			if(includes == null || includes.size() == 0) {
				includes = manager.getIncludes(lexer);
			}else {
				List<String> more = manager.getIncludes(lexer);
				if(more != null && more.size() > 0) {
					includes = new ArrayList<String>(includes);
					includes.addAll(more);
				}
			}
		}else if(inc.length > 0){
			includes = Arrays.asList(inc);
		}
		if(includes != null && includes.size() > 0) {
			Collection<String> all = manager.expandIncludes(includes, location);
			if(all != null && all.size() > 0) {
				// Inside this loop location is the include's path, not the field, and each include
				// is evaluated with the manager's scanner for it.
				for(String location : all) {
					Path path = new Path(location);
					ASTNode[] units = manager.getStatements(path);
					if(units != null && units.length > 0) {
						evaluator.visit(location, units, manager.getLexer(path), localScope, thisScope);
					}
				}
			}
		}
		BufferedScanner[] scanners = fProvider.getScripts();
		if(scanners != null) {
			for(int k = 0; k < scanners.length; k++) {
				// This local lexer hides the field, so each script is parsed over its own full
				// range while the evaluator still gets the field location.
				BufferedScanner lexer = scanners[k];
				lexer.setRange(0, lexer.getSize());
				parser.setLexer(lexer);
				ASTNode[] nodes = parser.parse(4);
				evaluator.visit(location, nodes, lexer, localScope, thisScope);
			}
		}
		// Zero skips the current file, so callers passing 0 get thisScope with only included
		// definitions.
		if(index > 0) {
			parser.setLexer(lexer);
			ASTNode[] nodes = null;
			synchronized (lexer) {
				lexer.setRange(0, lexer.getSize());
				nodes = parser.parse(4);
			}
			if(nodes != null && nodes.length > 0)return visit(location, nodes, lexer, thisScope, pos, index, false);
		}
		return thisScope;
	}
	
	/**
	 * Evaluates nodes into scope, then finds the first node with a function body holding pos and
	 * recurses into that body, with its this-object as scope and inherited set. At most one node
	 * is entered per level. Example: for Foo.prototype.bar = function(x){ this. } the owner is an
	 * instance built from Foo, so this inside the body resolves to it.
	 */
	protected JSObject visit(String location, ASTNode[] nodes, BufferedScanner lexer, JSObject scope, int pos, int index, boolean inherited) {
		if(nodes == null || nodes.length == 0)return scope;
		evaluator.visit(location, nodes, lexer, localScope, scope);
		search:
			for(int k = 0; k < nodes.length; k++) {
				ASTNode node  = nodes[k];
				// Nodes are in source order, so one starting after pos ends the search.
				if(node.sourceStart > pos)break search;
				int start = -1;
				Expression expr = null;
				try {
					expr = find(node, pos, inherited);
				}catch (PositionException e) {
					//in order to document which it is over. 
					if(e.offset == 0) {
						if(node instanceof VariableBinding || node instanceof FunctionExpression) {
							e.offset = node.sourceStart;
						}else if(node instanceof Assignment) {
							Expression holder = ((Assignment)node).lhs;
							while(holder instanceof BinaryExpression) {
								holder = ((BinaryExpression)holder).left;
							}
							if(holder != null)e.offset = holder.sourceStart;
						}
					}
					throw e;
				}
				if(expr == null)continue;
				JSObject parent = scope;
				FunctionExpression func = null;
				if(expr instanceof FunctionExpression) {
					func = (FunctionExpression)expr;
					// For an assigned function the owner of the target becomes this, and start
					// records where the target begins so its doc comment is read there.
					if(node instanceof Assignment) {
						int[] tag = {-1};
						parent = eval(((Assignment)node).lhs, scope, tag);
						start = tag[0];
					}else if(func.name != null){
						ISlot slot = localScope.getSlot(new String(func.name));
						if(slot != null) {
							Object data = slot.getData(ISlot.P_COMMENT);
							if((data instanceof JSDoc) && ((JSDoc)data).hasClassTag()) {
								JSObject old = slot.getObject();
								if(old != null) {
									JSObject object = new ObjectImpl(old.getClassName());
									object.setParentScope(old.getParentScope());
									object.setPrototype(old.getProperty("prototype"));
									parent = object;
								}
							}
						}
					}
				}else if(expr instanceof Assignment) {
					Assignment assign = (Assignment)expr;
					start = assign.sourceStart;
					func = (FunctionExpression)assign.expression;
					parent = evaluator.eval(location, assign.lhs, lexer, localScope, scope);
				}
				// No owner, no function or no body stops stepping in, leaving the current scope as
				// the result.
				if(parent == null || func == null || func.body == null)break search;
				Block block = func.body;
				// r is used as a token index: the body's opening brace. Stepping in continues only
				// if index lies after it and the body extends past it.
				int r = block.declarationSourceStart;
				if(!(index > r && block.declarationSourceEnd > r))break search;
				r++;//skip LBRACE
				// Parameters are visited into the local scope before the body, so names in the
				// body can resolve to them.
				visitParameter(location, func, start, inherited);
				if(index > r) {
					// Only the body's tokens are parsed; the nested call repeats the search inside
					// them with parent as scope.
					parser.setLexer(lexer);
					nodes = null;
					synchronized (lexer) {
						lexer.setRange(r, block.declarationSourceEnd);
						nodes = parser.parse(0, index);
					}
					scope = visit(location, nodes, lexer, parent, pos, index, true);
				}else {
					scope = parent;
				}
				break search;
			}
		return scope;
	}
	
	/**
	 * Constructs a new instance from the named property when it is a function; otherwise logs a
	 * warning and returns null.
	 */
	protected JSObject create(JSObject scope, String name) {
		JSObject value = scope.getProperty(name);
		if(value instanceof JSFunction) {
			return ((JSFunction)value).construct(context, scope, null);
		}else {
			Debug.warn("The property {" + name + "} of {" + scope.getClassName() + "} is not function");
		}
		return null;
	}
	
	/**
	 * Returns the object in the named slot, creating it through createProperty when the slot has
	 * none; a missing slot gives null.
	 */
	protected JSObject get(JSObject top, JSObject scope, String name) {
		ISlot slot = scope.getSlot(name);
		if(slot != null) {
			JSObject value = slot.getObject();
			if(value == null) {
				value = scope.createProperty(top, name);
			}
			return value;
		}
		return null;
	}
	/**
	 * Resolves the owner of an assignment target, everything but the last name, and writes the
	 * source start of the first name to start[0]. For a.b.c, a and then b are looked up from the
	 * local scope and a.b is returned; a leading this starts from scope instead. A plain name or a
	 * step that is not a name gives null, which stops visit.
	 */
	protected JSObject eval(Expression expr, JSObject scope, int[] start) {
		JSObject ret = null;
		JSObject topScope = Context.getTopLevelScope(localScope);
		if(!(expr instanceof IdentifierReference)) {
			if(expr instanceof BinaryExpression) {
				List<Expression> items = new ArrayList<Expression>();
				// the outermost member name is left out, so the owner object is resolved
				BinaryExpression e = (BinaryExpression)expr;
				while(e.left instanceof BinaryExpression) {
					e = (BinaryExpression)e.left;
					items.add(e.right);
				}
				items.add(e.left);
				int i = items.size() - 1;
				Expression ex = items.get(i);
				start[0] = ex.sourceStart;
				JSObject obj = localScope;
				if(ex instanceof ThisReference) {
					i--;
					obj = scope;
				}
				while(i >= 0 && obj != null) {
					Expression name = items.get(i--);
					JSObject parent = null;
					if(name instanceof IdentifierReference) {
						String s = new String(((IdentifierReference)name).token);
						// A prototype step yields an instance: constructed from a function owner,
						// otherwise a new Object whose prototype is the owner's prototype
						// property.
						if("prototype".equals(s)) {
							if(obj instanceof JSFunction) {
								parent = ((JSFunction)obj).construct(context, topScope, null);
							}
							if(parent == null) {
								parent = create(topScope, "Object");
								parent.setPrototype(obj.getProperty("prototype"));
							}
						}else {
							parent = get(topScope, obj, s);
						}
						obj = parent;
					}else {
						obj = null;
					}
				}
				ret = obj;
			}else {
				Debug.debug("Should not happend!");
			}
		}
		return ret;
	}
	/**
	 * Makes the function's parameters known in the local scope. A tag of -1 means the doc comment
	 * is read at the function itself, and a tag that is not positive means no doc. The evaluator
	 * is tried first, and the ScriptFunction path runs only when it returns false.
	 */
	protected void visitParameter(String location, FunctionExpression func, int tag, boolean inherited) {
		if(func.parameters == null || func.parameters.length == 0)return;
		JSDocImpl doc = null;
		if(tag == -1)tag = func.sourceStart;
		if(tag > 0) {
			doc = new JSDocImpl(tag, lexer);
		}
		if(evaluator.resolveParameters(lexer, localScope, location, func, doc, inherited))return;
		ScriptFunction function = new ScriptFunction(location, func, lexer);
		function.setDocument(doc);
		function.visitParameter(context, localScope, localScope, inherited);
	}
	/**
	 * Searches node for a function whose body holds pos (start < pos <= end), through assignment
	 * values, variable initializers, return values, call receivers and object literal values. A
	 * caret on a parameter, from its start to one past its end, throws PositionException with the
	 * function and parameter index instead.
	 */
	protected Expression find(ASTNode node, int pos, boolean inherited) {
		Expression expr = null;
		if(node instanceof FunctionExpression) {
			FunctionExpression func = (FunctionExpression)node;
			if(func.body != null && func.body.sourceStart < pos && func.body.sourceEnd >= pos) {
				expr = func;
			}else if(func.parameters != null){
				Parameter[] params = func.parameters;
				for(int i = 0; i < params.length; i++) {
					Parameter param = params[i];
					if(param.sourceStart > pos || param.sourceEnd + 1 < pos)continue;
					throw new PositionException(func, i, localScope, inherited);
				}
			}
		}
		if(expr == null) {
			if(node instanceof Assignment) {
				Assignment assign = (Assignment)node;
				expr = find(assign.expression, pos, inherited);
			}else if(node instanceof VariableBinding) {
				VariableBinding binding = (VariableBinding)node;
				expr = find(binding.initializer, pos, inherited);
			}else if(node instanceof ReturnStatement) {
				expr = find(((ReturnStatement)node).expression, pos, inherited);
			}else if(node instanceof InvokeExpression) {
				expr = find(((InvokeExpression)node).receiver, pos, inherited);
			}else if(node instanceof ObjectInitializer) {
				Expression[] expressions = ((ObjectInitializer)node).expressions;
				if(expressions != null)
					for(int i = 0; i < expressions.length; i++) {
						FieldLiteral literal = (FieldLiteral)(Object)expressions[i];
						Expression field = literal.field;
						if(field.sourceStart <= pos && field.sourceEnd >= pos) {
							throw new PositionException(null, 0, localScope, false);//search context;
						}
						try {
							expr = find(literal.value, pos, inherited);
						}catch (PositionException e) {
							e.offset = field.sourceStart;//document the field. 
							throw e;
						}
						if(expr != null) {
							if(expr instanceof FunctionExpression) {
								// A function found as a field value is wrapped in an Assignment
								// from the literal to the function, starting at the field name, so
								// visit takes the literal as owner and reads the field's doc
								// comment.
								Assignment assign = new Assignment((Expression)node, expr, 0);
								assign.sourceStart = field.sourceStart;
								return assign;
							}
							break;
						}
					}
			}
		}
		return expr;
	}
}
