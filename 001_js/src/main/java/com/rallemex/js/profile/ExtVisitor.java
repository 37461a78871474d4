/*
 * Builds class models from Ext calls while a profile script is visited. visit intercepts
 * Ext.extend, Ext.define, Ext.apply and Ext.ns/Ext.namespace and handles them itself instead of
 * traversing them the default way. Arguments are evaluated by traversing them and taking the value
 * left on the visitor's stack. extend and define push the finished class, so an enclosing
 * assignment receives it. Dotted names are bound from globalScope and registered as shorthands in
 * the shared ExtNamespace, and readConfigs adds the @cfg tags of doc comments to each class,
 * tracking per lexer how far the comments have been read.
 */
package com.rallemex.js.profile;

import com.rallemex.as.core.compiler.CharOperation;
import com.rallemex.as.internal.compiler.ast.Assignment;
import com.rallemex.as.internal.compiler.ast.BinaryExpression;
import com.rallemex.as.internal.compiler.ast.Expression;
import com.rallemex.as.internal.compiler.ast.IdentifierReference;
import com.rallemex.as.internal.compiler.ast.InvokeExpression;
import com.rallemex.as.internal.compiler.ast.ObjectInitializer;
import com.rallemex.as.internal.compiler.lookup.Frame;
import com.rallemex.as.internal.compiler.parser.BufferedScanner;
import com.rallemex.js.model.Flags;
import com.rallemex.js.model.FunctionImpl;
import com.rallemex.js.model.ISlot;
import com.rallemex.js.model.JSFunction;
import com.rallemex.js.model.JSNamespace;
import com.rallemex.js.model.JSObject;
import com.rallemex.js.model.JSObjectExt;
import com.rallemex.js.model.ObjectImpl;
import com.rallemex.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Profile visitor for ExtJS: Ext.extend, Ext.define, Ext.apply and Ext.namespace build the
 * classes, and the @cfg tags of their doc comments become the class configs.
 */
public class ExtVisitor extends JSVisitor {
	public static final char[] NS_Ext = "Ext".toCharArray(); //$NON-NLS-1$
	public static final char[] F_create = "create".toCharArray(); //$NON-NLS-1$
	public static final char[] F_require = "require".toCharArray(); //$NON-NLS-1$
	public static final char[] F_define = "define".toCharArray(); //$NON-NLS-1$
	public static final char[] P_override = "override".toCharArray(); //$NON-NLS-1$
	public static final char[] P_requires = "requires".toCharArray(); //$NON-NLS-1$
	public static final char[] P_mixins = "mixins".toCharArray(); //$NON-NLS-1$
	public static final char[] P_uses = "uses".toCharArray(); //$NON-NLS-1$

