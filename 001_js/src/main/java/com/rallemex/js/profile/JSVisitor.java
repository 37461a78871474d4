/*
 * Reads one script file, parses it, and walks the tree with the visit callbacks below, evaluating
 * each expression into a JSObject that is left on an internal stack (push, pop, reset) for the
 * caller to collect. Assignments, var bindings, function declarations and object literal fields
 * are recorded as slots on the three scope objects, each tagged with source file, source range and
 * a doc comment. setScope must run before visit, since every lookup starts from localScope.
 * Function nodes met during the walk are queued in pairs, and after the walk consumeComments
 * replays each body's this-assignments onto that function's prototype.
 */
package com.rallemex.js.profile;

import com.rallemex.as.core.compiler.CharOperation;
import com.rallemex.as.internal.compiler.DefaultErrorHandlingPolicies;
import com.rallemex.as.internal.compiler.ast.ASTNode;
import com.rallemex.as.internal.compiler.ast.ArrayInitializer;
import com.rallemex.as.internal.compiler.ast.Assignment;
import com.rallemex.as.internal.compiler.ast.BinaryExpression;
import com.rallemex.as.internal.compiler.ast.Block;
import com.rallemex.as.internal.compiler.ast.BooleanLiteral;
import com.rallemex.as.internal.compiler.ast.CompilationUnitDeclaration;
import com.rallemex.as.internal.compiler.ast.ConditionalExpression;
import com.rallemex.as.internal.compiler.ast.Expression;
import com.rallemex.as.internal.compiler.ast.ExpressionStatement;
import com.rallemex.as.internal.compiler.ast.FieldLiteral;
import com.rallemex.as.internal.compiler.ast.FunctionDeclaration;
import com.rallemex.as.internal.compiler.ast.FunctionExpression;
import com.rallemex.as.internal.compiler.ast.IdentifierReference;
import com.rallemex.as.internal.compiler.ast.IfStatement;
import com.rallemex.as.internal.compiler.ast.InvokeExpression;
import com.rallemex.as.internal.compiler.ast.NumberLiteral;
import com.rallemex.as.internal.compiler.ast.ObjectInitializer;
import com.rallemex.as.internal.compiler.ast.OperatorIds;
import com.rallemex.as.internal.compiler.ast.Parameter;
import com.rallemex.as.internal.compiler.ast.PostfixExpression;
import com.rallemex.as.internal.compiler.ast.PrefixExpression;
import com.rallemex.as.internal.compiler.ast.RegExpLiteral;
import com.rallemex.as.internal.compiler.ast.ReturnStatement;
import com.rallemex.as.internal.compiler.ast.Statement;
import com.rallemex.as.internal.compiler.ast.StringLiteral;
import com.rallemex.as.internal.compiler.ast.ThisReference;
import com.rallemex.as.internal.compiler.ast.UnaryExpression;
import com.rallemex.as.internal.compiler.ast.VariableBinding;
import com.rallemex.as.internal.compiler.impl.CompilerOptions;
import com.rallemex.as.internal.compiler.lookup.Frame;
import com.rallemex.as.internal.compiler.parser.BufferedScanner;
import com.rallemex.as.internal.compiler.problem.DefaultProblemFactory;
import com.rallemex.as.internal.compiler.problem.ProblemReporter;
import com.rallemex.js.internal.JSPlugin;
import com.rallemex.js.model.Context;
import com.rallemex.js.model.FunctionImpl;
import com.rallemex.js.model.ISlot;
import com.rallemex.js.model.JSDoc;
import com.rallemex.js.model.JSDocImpl;
import com.rallemex.js.model.JSFunction;
import com.rallemex.js.model.JSNamespace;
import com.rallemex.js.model.JSObject;
import com.rallemex.js.model.JSObjectExt;
import com.rallemex.js.model.ObjectImpl;
import com.rallemex.js.model.ScriptFunction;
import com.rallemex.js.model.Slot;
import com.rallemex.js.parser.ScriptVisitor;
import com.rallemex.util.Debug;
import com.rallemex.util.FileUtils;
import com.rallemex.util.UTF8Reader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.Point;

public class JSVisitor extends ScriptVisitor implements ProfileVisitor {

	public static final char[] F_extend = "extend".toCharArray(); //$NON-NLS-1$
	
	private static final int INITIAL_SIZE = 10;
	/**
	 * Absolute path of the file being traversed; each slot written by setProperty records it as
	 * P_SOURCE, and parse saves and restores the previous value around the walk.
	 */
	protected String fileName;

	protected FileUtils fu = new FileUtils();

	protected BufferedScanner lexer;

	/**
	 * Fallback root for undeclared names in dotted assignments, and the parent scope given to
	 * every function created here.
	 */
	protected JSObject globalScope;
	/**
	 * Scope where identifiers are looked up and var and function names are defined; it is swapped
	 * for a child object while an immediately invoked function body is evaluated.
	 */
	protected JSObject localScope;
	/**
	 * Object that a ThisReference evaluates to; object literals, constructor-style invocations and
	 * consumeComments replace it temporarily.
	 */
	protected JSObject thisScope;

	/**
	 * Number of live entries in items; callers record it before evaluating a sub-expression and
	 * compare it afterwards to see how many values were pushed.
	 */
	protected int count;
	protected JSObject[] items = new JSObject[INITIAL_SIZE];

