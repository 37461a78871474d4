/*
 * Walks parsed JavaScript and binds what it defines into the scopes it is given. visit and eval
 * store the local and this scopes and reset per-run state; statement() descends into blocks,
 * branches, loops and try parts, collects the values of return statements and resets the inherited
 * value stack after each statement. Calls matched as Ext, jQuery or YUI class idioms copy
 * object-literal members onto classes, prototypes or targets, and Ext names and aliases stay in
 * maps across runs. After setOffset, the scope, this object and class around that offset are
 * recorded for the getters.
 */
package com.rallemex.js.parser;

import com.rallemex.as.core.compiler.CharOperation;
import com.rallemex.as.internal.compiler.ast.ASTNode;
import com.rallemex.as.internal.compiler.ast.Assignment;
import com.rallemex.as.internal.compiler.ast.BinaryExpression;
import com.rallemex.as.internal.compiler.ast.Block;
import com.rallemex.as.internal.compiler.ast.CompilationUnitDeclaration;
import com.rallemex.as.internal.compiler.ast.DoStatement;
import com.rallemex.as.internal.compiler.ast.Expression;
import com.rallemex.as.internal.compiler.ast.ExpressionStatement;
import com.rallemex.as.internal.compiler.ast.ForStatement;
import com.rallemex.as.internal.compiler.ast.FunctionDeclaration;
import com.rallemex.as.internal.compiler.ast.FunctionExpression;
import com.rallemex.as.internal.compiler.ast.IdentifierReference;
import com.rallemex.as.internal.compiler.ast.IfStatement;
import com.rallemex.as.internal.compiler.ast.InvokeExpression;
import com.rallemex.as.internal.compiler.ast.ObjectInitializer;
import com.rallemex.as.internal.compiler.ast.ReturnStatement;
import com.rallemex.as.internal.compiler.ast.Statement;
import com.rallemex.as.internal.compiler.ast.SuperReference;
import com.rallemex.as.internal.compiler.ast.ThisReference;
import com.rallemex.as.internal.compiler.ast.TryStatement;
import com.rallemex.as.internal.compiler.ast.VariableBinding;
import com.rallemex.as.internal.compiler.ast.WhileStatement;
import com.rallemex.as.internal.compiler.ast.WithStatement;
import com.rallemex.as.internal.compiler.lookup.Frame;
import com.rallemex.as.internal.compiler.parser.BufferedScanner;
import com.rallemex.js.model.Context;
import com.rallemex.js.model.FunctionImpl;
import com.rallemex.js.model.ISlot;
import com.rallemex.js.model.JSDoc;
import com.rallemex.js.model.JSDocImpl;
import com.rallemex.js.model.JSFunction;
import com.rallemex.js.model.JSFunctionExt;
import com.rallemex.js.model.JSObject;
import com.rallemex.js.model.JSObjectExt;
import com.rallemex.js.model.ObjectImpl;
import com.rallemex.js.model.ObjectWrapper;
import com.rallemex.js.model.ScriptFunction;
import com.rallemex.js.profile.ExtVisitor;
import com.rallemex.js.profile.JSVisitor;
import com.rallemex.js.profile.ProfileLoader;
import com.rallemex.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Evaluates whole units and blocks (statements, function declarations, nested blocks) and knows
 * the class idioms of ExtJS, jQuery and YUI. It records the scopes in effect at an offset.
 * Without a Context (profile loading) the scopes given to the constructor are used.
 */