	private static final char[] F_apply = "apply".toCharArray(); //$NON-NLS-1$
	private static final char[] F_ns = "ns".toCharArray(); //$NON-NLS-1$
	private static final char[] F_namespace = "namespace".toCharArray(); //$NON-NLS-1$
	/**
	 * Class-definition keys of an Ext.define body; define copies every other body member onto the
	 * prototype and skips these.
	 */
	private static final String[] DEFINE_KEYS = {"extend", "alias", "xtype", "statics", "config", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		"mixins", "requires", "uses", "singleton", "alternateClassName", "override"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	/**
	 * Shared by both define methods and evalAssignment, which register dotted names as shorthands;
	 * getNamespace returns it.
	 */
	private ExtNamespace namespace = new ExtNamespace();
	/**
	 * Doc comments before this offset have been read for @cfg tags.
	 */
	private int configEnd;
	/**
	 * Lexer that configEnd refers to; when a different lexer is seen, configEnd restarts at 0.
	 */
	private BufferedScanner configLexer;

	public ExtVisitor() {
	}

	protected JSNamespace getNamespace() {
		return namespace;
	}

	protected boolean checkDocument() {
		return true;
	}

	/**
	 * Joins identifiers linked by binary expressions into a dotted name, so a.b.c gives "a.b.c".
	 * Any other shape, or a right side that is not an identifier, gives null.
	 */
	private static String getName(Expression expression) {
		if (expression instanceof IdentifierReference) {
			return new String(((IdentifierReference) expression).token);
		}
		if (expression instanceof BinaryExpression) {
			BinaryExpression binary = (BinaryExpression) expression;
			String left = getName(binary.left);
			if (left != null && binary.right instanceof IdentifierReference) {
				return left + '.' + new String(((IdentifierReference) binary.right).token);
			}
		}
		return null;
	}

	private static boolean isKey(String key) {
		for (int i = 0; i < DEFINE_KEYS.length; i++) {
			if (DEFINE_KEYS[i].equals(key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Traverses the expression with this visitor, then returns pop called with the stack size
	 * recorded before the traversal.
	 */
	private JSObject evaluate(Expression expression, Frame scope) {
		int c = size();
		expression.traverse(this, scope);
		return pop(c);
	}

	/**
	 * Walks the dotted name one property at a time from globalScope; a null name or any missing
	 * part gives null.
	 */
	private JSObject resolve(String name) {
		if (name == null) {
			return null;
		}
		String[] names = StringUtils.split(name, '.');
		JSObject object = globalScope;
		for (int i = 0; object != null && i < names.length; i++) {
			object = object.getProperty(names[i]);
		}
		return object;
	}

	/**
	 * Binds value under a dotted name in the global scope, creating the objects on the way.
	 */
	private void define(Expression node, String name, JSObject value) {
		// Every part but the last is looked up and created, when missing, as an empty object with
		// the global Object prototype. Example: "App.view.Main" with nothing defined creates App
		// and App.view, then binds Main to value.
		String[] names = StringUtils.split(name, '.');
		JSObject scope = globalScope;
		for (int i = 0; scope != null && i < names.length - 1; i++) {
			JSObject object = scope.getProperty(names[i]);
			if (object == null) {
				object = new ObjectImpl();
				object.setPrototype(com.rallemex.js.model.Context.getObjectPrototype(globalScope));
				setProperty(node, scope, names[i], object, true);
			}
			scope = object;
		}
		if (scope != null && names.length > 0) {
			setProperty(node, scope, names[names.length - 1], value, true);
		}
		namespace.registerShortHand(names);
	}

	/**
	 * Reads the @cfg tags of the doc comments from the last read one up to end into the configs
	 * of the class.
	 */
	private void readConfigs(FunctionImpl cls, int end) {
		// Without a lexer there are no comment positions to read.
		if (lexer == null) {
			return;
		}
		if (configLexer != lexer) {
			configLexer = lexer;
			configEnd = 0;
		}
		Map configs = cls.getConfigs();
		if (configs == null) {
			configs = new HashMap();
		}
		ConfigParser parser = null;
		// Reads each comment that starts in [configEnd, end) and has a stop above 0. One
		// ConfigParser is made on first need and reset for later comments, and all of them fill
		// the same map.
		for (int i = 0; i <= lexer.commentPtr; i++) {
			int start = lexer.commentStarts[i];
			int stop = lexer.commentStops[i];
			if (stop > 0 && start >= configEnd && start < end) {
				if (parser == null) {
					parser = new ConfigParser(lexer.source, start, stop);
					parser.setURL(fileName);
				} else {
					parser.reset(lexer.source, start, stop);
				}
				parser.parse(configs);
			}
		}
		// Moving configEnd up means each comment is read for at most one class per lexer. With a
		// first class ending at 500 and a second at 1200, the second reads only comments starting
		// from 500 to 1199.
		configEnd = Math.max(configEnd, end);
		if (configs.size() > 0) {
			for (Iterator it = configs.values().iterator(); it.hasNext();) {
				ISlot slot = (ISlot) it.next();
				// Slots whose P_VALUE data is the Boolean.TRUE instance are flagged HIDDEN. The
				// map is stored only when it has entries.
				if (Boolean.TRUE == slot.getData(ISlot.P_VALUE)) {
					slot.setFlag(Flags.HIDDEN, true);
				}
			}
			cls.setConfigs(configs);
		}
	}

	public boolean visit(InvokeExpression invoke, Frame scope) {
		// Only calls on a member of Ext with at least one argument are handled here; everything
		// else goes to JSVisitor.
		if (invoke.receiver instanceof BinaryExpression && invoke.arguments != null && invoke.arguments.length > 0) {
			BinaryExpression receiver = (BinaryExpression) invoke.receiver;
			if (receiver.right instanceof IdentifierReference && isNamespace(receiver.left, NS_Ext, null)) {
				char[] name = ((IdentifierReference) receiver.right).token;
				Expression[] args = invoke.arguments;
				if (CharOperation.equals(F_extend, name)) {
					extend(invoke, args, scope);
					// Returning false keeps the arguments, already evaluated by extend, from being
					// traversed again.
					return false;
				} else if (CharOperation.equals(F_define, name)) {
					define(invoke, args, scope);
					return false;
				} else if (CharOperation.equals(F_apply, name)) {
					// Ext.apply(target, source, defaults): defaults are applied before source, and
					// nothing happens unless target is a JSObjectExt.
					if (args.length > 1) {
						JSObject target = evaluate(args[0], scope);
						JSObject source = evaluate(args[1], scope);
						JSObject defaults = args.length > 2 ? evaluate(args[2], scope) : null;
						if (target instanceof JSObjectExt) {
							if (defaults != null) {
								apply((JSObjectExt) target, defaults, true);
							}
							if (source != null) {
								apply((JSObjectExt) target, source, true);
							}
						}
					}
					return false;
				} else if (CharOperation.equals(F_ns, name) || CharOperation.equals(F_namespace, name)) {
					// Each string argument that does not resolve yet becomes an empty object under
					// its dotted name; names that already exist and non-string arguments are left
					// alone.
					for (int i = 0; i < args.length; i++) {
						String ns = ProfileLoader.getString(args[i]);
						if (ns != null && resolve(ns) == null) {
							ObjectImpl object = new ObjectImpl();
							object.setPrototype(com.rallemex.js.model.Context.getObjectPrototype(globalScope));
							define(args[i], ns, object);
						}
					}
					return false;
				}
			}
		}
		return super.visit(invoke, scope);
	}

	/**
	 * Ext.extend(Base, members) gives a new class; Ext.extend(Sub, Base, members) extends Sub.
	 */
	private void extend(InvokeExpression invoke, Expression[] args, Frame scope) {
		JSObject sub = null;
		JSObject base;
		// With three or more arguments, the first is the subclass and the second the base. With
		// fewer, the first is the base and a new class is made, and the last argument is always
		// taken as the members.
		if (args.length >= 3) {
			sub = evaluate(args[0], scope);
			base = evaluate(args[1], scope);
		} else {
			base = evaluate(args[0], scope);
		}
		// A subclass that is not a FunctionImpl, including the one-base form, is replaced by a new
		// function scoped to globalScope.
		if (!(sub instanceof FunctionImpl)) {
			sub = createFunction(null, true);
			sub.setParentScope(globalScope);
		}
		FunctionImpl cls = (FunctionImpl) sub;
		// The base != cls check keeps a class from becoming its own prototype.
		if (base instanceof JSFunction && base != cls) {
			cls.setPrototype(base);
		}
		Expression members = args[args.length - 1];
		// Members are applied only from an object literal, and never in the one-argument form,
		// where the last argument is the base.
		if (args.length > 1 && members instanceof ObjectInitializer) {
			JSObject prototype = cls.getClassPrototype();
			JSObject source = evaluate(members, scope);
			if (prototype instanceof JSObjectExt && source != null) {
				apply((JSObjectExt) prototype, source, true);
			}
		}
		readConfigs(cls, invoke.sourceEnd);
		push(cls);
	}

	/**
	 * Ext.define('Name', {extend: 'Base', statics: {..}, config: {..}, members..}).
	 */
	private void define(InvokeExpression invoke, Expression[] args, Frame scope) {
		// Example: "App.view.Main" names the function Main; a first argument that is not a string
		// leaves the class unbound.
		String name = ProfileLoader.getString(args[0]);
		String simple = name;
		if (name != null && name.lastIndexOf('.') != -1) {
			simple = name.substring(name.lastIndexOf('.') + 1);
		}
		FunctionImpl cls = createFunction(simple, true);
		cls.setParentScope(globalScope);
		cls.setDocument(createDoc(invoke.sourceStart, lexer));
		if (args.length > 1 && args[1] instanceof ObjectInitializer) {
			ObjectInitializer body = (ObjectInitializer) args[1];
			// The base is resolved from the extend string before the body is evaluated, so it must
			// already be bound in globalScope, for example by an earlier Ext.define.
			JSObject base = resolve(ProfileLoader.getString(ProfileLoader.getItem(body, "extend"))); //$NON-NLS-1$
			if (base instanceof JSFunction && base != cls) {
				cls.setPrototype(base);
			}
			JSObject members = evaluate(body, scope);
			JSObject prototype = cls.getClassPrototype();
			if (members instanceof JSObjectExt && prototype instanceof JSObjectExt) {
				Map slots = ((JSObjectExt) members).getSlots();
				for (Iterator it = slots.entrySet().iterator(); it.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					// Non-key members become prototype properties. statics go onto the class
					// itself, and config members go onto the prototype.
					if (!isKey((String) entry.getKey())) {
						((JSObjectExt) prototype).defineProperty((String) entry.getKey(), entry.getValue());
					}
				}
				JSObject statics = members.getProperty("statics"); //$NON-NLS-1$
				if (statics != null) {
					apply(cls, statics, true);
				}
				JSObject config = members.getProperty("config"); //$NON-NLS-1$
				if (config instanceof JSObjectExt) {
					apply((JSObjectExt) prototype, config, true);
					Map map = ((JSObjectExt) config).getSlots();
					for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
						Map.Entry entry = (Map.Entry) it.next();
						ISlot slot = (ISlot) entry.getValue();
						// Each config member is marked P_CONFIG and recorded as a class config
						// before readConfigs adds the @cfg tags.
						slot.setData(ISlot.P_CONFIG, Boolean.TRUE);
						cls.addConfig((String) entry.getKey(), slot);
					}
				}
			}
		}
		readConfigs(cls, invoke.sourceEnd);
		if (name != null) {
			// The class is bound under its full dotted name only after its body and configs are
			// read.
			define(invoke, name, cls);
		}
		push(cls);
	}

	/**
	 * A class made by Ext.extend is named after the target, whose last part resolves as a type.
	 */
	protected JSObject evalAssignment(Assignment assignment, Frame scope, int declarationSourceStart) {
		// Example: App.Panel = Ext.extend(...) yields the FunctionImpl pushed by extend, so
		// "App.Panel" is split and registered as a shorthand. Other values, or targets getName
		// cannot name, add nothing.
		JSObject result = super.evalAssignment(assignment, scope, declarationSourceStart);
		if (result instanceof FunctionImpl && assignment.expression instanceof InvokeExpression) {
			String name = getName(assignment.lhs);
			if (name != null) {
				namespace.registerShortHand(StringUtils.split(name, '.'));
			}
		}
		return result;
	}
}