	/**
	 * Flat list of pairs: a FunctionImpl at an even index, then the AST node it came from at the
	 * next index; consumeComments reads them two at a time, so entries must always be added in
	 * pairs.
	 */
	protected List functions = new ArrayList();

	public JSVisitor() {
	}

	/**
	 * True for a lone identifier equal to ns, whatever sub is; for a binary expression it needs
	 * two identifier operands matching ns and sub, so "a.b" matches ("a", "b"). A null sub turns
	 * off the binary case.
	 */
	public static boolean isNamespace(Expression expression, char[] ns, char[] sub) {
		if (expression instanceof IdentifierReference) {
			IdentifierReference ir = (IdentifierReference) expression;
			return CharOperation.equals(ns, ir.token);
		}
		if (sub != null && expression instanceof BinaryExpression) {
			BinaryExpression be = (BinaryExpression) expression;
			if (be.left instanceof IdentifierReference) {
				if (be.right instanceof IdentifierReference) {
					IdentifierReference l = (IdentifierReference) be.left;
					if (CharOperation.equals(ns, l.token)) {
						IdentifierReference r = (IdentifierReference) be.right;
						return CharOperation.equals(sub, r.token);
					}
				}
			}
		}
		return false;
	}

	/**
	 * A path that does not exist or is a directory is silently ignored; read failures are logged
	 * rather than thrown.
	 */
	public void visit(String script) {
		File file = new File(script);
		if (file.exists() && file.isFile()) {
			try {
				parse(file.getAbsolutePath());
			} catch (IOException e) {
				JSPlugin.log(e);
			}
		}
	}

	/**
	 * All three scopes start as the same object, so top-level var names, this-members and global
	 * fallbacks all land on it until a visit narrows localScope or thisScope.
	 */
	public void setScope(JSObject scope) {
		globalScope = scope;
		thisScope = scope;
		localScope = scope;
	}

	/**
	 * Both separator kinds are rewritten to the platform one, so on a system using '/' a path like
	 * "lib\\a.js" becomes "lib/a.js".
	 */
	protected void parse(String path) throws IOException {
		if ('/' != File.separatorChar) {
			path = path.replace('/', File.separatorChar);
		}
		if ('\\' != File.separatorChar) {
			path = path.replace('\\', File.separatorChar);
		}
		File file = new File(path);
		// Missing files and undecodable content are only printed, not thrown, so one bad script
		// does not stop a batch.
		if (!file.exists() || !file.isFile()) {
			System.out.println(path);
			return;
		}
		path = file.getAbsolutePath();
		FileInputStream fis = null;
		char[] ac = null;
		UTF8Reader ur = new UTF8Reader();
		try {
			fis = new FileInputStream(file);
			ac = ur.decode(fis, file.length());
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				// ignored
			}
		}
		if (ac == null) {
			System.out.println(path);
			return;
		}
		lexer = new BufferedScanner(6);
		lexer.setSource(ac);

		CompilerOptions cos = new CompilerOptions();
		cos.sourceLevel = lexer.sourceLevel;
		ProblemReporter pr = new ProblemReporter(DefaultErrorHandlingPolicies.proceedWithAllProblems(), cos,
				new DefaultProblemFactory());
		ProfileParser cp = new ProfileParser(pr, lexer);

		// The scanner collects comments before parsing; commentPtr is the index of the last one,
		// or -1 when there are none, so copies of length now + 1 hold every recorded comment
		// position.
		lexer.prepare();
		int now = lexer.commentPtr;
		int[] starts = null;
		int[] stops = null;
		int[] tagStarts = null;
		if (now != -1) {
			starts = new int[now + 1];
			stops = new int[now + 1];
			tagStarts = new int[now + 1];

			System.arraycopy(lexer.commentStarts, 0, starts, 0, now + 1);
			System.arraycopy(lexer.commentStops, 0, stops, 0, now + 1);
			System.arraycopy(lexer.commentTagStarts, 0, tagStarts, 0, now + 1);
		}

		// A null result means the program could not be parsed; the path is then printed and
		// nothing is recorded.
		CompilationUnitDeclaration cud = cp.parseProgram();