public class ExpressionEvaluator2 extends ExpressionEvaluator {
	/**
	 * Identifier tokens matched against the receivers of jQuery and YUI calls and against the Ext
	 * function names apply, ns and namespace; CharOperation.equals compares them exactly, so case
	 * matters.
	 */
	private static final char[] NS_jQuery = "jQuery".toCharArray(); //$NON-NLS-1$
	private static final char[] NS_$ = "$".toCharArray(); //$NON-NLS-1$
	private static final char[] NS_fn = "fn".toCharArray(); //$NON-NLS-1$
	private static final char[] NS_YAHOO = "YAHOO".toCharArray(); //$NON-NLS-1$
	private static final char[] NS_lang = "lang".toCharArray(); //$NON-NLS-1$
	private static final char[] F_apply = "apply".toCharArray(); //$NON-NLS-1$
	private static final char[] F_ns = "ns".toCharArray(); //$NON-NLS-1$
	private static final char[] F_namespace = "namespace".toCharArray(); //$NON-NLS-1$
	/**
	 * Keys of an Ext.define body that are not members.
	 */
	private static final String[] EXT_KEYS = {"extend", "alias", "xtype", "statics", "config", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		"mixins", "requires", "uses", "singleton", "alternateClassName", "override"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	/**
	 * this of the code being evaluated; ext() may set it to a class function.
	 */
	protected JSObject functionScope;
	/**
	 * Scope that dotted names are resolved from and new objects are created in; set by the scope
	 * constructor, visit and eval, and passed as the scope when an empty slot gets its object
	 * lazily.
	 */
	protected JSObject fLocalScope;
	/**
	 * Slot of the last identifier or member read.
	 */
	protected ISlot lastSlot;

	/**
	 * Frame built by the scope constructor and substituted for a null frame; it stays null after
	 * the Context constructor, so frame(null) then returns null.
	 */
	private ScopeFrame fFrame;
	/**
	 * Cursor offset; -1 means none, and then neither statement() nor encloses() records anything,
	 * and visit does not reset it.
	 */
	private int fOffset = -1;
	/**
	 * Local scope of the first completed statement spanning fOffset; null until found and cleared
	 * at each visit.
	 */
	private JSObject fScope;
	/**
	 * An instance of the class whose Ext.define body spans fOffset, so prototype members are seen
	 * through this; cleared at each visit.
	 */
	private JSObject fThisScope;
	/**
	 * Class function whose define or extend body spans fOffset; visit does not clear it, so it can
	 * carry over from an earlier run.
	 */
	private JSObject fThisClass;
	/**
	 * Ext class names, aliases and xtypes -> class function.
	 */
	private Map aliases = new HashMap();
	/**
	 * Ext class names -> defining slot.
	 */
	private Map classes = new HashMap();

	/**
	 * Evaluator bound to an editor Context; fFrame stays null, so frames come from the caller or
	 * from visit.
	 */
	public ExpressionEvaluator2(Context context) {
		super(context);
	}

	/**
	 * Evaluator without a Context: the given scopes become the fallback frame and the starting
	 * local and this scopes.
	 */
	public ExpressionEvaluator2(String fileName, BufferedScanner lexer, JSObject localScope, JSObject thisScope) {
		super(null);
		fFrame = new ScopeFrame(fileName, lexer, localScope, thisScope);
		fLocalScope = localScope;
		functionScope = thisScope;
	}

	/**
	 * The frame to use: traversals started with a null frame use the constructor's scopes.
	 */
	protected Frame frame(Frame frame) {
		return frame == null ? fFrame : frame;
	}

	public void setOffset(int offset) {
		fOffset = offset;
	}

	public JSObject getScope() {
		// Falls back to the local scope when no statement spanning the offset was seen, e.g. no
		// offset set or an offset past the last statement.
		return fScope == null ? fLocalScope : fScope;
	}

	public JSObject getThisScope() {
		return fThisScope == null ? functionScope : fThisScope;
	}

	public JSObject getThisClass() {
		return fThisClass;
	}

	/**
	 * Keys are full Ext.define names, each alias, each alias with its "widget." prefix removed,
	 * and each xtype; the value is the class function even for a singleton.
	 */
	public JSObject getAlias(String name) {
		return (JSObject) aliases.get(name);
	}

	/**
	 * The slot defining an Ext class name, or the slot the dotted name leads to.
	 */
	public ISlot getSlot(String name) {
		// Names recorded by define win; otherwise, for "a.b.c", the slot of a is read from the
		// local scope, its object is produced (lazily if empty), b is read on it, and so on. A
		// missing slot ends the walk with null; a slot for which no object can be had ends it with
		// that slot.
		ISlot slot = (ISlot) classes.get(name);
		if (slot == null && fLocalScope != null && name.length() > 0) {
			String[] names = StringUtils.split(name, '.');
			JSObject object = fLocalScope;
			for (int i = 0; object != null && i < names.length; i++) {
				slot = object.getSlot(names[i]);
				object = slot == null ? null : getProperty(object, names[i]);
			}
		}
		return slot;
	}

	/**
	 * Evaluates the statements of a unit or block and returns the values of its return
	 * statements.
	 */
	public List visit(String url, ASTNode node, BufferedScanner lexer, JSObject localScope, JSObject thisScope) {
		// Only a unit or a block has statements; any other node yields an empty list.
		Statement[] statements = null;
		if (node instanceof CompilationUnitDeclaration) {
			statements = ((CompilationUnitDeclaration) node).statements;
		} else if (node instanceof Block) {
			statements = ((Block) node).statements;
		}
		// Per-run state is reset here, while the offset, the this-class and the alias and class
		// maps are kept.
		fLocalScope = localScope;
		functionScope = thisScope;
		fScope = null;
		fThisScope = null;
		List result = new ArrayList(4);
		if (statements != null) {
			// One frame is shared by every statement of this run.
			ScopeFrame frame = new ScopeFrame(url, lexer, localScope, thisScope);
			statements(statements, frame, result);
		}
		return result;
	}

	/**
	 * The scopes are stored first so lazy property creation, resolve and create inside the
	 * evaluation use them.
	 */
	public JSObject eval(String url, Expression expression, BufferedScanner lexer, JSObject localScope, JSObject thisScope) {
		fLocalScope = localScope;
		functionScope = thisScope;
		return super.eval(url, expression, lexer, localScope, thisScope);
	}

	/**
	 * Evaluates at a cursor offset, for a caller that has no url at hand.
	 */
	public JSObject eval(int offset, Expression expression, BufferedScanner lexer, JSObject localScope, JSObject thisScope) {
		// The offset stays set after the call and affects later runs.
		setOffset(offset);
		return eval((String) null, expression, lexer, localScope, thisScope);
	}

	private void statements(Statement[] statements, ScopeFrame frame, List result) {
		for (int i = 0; i < statements.length; i++) {
			statement(statements[i], frame, result);
		}
	}

	private void statement(Statement statement, ScopeFrame frame, List result) {
		// Null parts such as a missing else, catch or finally are skipped here.
		if (statement == null) {
			return;
		}
		// Stack height before the statement; reset(top) below drops everything pushed above it, so
		// values of expression statements don't pile up.
		int top = size();
		if (statement instanceof ReturnStatement) {
			Expression expression = ((ReturnStatement) statement).expression;
			if (expression != null) {
				// The return value is taken off the stack; a return without an expression, or one
				// that evaluates to nothing, adds nothing.
				expression.traverse(this, frame);
				JSObject value = pop(top);
				if (value != null) {
					result.add(value);
				}
			}
		} else if (statement instanceof Block) {
			Statement[] statements = ((Block) statement).statements;
			if (statements != null) {
				statements(statements, frame, result);
			}
		} else if (statement instanceof IfStatement) {
			// Both branches are walked and the condition is not evaluated; loops likewise walk
			// only their action.
			statement(((IfStatement) statement).thenStatement, frame, result);
			statement(((IfStatement) statement).elseStatement, frame, result);
		} else if (statement instanceof ForStatement) {
			statement(((ForStatement) statement).action, frame, result);
		} else if (statement instanceof WhileStatement) {
			statement(((WhileStatement) statement).action, frame, result);
		} else if (statement instanceof DoStatement) {
			statement(((DoStatement) statement).action, frame, result);
		} else if (statement instanceof WithStatement) {
			statement(((WithStatement) statement).action, frame, result);
		} else if (statement instanceof TryStatement) {
			// A try walks its try block, each catch block and the finally block in source order.
			TryStatement t = (TryStatement) statement;
			statement(t.tryBlock, frame, result);
			if (t.catchBlocks != null) {
				for (int i = 0; i < t.catchBlocks.length; i++) {
					statement(t.catchBlocks[i], frame, result);
				}
			}
			statement(t.finallyBlock, frame, result);
		} else {
			// Any other statement goes through the visitor, which dispatches to the visit methods
			// below.
			statement.traverse(this, frame);
		}
		reset(top);
		// Checked after the statement's own parts, so in nested blocks the innermost statement
		// spanning the offset sets fScope first; bounds are inclusive, so an offset equal to
		// sourceEnd counts.
		if (fOffset >= 0 && fScope == null && statement.sourceStart <= fOffset && fOffset <= statement.sourceEnd) {
			// the scopes in effect at the offset
			fScope = frame.localScope;
		}
	}

	// Frame-tolerant overrides

	protected JSObject getProperty(Frame frame, JSObject scope, String key) {
		// lastSlot is read before delegating, so scope must not be null.
		lastSlot = scope.getSlot(key);
		return super.getProperty(frame(frame), scope, key);
	}

	protected JSObject create(Frame frame, String key, Object value) {
		return super.create(frame(frame), key, value);
	}

	/**
	 * Reads a property, filling an empty slot lazily.
	 */
	protected JSObject getProperty(JSObject scope, String key) {
		// An empty slot gets its object from scope.createProperty with the local scope, and the
		// result is stored so later reads see the same object; no slot or a failed creation gives
		// null. lastSlot is set in every case, to null for a missing key.
		ISlot slot = scope.getSlot(key);
		lastSlot = slot;
		if (slot != null) {
			JSObject object = slot.getObject();
			if (object == null) {
				object = scope.createProperty(fLocalScope, key);
				if (object != null) {
					slot.setObject(object);
				}
			}
			return object;
		}
		return null;
	}

	/**
	 * An instance of the named constructor in the local scope, holding value.
	 */
	protected JSObject create(String className, Object value) {
		// Without a local scope nothing can be looked up, so null; otherwise a frame with no url
		// or lexer is built over the local and this scopes.
		if (fLocalScope == null) {
			return null;
		}
		return super.create(new ScopeFrame(null, null, fLocalScope, functionScope), className, value);
	}

	/**
	 * Returning false keeps the visitor from walking the expressions a second time.
	 */
	public boolean visit(ExpressionStatement statement, Frame frame) {
		Expression[] expressions = statement.expressions;
		if (expressions != null) {
			frame = frame(frame);
			int top = size();
			for (int i = 0; i < expressions.length; i++) {
				// A named function expression standing as a statement is bound under its name
				// instead of being evaluated for a value.
				if (expressions[i] instanceof FunctionExpression && ((FunctionExpression) expressions[i]).name != null) {
					bind((ScopeFrame) frame, expressions[i]);
				} else {
					expressions[i].traverse(this, frame);
				}
			}
			reset(top);
		}
		return false;
	}

	/**
	 * Binds the function under its name, with its doc, as the unit visit of ExpressionEvaluator
	 * does for named function expressions.
	 */
	public boolean visit(FunctionDeclaration declaration, Frame frame) {
		// Returning false means the body is not walked, so its returns and inner bindings are not
		// evaluated here.
		bind((ScopeFrame) frame(frame), declaration);
		return false;
	}

	private void bind(ScopeFrame f, ASTNode declaration) {
		// An anonymous declaration has no name and binds nothing. f must not be null, so a call
		// needs a frame or fFrame. The function closes over the local scope, inherits from that
		// scope's Function prototype and gets a JSDocImpl built at its start; the doc goes onto
		// the slot only when the slot has no comment, so an existing one is kept.
		String name = ScriptFunction.getName(declaration);
		if (name != null) {
			ScriptFunction function = new ScriptFunction(f.url, declaration, f.lexer);
			function.setParentScope(f.localScope);
			function.setPrototype(Context.getFunctionPrototype(f.localScope));
			JSDocImpl doc = new JSDocImpl(declaration.sourceStart, f.lexer);
			function.setDocument(doc);
			ISlot slot = setProperty(f, declaration, f.localScope, name, function, true);
			if (slot != null && slot.getData(ISlot.P_COMMENT) == null) {
				slot.setData(ISlot.P_COMMENT, doc);
			}
		}
	}

	/**
	 * This override and the ones after it only swap a null frame for fFrame before delegating.
	 */
	public boolean visit(FunctionExpression expression, Frame frame) {
		return super.visit(expression, frame(frame));
	}

	public boolean visit(VariableBinding binding, Frame frame) {
		return super.visit(binding, frame(frame));
	}

	public boolean visit(Assignment assignment, Frame frame) {
		return super.visit(assignment, frame(frame));
	}

	public boolean visit(IdentifierReference reference, Frame frame) {
		return super.visit(reference, frame(frame));
	}

	public boolean visit(ObjectInitializer initializer, Frame frame) {
		return super.visit(initializer, frame(frame));
	}

	public boolean visit(ThisReference reference, Frame frame) {
		return super.visit(reference, frame(frame));
	}

	public boolean visit(SuperReference reference, Frame frame) {
		return super.visit(reference, frame(frame));
	}

	public boolean visit(InvokeExpression invoke, Frame frame) {
		frame = frame(frame);
		// Ext, jQuery and YUI idioms are tried in that order and the first match ends the visit,
		// skipping the default call evaluation and the walk into the arguments; the jQuery and YUI
		// handlers push no value.
		if (ext(invoke, frame) || jQuery(invoke, frame) || yui(invoke, frame)) {
			return false;
		}
		return super.visit(invoke, frame);
	}

	protected boolean isFunctionExt(JSObject object) {
		// A wrapper is unwrapped so a wrapped extended function still counts.
		if (object instanceof ObjectWrapper) {
			object = ((ObjectWrapper) object).unwrap();
		}
		return object instanceof JSFunctionExt && object instanceof JSFunction;
	}

	protected JSDoc getDocument(JSFunction function) {
		JSObject object = function;
		if (object instanceof ObjectWrapper) {
			object = ((ObjectWrapper) object).unwrap();
		}
		// Only FunctionImpl carries a document; other functions give null.
		if (object instanceof FunctionImpl) {
			return ((FunctionImpl) object).getDocument();
		}
		return null;
	}

	/**
	 * After new F(config): the members of an object literal config go onto the instance.
	 */
	protected void construct(JSFunction function, JSObject instance, Expression[] args) {
		// Only an object-literal first argument counts: for new F({title: 'a'}) the literal is
		// evaluated and its title slot is put onto the instance, which must be a JSObjectExt.
		if (args != null && args.length > 0 && args[0] instanceof ObjectInitializer && instance instanceof JSObjectExt) {
			JSObject config = evaluate(args[0], fFrame == null ? new ScopeFrame(null, null, fLocalScope, functionScope) : fFrame);
			copy(config, (JSObjectExt) instance, null);
		}
	}

	// Library idioms

	private JSObject evaluate(Expression expression, Frame frame) {
		// Returns what the traversal pushed above the current height, removing it from the stack.
		int top = size();
		expression.traverse(this, frame);
		return pop(top);
	}

	private static boolean isMember(Expression receiver, char[] left, char[] right) {
		if (receiver instanceof BinaryExpression) {
			BinaryExpression binary = (BinaryExpression) receiver;
			// Matches exactly ident.ident, e.g. jQuery.fn; a longer chain such as a.jQuery.fn
			// fails because the left side must itself be an identifier.
			return binary.left instanceof IdentifierReference && binary.right instanceof IdentifierReference
				&& CharOperation.equals(left, ((IdentifierReference) binary.left).token)
				&& CharOperation.equals(right, ((IdentifierReference) binary.right).token);
		}
		return false;
	}

	private static boolean isKey(String name, String[] keys) {
		for (int i = 0; i < keys.length; i++) {
			if (keys[i].equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the slots of source onto target, leaving out the given keys.
	 */
	private static void copy(JSObject source, JSObjectExt target, String[] except) {
		// A source that isn't a JSObjectExt copies nothing, and copying an object onto itself is
		// skipped, which also avoids defining into the map being iterated; slot values go to
		// defineProperty under the same keys.
		if (source instanceof JSObjectExt && source != target) {
			Map slots = ((JSObjectExt) source).getSlots();
			for (Iterator it = slots.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				String key = (String) entry.getKey();
				if (except == null || !isKey(key, except)) {
					target.defineProperty(key, entry.getValue());
				}
			}
		}
	}

	/**
	 * Walks a dotted name from the local scope; null if a part is missing.
	 */
	private JSObject resolve(String name) {
		if (name == null || fLocalScope == null) {
			return null;
		}
		// Aliases come first, so a name registered by Ext.define, or an alias such as "mygrid",
		// resolves without a walk; otherwise each part is read with lazy creation and a missing
		// part gives null.
		JSObject object = (JSObject) aliases.get(name);
		if (object == null) {
			String[] names = StringUtils.split(name, '.');
			object = fLocalScope;
			for (int i = 0; object != null && i < names.length; i++) {
				object = getProperty(object, names[i]);
			}
		}
		return object;
	}

	/**
	 * Binds value under a dotted name, creating the objects on the way.
	 */
	private ISlot define(ScopeFrame frame, ASTNode node, String name, JSObject value) {
		// For "App.view.Main": App and view are read from the local scope and, if missing, created
		// as Object instances (or a bare ObjectImpl when none can be made) and bound; then Main is
		// bound to value and its slot recorded under "App.view.Main" in classes.
		String[] names = StringUtils.split(name, '.');
		JSObject scope = frame.localScope;
		for (int i = 0; scope != null && i < names.length - 1; i++) {
			JSObject object = getProperty(scope, names[i]);
			if (object == null) {
				object = create(frame, "Object", null); //$NON-NLS-1$
				if (object == null) {
					object = new ObjectImpl();
				}
				setProperty(frame, node, scope, names[i], object, false);
			}
			scope = object;
		}
		// scope can only be null here when the frame had no local scope.
		if (scope == null || names.length == 0) {
			return null;
		}
		ISlot slot = setProperty(frame, node, scope, names[names.length - 1], value, true);
		if (slot != null) {
			classes.put(name, slot);
		}
		return slot;
	}

	private boolean encloses(ASTNode node) {
		// Bounds are inclusive; false when no offset is set.
		return fOffset >= 0 && node.sourceStart <= fOffset && fOffset <= node.sourceEnd;
	}

	/**
	 * Ext.define, Ext.extend, Ext.apply, Ext.create and Ext.namespace. True when handled; a value
	 * is pushed for define, extend, apply and create.
	 */
	protected boolean ext(InvokeExpression invoke, Frame frame) {
		// Only calls of the form Ext.name(...) with Ext as a plain identifier are considered; a
		// call without arguments or without a frame falls back to normal evaluation.
		if (!(invoke.receiver instanceof BinaryExpression)) {
			return false;
		}
		BinaryExpression receiver = (BinaryExpression) invoke.receiver;
		if (!(receiver.left instanceof IdentifierReference) || !(receiver.right instanceof IdentifierReference)
			|| !CharOperation.equals(ExtVisitor.NS_Ext, ((IdentifierReference) receiver.left).token)) {
			return false;
		}
		char[] function = ((IdentifierReference) receiver.right).token;
		Expression[] args = invoke.arguments;
		ScopeFrame f = (ScopeFrame) frame(frame);
		if (args == null || args.length == 0 || f == null) {
			return false;
		}
		if (CharOperation.equals(ExtVisitor.F_define, function)) {
			// For Ext.define('App.view.Main', {...}) the class function is named by the last part,
			// Main; when the name can't be read as a string the class is still made but not bound.
			String name = ProfileLoader.getString(args[0]);
			ObjectInitializer body = args.length > 1 && args[1] instanceof ObjectInitializer ? (ObjectInitializer) args[1] : null;
			String simple = name;
			if (name != null && name.lastIndexOf('.') != -1) {
				simple = name.substring(name.lastIndexOf('.') + 1);
			}
			FunctionImpl cls = new FunctionImpl(simple);
			cls.setParentScope(f.localScope);
			if (body != null) {
				// The extend item is read as a name and resolved by name or alias; only a function
				// becomes the class's prototype, anything else is ignored.
				JSObject base = resolve(ProfileLoader.getString(ProfileLoader.getItem(body, "extend"))); //$NON-NLS-1$
				if (base instanceof JSFunction) {
					cls.setPrototype(base);
				}
				// The body is evaluated as an object; its members except EXT_KEYS go onto the
				// class prototype, statics onto the class itself, and config members onto the
				// prototype too, each config slot flagged P_CONFIG and registered with addConfig.
				JSObject members = evaluate(body, f);
				copy(members, (JSObjectExt) cls.getClassPrototype(), EXT_KEYS);
				if (members != null) {
					copy(getProperty(members, "statics"), cls, null); //$NON-NLS-1$
					JSObject config = getProperty(members, "config"); //$NON-NLS-1$
					copy(config, (JSObjectExt) cls.getClassPrototype(), null);
					if (config instanceof JSObjectExt) {
						Map slots = ((JSObjectExt) config).getSlots();
						for (Iterator it = slots.entrySet().iterator(); it.hasNext();) {
							Map.Entry entry = (Map.Entry) it.next();
							ISlot slot = (ISlot) entry.getValue();
							slot.setData(ISlot.P_CONFIG, Boolean.TRUE);
							cls.addConfig((String) entry.getKey(), slot);
						}
					}
				}
				String[] names = ProfileLoader.getStrings(ProfileLoader.getItem(body, "alias")); //$NON-NLS-1$
				for (int i = 0; i < names.length; i++) {
					aliases.put(names[i], cls);
					// An alias "widget.mygrid" is also stored as "mygrid"; 7 is the length of
					// "widget.".
					if (names[i].startsWith("widget.")) { //$NON-NLS-1$
						aliases.put(names[i].substring(7), cls);
					}
				}
				names = ProfileLoader.getStrings(ProfileLoader.getItem(body, "xtype")); //$NON-NLS-1$
				for (int i = 0; i < names.length; i++) {
					aliases.put(names[i], cls);
				}
				// With the offset inside the body, the class becomes the this-class and a fresh
				// instance the this-scope, so code in member functions sees prototype members
				// through this.
				if (encloses(body)) {
					fThisClass = cls;
					functionScope = cls;
					fThisScope = cls.construct(context, f.localScope, null);
				}
			}
			JSObject value = cls;
			// A singleton binds an instance under its name, while the alias map still holds the
			// class.
			if (body != null && "true".equals(ProfileLoader.getString(ProfileLoader.getItem(body, "singleton")))) { //$NON-NLS-1$ //$NON-NLS-2$
				value = cls.construct(context, f.localScope, null);
			}
			if (name != null) {
				aliases.put(name, cls);
				define(f, invoke, name, value);
			}
			// The value is pushed whether or not a name was bound, so a define used as an
			// expression yields the class or singleton.
			push(value);
			return true;
		} else if (CharOperation.equals(JSVisitor.F_extend, function)) {
			// Ext.extend(Base, members) or Ext.extend(Sub, Base, members)
			JSObject sub = null;
			JSObject base;
			// With three or more arguments the first two are the subclass and base; with fewer,
			// the first is the base and a new anonymous function becomes the subclass, as it also
			// does when the subclass evaluates to nothing.
			if (args.length >= 3) {
				sub = evaluate(args[0], f);
				base = evaluate(args[1], f);
			} else {
				base = evaluate(args[0], f);
			}
			if (sub == null) {
				sub = new FunctionImpl(null);
				sub.setParentScope(f.localScope);
			}
			// The sub != base check keeps an object from becoming its own prototype.
			if (base instanceof JSFunction && sub != base) {
				sub.setPrototype(base);
			}
			// Members are the last argument, used only with at least two arguments and when it is
			// an object literal; they are copied onto the subclass's prototype property.
			Expression members = args[args.length - 1];
			if (args.length > 1 && members instanceof ObjectInitializer) {
				// Only the this-class and functionScope are set here; fThisScope gets no instance
				// as it does for define.
				if (encloses(members) && sub instanceof FunctionImpl) {
					fThisClass = sub;
					functionScope = sub;
				}
				JSObject prototype = sub.getProperty("prototype"); //$NON-NLS-1$
				if (prototype instanceof JSObjectExt) {
					copy(evaluate(members, f), (JSObjectExt) prototype, null);
				}
			}
			push(sub);
			return true;
		} else if (CharOperation.equals(F_apply, function)) {
			// For Ext.apply(target, config, defaults) the defaults are copied before config, so
			// config is applied last; with fewer than two arguments the call is still consumed and
			// nothing is pushed.
			if (args.length >= 2) {
				JSObject target = evaluate(args[0], f);
				if (target instanceof JSObjectExt) {
					if (args.length > 2)
						copy(evaluate(args[2], f), (JSObjectExt) target, null);
					copy(evaluate(args[1], f), (JSObjectExt) target, null);
				}
				if (target != null) {
					push(target);
				}
			}
			return true;
		} else if (CharOperation.equals(ExtVisitor.F_create, function)) {
			// For Ext.create('name', config) the class is found by full name or alias and config,
			// if given, goes onto the instance through construct(); nothing is pushed when the
			// class can't be found or constructed.
			JSObject cls = resolve(ProfileLoader.getString(args[0]));
			if (cls instanceof JSFunction) {
				JSObject instance = ((JSFunction) cls).construct(context, f.localScope, null);
				if (instance != null) {
					if (args.length > 1) {
						construct((JSFunction) cls, instance, new Expression[] {args[1]});
					}
					push(instance);
				}
			}
			return true;
		} else if (CharOperation.equals(F_ns, function) || CharOperation.equals(F_namespace, function)) {
			// Each argument that reads as a dotted name and doesn't resolve yet becomes nested
			// objects; existing namespaces are left untouched and nothing is pushed.
			for (int i = 0; i < args.length; i++) {
				String name = ProfileLoader.getString(args[i]);
				if (name != null && resolve(name) == null) {
					JSObject object = create(f, "Object", null); //$NON-NLS-1$
					define(f, args[i], name, object == null ? new ObjectImpl() : object);
				}
			}
			return true;
		}
		// Other Ext functions fall through to normal call evaluation.
		return false;
	}

	/**
	 * $.extend / jQuery.extend / $.fn.extend / jQuery.fn.extend with one object argument.
	 */
	protected boolean jQuery(InvokeExpression invoke, Frame frame) {
		// Only a single-argument call counts, so $.extend(target, a, b) falls through to normal
		// evaluation.
		if (!(invoke.receiver instanceof BinaryExpression) || invoke.arguments == null || invoke.arguments.length != 1) {
			return false;
		}
		BinaryExpression receiver = (BinaryExpression) invoke.receiver;
		if (!(receiver.right instanceof IdentifierReference)
			|| !CharOperation.equals(JSVisitor.F_extend, ((IdentifierReference) receiver.right).token)) {
			return false;
		}
		Expression left = receiver.left;
		// fn is true for jQuery.fn.extend or $.fn.extend; otherwise the receiver must be the
		// jQuery or $ namespace itself.
		boolean fn = isMember(left, NS_jQuery, NS_fn) || isMember(left, NS_$, NS_fn);
		if (!fn && !JSVisitor.isNamespace(left, NS_jQuery, null) && !JSVisitor.isNamespace(left, NS_$, null)) {
			return false;
		}
		ScopeFrame f = (ScopeFrame) frame(frame);
		// The receiver is evaluated and the argument's members are copied onto it; a receiver that
		// isn't a JSObjectExt is left alone, but the call is still consumed.
		JSObject target = evaluate(left, f);
		if (target instanceof JSObjectExt) {
			copy(evaluate(invoke.arguments[0], f), (JSObjectExt) target, null);
		}
		return true;
	}

	/**
	 * YAHOO.lang.extend(Sub, Base, overrides).
	 */
	protected boolean yui(InvokeExpression invoke, Frame frame) {
		// Needs at least the subclass and base arguments, and a receiver of exactly YAHOO.lang.
		if (!(invoke.receiver instanceof BinaryExpression) || invoke.arguments == null || invoke.arguments.length < 2) {
			return false;
		}
		BinaryExpression receiver = (BinaryExpression) invoke.receiver;
		if (!(receiver.right instanceof IdentifierReference)
			|| !CharOperation.equals(JSVisitor.F_extend, ((IdentifierReference) receiver.right).token)
			|| !isMember(receiver.left, NS_YAHOO, NS_lang)) {
			return false;
		}
		ScopeFrame f = (ScopeFrame) frame(frame);
		Expression[] args = invoke.arguments;
		JSObject sub = evaluate(args[0], f);
		JSObject base = evaluate(args[1], f);
		// The subclass inherits from the base only when both are known and distinct; the third
		// argument's overrides then go onto its prototype property, and the call is consumed even
		// when nothing is linked.
		if (sub != null && base instanceof JSFunction && sub != base) {
			sub.setPrototype(base);
			if (args.length > 2) {
				JSObject prototype = sub.getProperty("prototype"); //$NON-NLS-1$
				if (prototype instanceof JSObjectExt) {
					copy(evaluate(args[2], f), (JSObjectExt) prototype, null);
				}
			}
		}
		return true;
	}
}