		if (cud != null) {
			String old = fileName;
			fileName = path;
			// restore the comment positions collected before parsing
			if (now != lexer.commentPtr) {
				lexer.commentPtr = now;
				lexer.commentStarts = starts;
				lexer.commentStops = stops;
				lexer.commentTagStarts = tagStarts;
			}
			// Traversal must come first: it fills functions, which consumeComments then drains
			// before fileName is restored.
			cud.traverse(this, null);
			consumeComments();
			fileName = old;
			return;
		}
		System.out.println(path);
	}

	/**
	 * Hook returning the namespace stamped on new docs; with null, createDoc leaves the doc
	 * without one.
	 */
	protected JSNamespace getNamespace() {
		return null;
	}

	protected JSDoc createDoc(int offset, BufferedScanner parser) {
		JSDocImpl doc = new JSDocImpl(offset, parser);
		JSNamespace namespace = getNamespace();
		if (namespace != null) {
			doc.setNamespace(namespace);
		}
		return doc;
	}

	/**
	 * For each queued function, scans only the top-level single-expression statements of its body
	 * for assignments rooted at this; on the first one it switches to a fresh local scope and to
	 * the function's "prototype" property as thisScope, then records each through evalAssignment.
	 * For "function Foo(){ this.name = 'x'; }" this defines name on Foo.prototype. Scopes are
	 * restored in finally, and the queue is cleared unless it was already empty.
	 */
	protected void consumeComments() {
		if (functions.isEmpty()) {
			return;
		}
		// The replay is skipped unless commentPtr is above zero, but the queue is still cleared
		// below, so pairs never carry over to the next file.
		if (lexer.commentPtr > 0) {
			int size = functions.size();
			JSObject scope = localScope;
			JSObject thiz = thisScope;
			try {
				for (int i = 0; i < size; i += 2) {
					ASTNode node = (ASTNode) functions.get(i + 1);
					Block block = ScriptFunction.getBody(node);
					if (block == null || block.statements == null) {
						continue;
					}
					FunctionImpl function = null;
					Statement[] statements = block.statements;
					for (int j = 0; j < statements.length; j++) {
						Statement statement = statements[j];
						if (statement instanceof ExpressionStatement) {
							Expression[] expressions = ((ExpressionStatement) statement).expressions;
							if (expressions != null && expressions.length == 1) {
								if (expressions[0] instanceof Assignment) {
									Assignment assignment = (Assignment) expressions[0];
									if (isThis(assignment.lhs)) {
										if (function == null) {
											localScope = new ObjectImpl();
											function = (FunctionImpl) functions.get(i);
											thisScope = function.getProperty("prototype");
										}
										evalAssignment(assignment, null, -1);
									}
								}
							}
						}
					}
				}
			} finally {
				localScope = scope;
				thisScope = thiz;
			}
		}
		functions.clear();
	}

	/**
	 * Hook for subclasses; when it returns true, evalAssignment replaces a slot comment whose
	 * JSDoc reports itself invalid.
	 */
	protected boolean checkDocument() {
		return false;
	}

	/**
	 * Follows left operands down a member chain and reports whether this is found there, so
	 * "this.a.b" is true, while a bare this, being no BinaryExpression, gives false.
	 */
	protected boolean isThis(Expression lhs) {
		while (lhs instanceof BinaryExpression) {
			lhs = ((BinaryExpression) lhs).left;
			if (lhs instanceof ThisReference) {
				return true;
			}
		}
		return false;
	}

	protected int size() {
		return count;
	}

	/**
	 * Grows by INITIAL_SIZE whenever full, so a stack of 10 becomes 20 on the eleventh push.
	 */
	protected void push(JSObject node) {
		if (items == null) {
			items = new JSObject[INITIAL_SIZE];
		} else if (count >= items.length) {
			JSObject[] temp = new JSObject[count + INITIAL_SIZE];
			System.arraycopy(items, 0, temp, 0, count);
			items = temp;
		}
		items[count++] = node;
	}

	/**
	 * i is the stack size recorded before a sub-evaluation. Exactly one new value is removed and
	 * returned; none or several leave the stack truncated to i and give null. With i = 3, a count
	 * of 4 returns items[3], while a count of 5 returns null and restores count to 3. A count
	 * below i means entries were removed under the caller and throws.
	 */
	protected JSObject pop(int i) {
		if (i + 1 == count) {
			count--;
			return items[count];
		}
		if (count < i) {
			throw new IllegalStateException("Stack Point: " + count + " - " + i);
		}
		count = i;
		return null;
	}

	/**
	 * Like pop but non-destructive: the top is returned only when exactly one value sits above i.
	 */
	protected JSObject peek(int i) {
		if (i + 1 == count) {
			return items[i];
		}
		return null;
	}

	/**
	 * Drops anything pushed since i; fails if the stack has already shrunk below i.
	 */
	protected void reset(int i) {
		if (count > i) {
			count = i;
		} else if (count < i) {
			throw new IllegalStateException("Stack Point: " + count + " - " + i);
		}
	}

	/**
	 * Function objects never match, even when their class name equals type.
	 */
	protected boolean isTypeOf(JSObject object, String type) {
		if (object != null && !(object instanceof JSFunction)) {
			if (type.equals(object.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An immediately invoked function expression with a non-empty body is run statement by
	 * statement in a child scope whose prototype is the old localScope. With new, thisScope
	 * becomes a fresh object that is the result unless a return with an expression replaces it,
	 * even with null. Evaluation stops at the first such return, and the stack is reset to its
	 * entry size. An empty body gives null. Every other expression is traversed and must push
	 * exactly one value for a non-null result.
	 */
	protected JSObject eval(Expression expression, Frame scope, int declarationSourceStart) {
		int count = size();
		JSObject result = null;
		if (expression instanceof InvokeExpression) {
			InvokeExpression ie = (InvokeExpression) expression;
			if (ie.receiver instanceof FunctionExpression) {
				Block block = ((FunctionExpression) ie.receiver).body;
				if (block != null && block.statements != null && block.statements.length > 0) {
					JSObject thiz = null;
					JSObject parentScope = localScope;
					localScope = new ObjectImpl();
					localScope.setPrototype(parentScope);
					if (OperatorIds.NEW == ie.getOperator()) {
						thiz = thisScope;
						thisScope = result = new ObjectImpl();
					}
					Statement[] statements = block.statements;
					for (int i = 0; i < statements.length; i++) {
						Statement statement = statements[i];
						if (statement instanceof ReturnStatement) {
							ReturnStatement rs = (ReturnStatement) statement;
							if (rs.expression != null) {
								int c = size();
								rs.expression.traverse(this, scope);
								result = pop(c);
								break;
							}
						} else {
							statement.traverse(this, scope);
						}
					}
					localScope = parentScope;
					if (OperatorIds.NEW == ie.getOperator()) {
						thisScope = thiz;
					}
				}
				reset(count);
				return result;
			}
		}
		expression.traverse(this, scope);
		return pop(count);
	}

	/**
	 * A chain "a = b = expr" yields targets [a, b] and a single evaluation of expr at index 0,
	 * which is then stored into every target. The doc, created at most once, is shared by all
	 * targets and also given to a function result.
	 */
	protected JSObject evalAssignment(Assignment assignment, Frame scope, int declarationSourceStart) {
		JSDoc doc = null;
		JSObject result = null;
		List targets = new ArrayList();
		targets.add(assignment.lhs);
		Expression expression = assignment.expression;
		while (expression instanceof Assignment) {
			Assignment a = (Assignment) expression;
			targets.add(a.lhs);
			expression = a.expression;
		}
		List ids = new ArrayList();
		for (int index = 0; index < targets.size(); index++) {
			ids.clear();
			boolean plugin = false;
			Expression target = (Expression) targets.get(index);
			// Builds ids from the last segment back to the root, so a.b.c yields [c, b, a]. A
			// one-argument invoke with operator OperatorIds.INDEX is taken as a computed key. Unknown shapes set
			// plugin, and that target is skipped.
			while (target != null) {
				if (target instanceof IdentifierReference || target instanceof ThisReference) {
					// Without a caller-given start, the doc offset is taken from the root of the
					// first target, such as the a in "a.b = 1".
					if (index == 0 && declarationSourceStart == -1) {
						declarationSourceStart = target.sourceStart;
					}
					ids.add(target);
					break;
				} else if (target.getOperator() == OperatorIds.INDEX && target instanceof InvokeExpression) {
					InvokeExpression ie = (InvokeExpression) target;
					if (ie.arguments != null && ie.arguments.length == 1) {
						ids.add(ie.arguments[0]);
						target = ie.receiver;
						continue;
					}
					plugin = true;
				} else if (target.getOperator() == OperatorIds.MEMBER && target instanceof BinaryExpression) {
					BinaryExpression be = (BinaryExpression) target;
					if (be.right instanceof IdentifierReference) {
						ids.add(be.right);
						target = be.left;
						continue;
					}
					plugin = true;
				} else {
					plugin = true;
				}
				break;
			}
			// For a single target, a constructed object or an anonymous function with no class
			// name is named after the last path segment, so "ns.Foo = function(){}" gives class
			// Foo.
			if (index == 0 && expression != null) {
				result = eval(expression, scope, declarationSourceStart);
				if (targets.size() == 1 && ids.size() > 0 && result != null) {
					if (expression instanceof InvokeExpression) {
						if (result.getClassName() == null) {
							target = (Expression) ids.get(0);
							if (target instanceof IdentifierReference) {
								result.setClassName(new String(((IdentifierReference) target).token));
							}
						}
					} else if (expression instanceof FunctionExpression) {
						if (result instanceof FunctionImpl) {
							FunctionImpl function = (FunctionImpl) result;
							if (function.getClassName() == null) {
								target = (Expression) ids.get(0);
								if (target instanceof IdentifierReference) {
									function.setClassName(new String(((IdentifierReference) target).token));
								}
							}
						}
					}
				}
			}
			// Targets with an unsupported shape, or with nothing collected, still share the
			// evaluated result but are not stored.
			if (plugin || ids.size() <= 0) {
				continue;
			}
			JSObject parentScope = null;
			int last = ids.size() - 1;
			boolean global = true;
			target = (Expression) ids.get(last);

			// parent scope

			if (target instanceof IdentifierReference) {
				parentScope = localScope;
			} else if (target instanceof ThisReference) {
				if (last > 0) {
					last--;
					parentScope = thisScope;
					global = false;
				}
			}
			while (parentScope != null && last >= 0) {
				String property = null;
				target = (Expression) ids.get(last--);
				if (target instanceof IdentifierReference) {
					property = new String(((IdentifierReference) target).token);
				} else {
					// A non-identifier segment is evaluated, and a key that is not a String value
					// stops the walk for this target.
					int c = size();
					target.traverse(this, scope);
					JSObject object = pop(c);
					if (isTypeOf(object, "String")) {
						Object value = object.getValue();
						if (value instanceof String) {
							property = (String) value;
						}
					}
				}
				if (property == null) {
					break;
				}
				// Every segment but the last is descended into, creating missing parts on the way.
				// At the root of a multi-segment path, a name with no slot is taken from or
				// created on globalScope, so "a.b = 1" with undeclared a defines a globally. A
				// slot that exists but holds no object is filled by ObjectImpl.create, or by a
				// plain object when that gives null.
				if (last >= 0) {
					JSObject value = parentScope.getProperty(property);
					if (value == null) {
						ISlot slot = parentScope.getSlot(property);
						if (slot == null) {
							if (global && ids.size() > 1) {
								value = globalScope.getProperty(property);
								if (value == null) {
									value = new ObjectImpl();
									setProperty(target, globalScope, property, value, true);
								}
							} else {
								value = new ObjectImpl();
								setProperty(target, parentScope, property, value, true);
							}
						} else {
							value = ObjectImpl.create(globalScope, localScope, parentScope, property);
							if (value == null) {
								value = new ObjectImpl();
							}
							slot.setObject(value);
						}
					}
					global = false;
					parentScope = value;
					continue;
				}
				// The last segment is set with overwrite false, so an existing slot keeps its
				// object unless the name is "prototype".
				ISlot slot = setProperty(target, parentScope, property, result, false);
				// Docs are attached only when the start offset is above zero, and an existing
				// comment is kept unless checkDocument allows replacing an invalid one.
				if (declarationSourceStart > 0 && slot != null) {
					Object comment = slot.getData(ISlot.P_COMMENT);
					if (comment == null) {
						if (doc == null) {
							doc = createDoc(declarationSourceStart, lexer);
						}
						slot.setData(ISlot.P_COMMENT, doc);
					} else if (checkDocument() && comment instanceof JSDoc && !((JSDoc) comment).isValid()) {
						if (doc == null) {
							doc = createDoc(declarationSourceStart, lexer);
						}
						slot.setData(ISlot.P_COMMENT, doc);
					}
				}
			}
		}
		// function
		if (doc != null && result instanceof FunctionImpl) {
			FunctionImpl f = (FunctionImpl) result;
			f.setDocument(doc);
		}
		return result;
	}

	/**
	 * The element type comes from the first element only and is stored as the array's value:
	 * "Function" for functions, the class name for anything but an array, and the inner array
	 * object itself when the first element is an array. "[1, 2]" gives an Array valued "Number".
	 * InvokeExpression's INDEX case reads this value back.
	 */
	public boolean visit(ArrayInitializer arrayInitializer, Frame scope) {
		Object className = null;
		Expression[] arrays = arrayInitializer.expressions;
		if (arrays != null && arrays.length > 0) {
			Expression expression = arrays[0];
			if (expression != null) {
				int c = size();
				expression.traverse(this, scope);
				JSObject object = pop(c);
				if (object != null) {
					className = object;
					if (object instanceof JSFunction) {
						className = "Function";
					} else if (!"Array".equals(object.getClassName())) {
						className = object.getClassName();
					}
				}
			}
		}
		JSObject object = create("Array", className);
		if (object != null) {
			push(object);
		}
		return false;
	}

	public boolean visit(Assignment assignment, Frame scope) {
		evalAssignment(assignment, scope, -1);
		return false;
	}

	public boolean visit(BinaryExpression binaryExpression, Frame scope) {
		Object value = null;
		String className = "Boolean";
		// Only OR_OR, PLUS and MEMBER look at the operands; every other operator is typed by class
		// name alone, with a null value, and unlisted operators such as comparisons default to
		// Boolean.
		switch (binaryExpression.getOperator()) {
		case OperatorIds.OR_OR:
			// "x || y" yields x's value, or y's when x pushes nothing; if either side is a boolean
			// literal, or neither side yields a value, it falls back to a Boolean.
			if (!(binaryExpression.left instanceof BooleanLiteral) && !(binaryExpression.right instanceof BooleanLiteral)) {
				int c = size();
				binaryExpression.left.traverse(this, scope);
				JSObject object = pop(c);
				if (object == null) {
					binaryExpression.right.traverse(this, scope);
					object = pop(c);
				}
				if (object != null) {
					push(object);
					return false;
				}
			}
			break;
		case OperatorIds.AND:
		case OperatorIds.OR:
		case OperatorIds.XOR:
		case OperatorIds.DIVIDE:
		case OperatorIds.LEFT_SHIFT:
		case OperatorIds.MINUS:
		case OperatorIds.MULTIPLY:
		case OperatorIds.REMAINDER:
		case OperatorIds.RIGHT_SHIFT:
		case OperatorIds.UNSIGNED_RIGHT_SHIFT:
			className = "Number";
			break;
		case OperatorIds.PLUS: {
			className = "String";
			// Two number literals give Number and any string literal gives String. Otherwise both
			// operands are evaluated, and Number is chosen only when both prove to be numbers; the
			// right side is skipped once the left is not a number.
			if (binaryExpression.left instanceof NumberLiteral && binaryExpression.right instanceof NumberLiteral) {
				className = "Number";
			} else if (binaryExpression.left instanceof StringLiteral || binaryExpression.right instanceof StringLiteral) {
				// ignored.
			} else {
				int c = size();
				binaryExpression.left.traverse(this, scope);
				if (isTypeOf(pop(c), "Number")) {
					binaryExpression.right.traverse(this, scope);
					if (isTypeOf(pop(c), "Number")) {
						className = "Number";
					}
				}
			}
		}
			break;
		case OperatorIds.MEMBER: {
			// Member access pushes the existing property value without creating anything, so a
			// missing property leaves nothing on the stack and the caller's pop yields null.
			if (binaryExpression.right instanceof IdentifierReference) {
				int c = size();
				binaryExpression.left.traverse(this, scope);
				JSObject object = pop(c);
				if (object != null) {
					String property = new String(((IdentifierReference) binaryExpression.right).token);
					JSObject child = object.getProperty(property);
					if (child != null) {
						push(child);
					}
				}
			}
			return false;
		}
		default:
			break;
		}
		JSObject object = create(className, value);
		if (object != null) {
			push(object);
		}
		return false;
	}

	public boolean visit(BooleanLiteral literal, Frame scope) {
		Object value = literal.value ? Boolean.TRUE : Boolean.FALSE;
		JSObject object = create("Boolean", value);
		if (object != null) {
			push(object);
		}
		return false;
	}

	/**
	 * The condition is never evaluated; the true branch wins whenever it pushes a value, and the
	 * false branch is used only when it pushes none.
	 */
	public boolean visit(ConditionalExpression conditionalExpression, Frame scope) {
		int c = size();
		conditionalExpression.valueIfTrue.traverse(this, scope);
		if (c == size()) {
			conditionalExpression.valueIfFalse.traverse(this, scope);
		}
		return false;
	}

	/**
	 * Statement results are discarded; resetting to the entry size keeps stray values from leaking
	 * into the enclosing evaluation.
	 */
	public boolean visit(ExpressionStatement expression, Frame scope) {
		Expression[] expressions = expression.expressions;
		if (expressions != null && expressions.length > 0) {
			int c = size();
			for (int i = 0; i < expressions.length; i++) {
				expressions[i].traverse(this, scope);
			}
			reset(c);
		}
		return false;
	}

	/**
	 * Only parameter names are recorded, with a null second argument.
	 */
	protected void setParameters(FunctionImpl fun, Parameter[] parameters) {
		if (parameters == null || parameters.length == 0) {
			return;
		}
		for (int i = 0; i < parameters.length; i++) {
			fun.addParameter(new String(parameters[i].name), null);
		}
	}

	/**
	 * The flag is true for function expressions and false for declarations; this implementation
	 * returns an ExtFunction either way.
	 */
	protected FunctionImpl createFunction(String name, boolean assignment) {
		return new ExtFunction(name);
	}

	/**
	 * The function becomes the expression's value and is queued for consumeComments; its body is
	 * not walked here. Its parent scope is globalScope, not the current local scope.
	 */
	public boolean visit(FunctionExpression function, Frame scope) {
		String name = null;
		if (function.name != null) {
			name = new String(function.name);
		}
		FunctionImpl fun = createFunction(name, true);
		push(fun);

		functions.add(fun);
		functions.add(function);

		fun.setParentScope(globalScope);
		setParameters(fun, function.parameters);
		return false;
	}

	/**
	 * Declares the name in the current local scope, replacing any existing binding, and attaches a
	 * doc from the declaration start unless the slot already has a comment.
	 */
	public boolean visit(FunctionDeclaration functionDeclaration, Frame scope) {
		String name = null;
		if (functionDeclaration.name != null) {
			name = new String(functionDeclaration.name);
		}
		FunctionImpl fun = createFunction(name, false);
		JSDoc doc = createDoc(functionDeclaration.sourceStart, lexer);
		fun.setDocument(doc);
		functions.add(fun);
		functions.add(functionDeclaration);

		fun.setParentScope(globalScope);
		ISlot slot = setProperty(functionDeclaration, localScope, name, fun, true);

		if (slot != null && slot.getData(ISlot.P_COMMENT) == null) {
			slot.setData(ISlot.P_COMMENT, doc);
		}
		setParameters(fun, functionDeclaration.parameters);
		return false;
	}

	/**
	 * Undeclared names push nothing, so callers see null. A declared slot with no object yet is
	 * filled lazily by createProperty and keeps that object for later lookups.
	 */
	public boolean visit(IdentifierReference identifierReference, Frame scope) {
		String name = new String(identifierReference.token);
		ISlot slot = localScope.getSlot(name);
		if (slot != null) {
			JSObject object = slot.getObject();
			if (object == null) {
				object = localScope.createProperty(globalScope, name);
				if (object != null) {
					slot.setObject(object);
				}
			}
			if (object != null) {
				push(object);
			}
		}
		return false;
	}

	/**
	 * Copies the slot map entries of source onto o; with overwrite false, names o already has keep
	 * their current values.
	 */
	protected void apply(JSObjectExt o, JSObject source, boolean overwrite) {
		if (source instanceof JSObjectExt) {
			Map slots = ((JSObjectExt) source).getSlots();
			if (slots != null && slots.size() > 0) {
				Iterator it = slots.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					String name = (String) entry.getKey();
					if (overwrite || !o.hasProperty(name)) {
						o.defineProperty(name, entry.getValue());
					}
				}
			}
		}
	}	

	/**
	 * Hook run after a new-expression has produced an object; the base version does nothing with
	 * the arguments.
	 */
	protected void construct(JSFunction function, JSObject result, Expression[] arguments) {
	}

	/**
	 * Returning false means neither the condition nor either branch is walked, so assignments
	 * inside if blocks are not recorded.
	 */
	public boolean visit(IfStatement ifStatement, Frame scope) {
		return false;
	}

	public boolean visit(InvokeExpression invokeExpression, Frame scope) {
		// An immediately invoked function runs in a child scope like eval, but with no
		// new-handling, and a return whose value is null does not stop the loop. The stack is
		// reset to its entry size and only a non-null result is pushed, so the call adds at most
		// one value.
		if (invokeExpression.receiver instanceof FunctionExpression) {
			JSObject parentScope = localScope;
			localScope = new ObjectImpl();
			localScope.setPrototype(parentScope);
			Block block = ((FunctionExpression) invokeExpression.receiver).body;
			if (block != null && block.statements != null) {
				int c = size();
				JSObject result = null;
				Statement[] statements = block.statements;
				for (int i = 0; i < statements.length; i++) {
					Statement statement = statements[i];
					if (statement instanceof ReturnStatement) {
						ReturnStatement rs = (ReturnStatement) statement;
						if (rs.expression != null) {
							int l = size();
							rs.expression.traverse(this, scope);
							result = pop(l);
							if (result != null) {
								break;
							}
						}
					} else {
						statement.traverse(this, scope);
					}
				}
				reset(c);
				if (result != null) {
					push(result);
				}
			}
			localScope = parentScope;
			return false;
		}
		int c = size();
		invokeExpression.receiver.traverse(this, scope);
		JSObject fn = pop(c);
		if (fn != null) {
			Expression[] array = invokeExpression.arguments;
			switch (invokeExpression.getOperator()) {
			// A String key reads that property, pushing nothing if it is missing. Any other key
			// falls back to the receiver's value: a stored element object is pushed, or a class
			// name is constructed. "[1, 2][i]" thus yields a fresh Number.
			case OperatorIds.INDEX: {
				if (array != null && array.length == 1) {
					int l = size();
					array[0].traverse(this, scope);
					JSObject temp = pop(l);
					if (isTypeOf(temp, "String")) {
						Object value = temp.getValue();
						if (value instanceof String) {
							temp = fn.getProperty((String) value);
							if (temp != null) {
								push(temp);
							}
						}
						break;
					}
				}
				Object value = fn.getValue();
				if (value instanceof JSObject) {
					push((JSObject) value);
				} else if (value instanceof String) {
					JSObject object = create((String) value, null);
					if (object != null) {
						push(object);
					}
				}
			}
			break;
			// new constructs through the function in the current local scope and then calls the
			// construct hook with the raw argument expressions.
			case OperatorIds.NEW: {
				if (fn instanceof JSFunction) {
					JSFunction function = (JSFunction) fn;
					fn = function.construct(null, localScope, null);
					if (fn != null) {
						push(fn);
						construct(function, fn, array);
					}
				} else {
					Debug.warn("The expression is not function");
				}
			}
			break;
			// The call's arguments are not evaluated; only the function's own invoke result is
			// used.
			case OperatorIds.CALL:
				if (fn instanceof JSFunction) {
					JSObject result = ((JSFunction) fn).invoke(null, localScope, null);
					if (result != null) {
						push(result);
					}
				} else {
					Debug.warn("The expression is not function");
				}
				break;
			default:
				break;
			}
		}
		return false;
	}

	/**
	 * Builds an instance of the constructor found under that name in localScope, such as "Number",
	 * and stores value in it. No slot gives null silently; a slot holding a non-function logs a
	 * warning and gives null.
	 */
	protected JSObject create(String property, Object value) {
		JSObject parentScope = localScope;
		ISlot slot = parentScope.getSlot(property);
		if (slot != null) {
			JSObject object = slot.getObject();
			if (object instanceof JSFunction) {
				object = ((JSFunction) object).construct(null, parentScope, null);
				if (object != null) {
					object.setValue(value);
				}
				return object;
			}
			Debug.warn("The property {" + property + "} of {" + parentScope.getClassName() + "} is not function");
		}
		return null;
	}

	public boolean visit(NumberLiteral numberLiteral, Frame scope) {
		// The source text is parsed as a double; when parsing fails, as with "0x1F", the raw text
		// remains the value.
		Object value = new String(numberLiteral.source());
		try {
			value = new Double(Double.parseDouble((String) value));
		} catch (NumberFormatException e) {
			// ignored.
		}
		JSObject object = create("Number", value);
		if (object != null) {
			push(object);
		}
		return false;
	}

	public boolean visit(ObjectInitializer objectInitializer, Frame scope) {
		// The literal object is pushed before c is taken, so each field value popped to c leaves
		// it below as the expression's result.
		JSObject object = new ObjectImpl();
		object.setPrototype(Context.getObjectPrototype(globalScope));
		push(object);
		Expression[] expressions = objectInitializer.expressions;
		if (expressions != null && expressions.length > 0) {
			int c = size();
			JSObject thiz = thisScope;
			// While fields are evaluated, this refers to the literal itself.
			thisScope = object;
			for (int i = 0; i < expressions.length; i++) {
				if ((Object) expressions[i] instanceof FieldLiteral) {
					String name = null;
					FieldLiteral fieldLiteral = (FieldLiteral) (Object) expressions[i];
					if (fieldLiteral.field instanceof IdentifierReference) {
						name = new String(((IdentifierReference) fieldLiteral.field).token);
					} else if (fieldLiteral.field instanceof StringLiteral) {
						name = new String(((StringLiteral) fieldLiteral.field).source());
					} else {
						// Keys that are neither identifiers nor string literals are skipped.
						continue;
					}
					JSDoc doc = null;
					JSObject result = null;
					if (fieldLiteral.value != null) {
						fieldLiteral.value.traverse(this, scope);
						result = pop(c);
						if (result instanceof FunctionImpl) {
							FunctionImpl function = (FunctionImpl) result;
							if (function.getDocument() == null) {
								doc = createDoc(fieldLiteral.field.sourceStart, lexer);
								function.setDocument(doc);
							}
						}
					}
					// Overwrite is true, so with duplicate keys the last value wins, while the
					// first comment set on the slot is kept.
					ISlot slot = setProperty(fieldLiteral.field, object, name, result, true);
					if (slot != null && slot.getData(ISlot.P_COMMENT) == null) {
						if (doc == null) {
							doc = createDoc(fieldLiteral.field.sourceStart, lexer);
						}
						slot.setData(ISlot.P_COMMENT, doc);
					}
				}
			}
			reset(c);
			thisScope = thiz;
		}
		return false;
	}

	/**
	 * Increment and decrement give a Number with no value; the operand is not evaluated.
	 */
	public boolean visit(PostfixExpression postfixExpression, Frame scope) {
		JSObject object = create("Number", null);
		if (object != null) {
			push(object);
		}
		return false;
	}

	public boolean visit(PrefixExpression prefixExpression, Frame scope) {
		JSObject object = create("Number", null);
		if (object != null) {
			push(object);
		}
		return false;
	}

	public boolean visit(RegExpLiteral regExpLiteral, Frame scope) {
		JSObject object = create("RegExp", null);
		if (object != null) {
			push(object);
		}
		return false;
	}

	public boolean visit(StringLiteral stringLiteral, Frame scope) {
		// The value is the literal's source text as the parser returns it.
		Object value = new String(stringLiteral.source());
		JSObject object = create("String", value);
		if (object != null) {
			push(object);
		}
		return false;
	}

	public boolean visit(ThisReference thisReference, Frame scope) {
		// A null thisScope is pushed as null, so the stack still moves by one and pop returns
		// null.
		push(thisScope);
		return false;
	}

	public boolean visit(UnaryExpression unaryExpression, Frame scope) {
		String className = null;
		// Operators not listed push nothing.
		switch (unaryExpression.getOperator()) {
		case OperatorIds.NOT:
		case OperatorIds.DELETE:
		case OperatorIds.VOID:
			className = "Boolean";
			break;
		case OperatorIds.TWIDDLE:
		case OperatorIds.MINUS:
		case OperatorIds.PLUS:
		case OperatorIds.PLUS_PLUS:
		case OperatorIds.MINUS_MINUS:
			className = "Number";
			break;
		case OperatorIds.TYPEOF:
			className = "String";
			break;
		default:
			break;
		}
		if (className != null) {
			JSObject object = create(className, null);
			if (object != null) {
				push(object);
			}
		}
		return false;
	}

	public boolean visit(VariableBinding variableBinding, Frame scope) {
		JSDoc doc = null;
		JSObject result = null;
		Expression expression = variableBinding.initializer;
		// An initializer like "var a = b = f" goes through evalAssignment, which defines b too,
		// and a function result's doc is reused for a.
		if (expression instanceof Assignment) {
			result = evalAssignment((Assignment) expression, scope, variableBinding.sourceStart);
			if (result instanceof FunctionImpl) {
				FunctionImpl f = (FunctionImpl) result;
				doc = f.getDocument();
			}
		} else if (expression != null) {
			result = eval(expression, scope, variableBinding.sourceStart);
		}
		// The name is always (re)defined in localScope, with a null object when there is no
		// initializer or the value could not be evaluated.
		ISlot slot = setProperty(variableBinding, localScope, new String(variableBinding.name), result, true);
		if (slot != null && slot.getData(ISlot.P_COMMENT) == null) {
			if (doc == null) {
				doc = createDoc(variableBinding.sourceStart, lexer);
			}
			slot.setData(ISlot.P_COMMENT, doc);
		}
		// function
		if (doc != null && result instanceof FunctionImpl) {
			FunctionImpl f = (FunctionImpl) result;
			f.setDocument(doc);
		}
		return false;
	}

	/**
	 * Only ObjectImpl parents take properties; others give null. With overwrite false an existing
	 * slot is returned untouched, except for "prototype", which is always replaced. A null
	 * prototype becomes a fresh object, and one with no class name inherits it from the old
	 * prototype object. The source file and the node's source range are then recorded on the slot.
	 */
	protected ISlot setProperty(ASTNode node, JSObject parentScope, String property, JSObject result, boolean overwrite) {
		if (parentScope instanceof ObjectImpl) {
			ISlot slot = parentScope.getSlot(property);
			if (slot != null && !"prototype".equals(property) && !overwrite) {
				return slot;
			}
			if (slot == null) {
				slot = new Slot();
				((ObjectImpl) parentScope).defineProperty(property, slot);
			} else if ("prototype".equals(property)) {
				if (result == null) {
					result = new ObjectImpl();
				}
				if (result.getClassName() == null) {
					JSObject ts = slot.getObject();
					if (ts != null && ts.getClassName() != null) {
						result.setClassName(ts.getClassName());
					}
				}
			}
			slot.setData(ISlot.P_SOURCE, fileName);
			slot.setObject(result);
			if (node != null) {
				Point range = new Point(node.sourceStart, node.sourceEnd);
				slot.setData(ISlot.P_RANGE, range);
			}
			return slot;
		}
		return null;
	}
}
