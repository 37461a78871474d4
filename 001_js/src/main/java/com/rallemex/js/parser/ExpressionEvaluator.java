/*
 * Infers the objects that script variables, properties and return values hold by walking parsed
 * AST nodes, and records them in scope objects together with source and doc-comment data. Each
 * expression visitor leaves at most one result on an internal stack of JSObjects. Callers save the
 * stack height, traverse a node, then pop relative to that height, so several results or none both
 * read back as null. Literals and operators mostly yield placeholder instances built by the
 * scope's constructor functions ("Number", "String", "Boolean", ...) rather than computed values.
 * A ScopeFrame carries the url, lexer, local scope and this scope through a traversal; inline
 * evaluation of an invoked function expression swaps its scopes and restores them afterwards.
 */
package com.rallemex.js.parser;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.ast.ASTNode;
import com.rallemex.as.internal.compiler.ast.ArrayInitializer;
import com.rallemex.as.internal.compiler.ast.Assignment;
import com.rallemex.as.internal.compiler.ast.BinaryExpression;
import com.rallemex.as.internal.compiler.ast.Block;
import com.rallemex.as.internal.compiler.ast.BooleanLiteral;
import com.rallemex.as.internal.compiler.ast.BreakStatement;
import com.rallemex.as.internal.compiler.ast.CaseStatement;
import com.rallemex.as.internal.compiler.ast.CompilationUnitDeclaration;
import com.rallemex.as.internal.compiler.ast.CompoundAssignment;
import com.rallemex.as.internal.compiler.ast.ConditionalExpression;
import com.rallemex.as.internal.compiler.ast.ContinueStatement;
import com.rallemex.as.internal.compiler.ast.DefaultXMLNSStatement;
import com.rallemex.as.internal.compiler.ast.DoStatement;
import com.rallemex.as.internal.compiler.ast.EmptyStatement;
import com.rallemex.as.internal.compiler.ast.Expression;
import com.rallemex.as.internal.compiler.ast.ExpressionStatement;
import com.rallemex.as.internal.compiler.ast.FieldLiteral;
import com.rallemex.as.internal.compiler.ast.ForStatement;
import com.rallemex.as.internal.compiler.ast.FunctionDeclaration;
import com.rallemex.as.internal.compiler.ast.FunctionExpression;
import com.rallemex.as.internal.compiler.ast.IdentifierReference;
import com.rallemex.as.internal.compiler.ast.IfStatement;
import com.rallemex.as.internal.compiler.ast.ImportStatement;
import com.rallemex.as.internal.compiler.ast.InvokeExpression;
import com.rallemex.as.internal.compiler.ast.LabelStatement;
import com.rallemex.as.internal.compiler.ast.NamespaceDeclaration;
import com.rallemex.as.internal.compiler.ast.NullLiteral;
import com.rallemex.as.internal.compiler.ast.NumberLiteral;
import com.rallemex.as.internal.compiler.ast.ObjectInitializer;
import com.rallemex.as.internal.compiler.ast.OperatorIds;
import com.rallemex.as.internal.compiler.ast.PackageDeclaration;
import com.rallemex.as.internal.compiler.ast.Parameter;
import com.rallemex.as.internal.compiler.ast.PostfixExpression;
import com.rallemex.as.internal.compiler.ast.PragmaStatement;
import com.rallemex.as.internal.compiler.ast.PrefixExpression;
import com.rallemex.as.internal.compiler.ast.QualifiedExpressionReference;
import com.rallemex.as.internal.compiler.ast.RegExpLiteral;
import com.rallemex.as.internal.compiler.ast.ReturnStatement;
import com.rallemex.as.internal.compiler.ast.Statement;
import com.rallemex.as.internal.compiler.ast.StringLiteral;
import com.rallemex.as.internal.compiler.ast.SuperExpression;
import com.rallemex.as.internal.compiler.ast.SuperReference;
import com.rallemex.as.internal.compiler.ast.SwitchStatement;
import com.rallemex.as.internal.compiler.ast.ThisReference;
import com.rallemex.as.internal.compiler.ast.ThrowStatement;
import com.rallemex.as.internal.compiler.ast.TryStatement;
import com.rallemex.as.internal.compiler.ast.TypeDeclaration;
import com.rallemex.as.internal.compiler.ast.UnaryExpression;
import com.rallemex.as.internal.compiler.ast.UseStatement;
import com.rallemex.as.internal.compiler.ast.VariableBinding;
import com.rallemex.as.internal.compiler.ast.WhileStatement;
import com.rallemex.as.internal.compiler.ast.Wildcard;
import com.rallemex.as.internal.compiler.ast.WithStatement;
import com.rallemex.as.internal.compiler.lookup.Frame;
import com.rallemex.as.internal.compiler.parser.BufferedScanner;
import com.rallemex.js.model.Context;
import com.rallemex.js.model.ISlot;
import com.rallemex.js.model.JSDoc;
import com.rallemex.js.model.JSDocImpl;
import com.rallemex.js.model.JSFunction;
import com.rallemex.js.model.JSObject;
import com.rallemex.js.model.ObjectImpl;
import com.rallemex.js.model.ScriptFunction;
import com.rallemex.util.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.Point;

public class ExpressionEvaluator extends ASTVisitor {
	/**
	 * Height of the result stack: the number of live entries in items, and the index of the next
	 * free cell.
	 */
	private int count;
	protected Context context;
	/**
	 * Backing array of the result stack; push grows it by ten cells whenever it is full.
	 */
	private JSObject[] items = new JSObject[10];

	/**
	 * The context is handed to JSFunction.construct and JSFunction.invoke when new objects or call
	 * results are produced.
	 */
	public ExpressionEvaluator(Context context) {
		this.context = context;
	}

	/**
	 * Evaluates a statement list against localScope and thisScope and returns the objects produced
	 * by return statements that have an expression. A function expression whose object has a
	 * non-empty class name is stored in localScope under that name. Returns the shared empty list
	 * for null or empty input, or when no return yields an object.
	 */
	public List visit(String url, ASTNode[] statements, BufferedScanner lexer, JSObject localScope, JSObject thisScope) {
		if (statements == null || statements.length == 0)
			return Collections.EMPTY_LIST;

		List result = new ArrayList(4);
		ScopeFrame frame = new ScopeFrame(url, lexer, localScope, thisScope);
		for (int i = 0; i < statements.length; ++i) {
			// Saving the height per statement lets pop discard whatever a statement leaves behind,
			// so each statement starts from the same stack height.
			int top = size();
			ASTNode node = statements[i];
			if (node instanceof ReturnStatement) {
				Expression exp = ((ReturnStatement) node).expression;
				if (exp != null) {
					exp.traverse(this, frame);
					JSObject obj = pop(top);
					if (obj != null) {
						result.add(obj);
					}
				}
			} else {
				node.traverse(this, frame);
				// Traversing a FunctionExpression pushes a ScriptFunction, which is popped here
				// and bound as a property under its class name.
				if (node instanceof FunctionExpression) {
					JSObject obj = pop(top);
					if (obj instanceof JSFunction) {
						String name = obj.getClassName();
						if (name != null && name.length() > 0) {
							JSDocImpl doc = null;
							// overwrite is true, so an existing value is replaced and source and
							// range are refreshed.
							ISlot slot = setProperty(frame, node, localScope, name, obj, true);
							if (slot != null) {
								// The document made for a ScriptFunction is reused as the slot
								// comment, so both share one JSDocImpl.
								if (obj instanceof ScriptFunction) {
									doc = new JSDocImpl(node.sourceStart, lexer);
									((ScriptFunction) obj).setDocument(doc);
								}
								// An existing slot comment is kept; a doc is only attached when
								// the slot has none.
								if (slot.getData(ISlot.P_COMMENT) == null) {
									if (doc == null) {
										doc = new JSDocImpl(node.sourceStart, lexer);
									}
									slot.setData(ISlot.P_COMMENT, doc);
								}
							}
						}
					}
				}
			}
		}
		// Collections.EMPTY_LIST is immutable, so callers must not add to the returned list.
		return result.size() > 0 ? result : Collections.EMPTY_LIST;
	}

	/**
	 * Evaluates one expression and returns its single result, or null when it produced none, more
	 * than one, or threw a RuntimeException, which is logged and swallowed.
	 */
	public JSObject eval(String url, Expression expression, BufferedScanner lexer, JSObject localScope, JSObject thisScope) {
		ScopeFrame frame = new ScopeFrame(url, lexer, localScope, thisScope);
		int top = size();
		try {
			expression.traverse(this, frame);
			return pop(top);
		} catch (RuntimeException e) {
			Debug.debug(e);
			return null;
		}
	}

	/**
	 * Returns false without using any argument.
	 */
	public boolean resolveParameters(BufferedScanner lexer, JSObject scope, String name, FunctionExpression function, JSDoc fDoc, boolean overwrite) {
		return false;
	}

	/**
	 * Callers record this height before a traversal and pass it to pop or reset afterwards.
	 */
	protected int size() {
		return count;
	}

	/**
	 * Null entries are allowed (NullLiteral pushes one). Growth example: with ten full cells and
	 * count 10, a new array of 20 is allocated and the ten entries copied.
	 */
	protected void push(JSObject object) {
		if (items == null) {
			items = new JSObject[10];
		} else if (count >= items.length) {
			JSObject[] temp = new JSObject[count + 10];
			System.arraycopy(items, 0, temp, 0, count);
			items = temp;
		}
		items[count++] = object;
	}

	/**
	 * Returns a result only when exactly one entry was pushed since top. Example: top 3, count 4
	 * gives count 3 and returns items[3]. With count equal to top nothing was pushed and null is
	 * returned; with count 6 the surplus is dropped by truncating to top and null is returned. A
	 * count below top means an entry was popped too often and throws.
	 */
	protected JSObject pop(int top) {
		if (top + 1 == count) {
			count--;
			return items[count];
		} else if (count < top) {
			throw new IllegalStateException("Stack Point: " + count + " - " + top); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			count = top;
		}
		return null;
	}

	/**
	 * Discards entries above top without returning any; like pop it throws when the stack is
	 * already below top.
	 */
	protected void reset(int top) {
		if (count > top) {
			count = top;
		} else if (count < top) {
			throw new IllegalStateException("Stack Point: " + count + " - " + top); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Returns the object in the scope's slot for key, creating it lazily through
	 * scope.createProperty when the slot holds none and caching the created object in the slot. No
	 * slot means null.
	 */
	protected JSObject getProperty(Frame frame, JSObject scope, String key) {
		ISlot slot = scope.getSlot(key);
		if (slot != null) {
			JSObject obj = slot.getObject();
			if (obj == null) {
				obj = scope.createProperty(((ScopeFrame) frame).localScope, key);
				if (obj != null) {
					slot.setObject(obj);
				}
			}
			return obj;
		}
		return null;
	}

	/**
	 * Writes value under key, and records the source url and range unless they already exist and
	 * overwrite is false. The write is skipped only when overwrite is false, a slot already exists
	 * and value is null, so a known value is never replaced by null. The returned slot is re-read
	 * after the write.
	 */
	protected ISlot setProperty(ScopeFrame frame, ASTNode node, JSObject scope, String key, JSObject value, boolean overwrite) {
		ISlot nm = scope.getSlot(key);
		if (overwrite || nm == null || value != null) {
			scope.setProperty(key, value);
		}
		ISlot st = scope.getSlot(key);
		if (st != null && (overwrite || st.getData(ISlot.P_SOURCE) == null)) {
			st.setData(ISlot.P_SOURCE, frame.url);
			// Range example: lexer source offset 100 and node span 5..20 store Point(105, 120);
			// without a lexer the offset is 0.
			if (node != null && (overwrite || st.getData(ISlot.P_RANGE) == null)) {
				int offset = 0;
				if (frame.lexer != null) {
					offset = frame.lexer.getSourceOffset();
				}
				st.setData(ISlot.P_RANGE, new Point(offset + node.sourceStart, offset + node.sourceEnd));
			} else {
				// Reached when node is null, or when a range exists and overwrite is false; either
				// way the stored range is removed.
				st.removeData(ISlot.P_RANGE);
			}
		}
		return st;
	}

	/**
	 * Looks up the constructor function named key (for example "Number") in the local scope,
	 * constructs an instance and stores value as its value. Returns null when no slot exists, when
	 * the slot holds a non-function (logged as a warning), or when construct returns null.
	 */
	protected JSObject create(Frame frame, String key, Object value) {
		JSObject scope = ((ScopeFrame) frame).localScope;
		ISlot slot = scope.getSlot(key);
		if (slot != null) {
			JSObject obj = slot.getObject();
			if (obj instanceof JSFunction) {
				obj = ((JSFunction) obj).construct(context, scope, null);
				if (obj != null) {
					obj.setValue(value);
				}
				return obj;
			} else {
				Debug.warn(new StringBuffer("The property {").append(key).append("} of {").append(scope.getClassName()).append("} is not function").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			}
		}
		return null;
	}

	/**
	 * Returns null, which makes visit(InvokeExpression) fall back to JSFunction.invoke.
	 */
	protected JSObject invoke(JSFunction function, Expression[] args, Frame frame) {
		return null;
	}

	/**
	 * Used by eval(Assignment) when create cannot build an "Object" instance, so an intermediate
	 * member still gets an object.
	 */
	private JSObject createObject(String key) {
		Debug.warn("Should not happend!"); //$NON-NLS-1$
		return new ObjectImpl();
	}

	/**
	 * Functions never match, even when their class name equals type; null never matches.
	 */
	protected boolean isTypeOf(JSObject object, String type) {
		return object != null && !(object instanceof JSFunction) && type.equals(object.getClassName());
	}

	/**
	 * Evaluates exp and returns a two-element array: the value and, when offset is positive and
	 * the value is a ScriptFunction, the JSDocImpl attached to that function at offset. An invoked
	 * function expression is evaluated inline instead of being traversed as a call.
	 */
	protected Object[] eval(Expression exp, Frame frame, int offset) {
		int top = size();
		JSObject value = null;
		boolean func = false;
		Object[] results = new Object[2];
		if (exp instanceof InvokeExpression) {
			InvokeExpression inv = (InvokeExpression) exp;
			Expression rec = inv.receiver;
			if (rec instanceof FunctionExpression) {
				func = true;
				FunctionExpression fun = (FunctionExpression) rec;
				Block block = fun.body;
				// A function expression with an empty body is not traversed at all, so value stays
				// null.
				if (block != null && block.statements != null && block.statements.length > 0) {
					JSObject scope = null;
					// _scope starts null and is later used to save the caller's this scope during
					// a "new" invocation.
					JSObject _scope = scope;
					ScopeFrame _frame = (ScopeFrame) frame;
					scope = _frame.localScope;
					// The body runs in a fresh local scope whose prototype is the caller's scope,
					// so its variables stay out of the caller's scope while outer names still
					// resolve through the prototype.
					_frame.localScope = new ObjectImpl();
					_frame.localScope.setPrototype(scope);
					// OperatorIds.NEW: "new" invocation
					if (OperatorIds.NEW == inv.getOperator()) {
						// For "new", a fresh object becomes this, and it is the result unless a
						// return with an expression replaces it.
						_scope = _frame.thisScope;
						value = new ObjectImpl();
						_frame.thisScope = value;
					}
					Statement[] statements = block.statements;
					// The first return with an expression supplies the value and ends the loop;
					// returns without one are skipped and later statements still run.
					for (int j = 0; j < statements.length; ++j) {
						Statement st = statements[j];
						if (st instanceof ReturnStatement) {
							ReturnStatement r = (ReturnStatement) st;
							if (r.expression != null) {
								int _top = size();
								r.expression.traverse(this, frame);
								value = pop(_top);
								break;
							}
						} else {
							st.traverse(this, frame);
						}
					}
					// The caller's scopes must be restored before anything else uses the frame,
					// since the frame is shared with the enclosing traversal.
					_frame.localScope = scope;
					if (OperatorIds.NEW == inv.getOperator()) {
						_frame.thisScope = _scope;
					}
				}
				// Drops anything the body statements left on the stack.
				reset(top);
			}
		}
		if (!func) {
			exp.traverse(this, frame);
			value = pop(top);
		}
		if (offset > 0 && value instanceof ScriptFunction) {
			ScopeFrame f = (ScopeFrame) frame;
			JSDocImpl doc = new JSDocImpl(offset, f.lexer);
			ScriptFunction fun = (ScriptFunction) value;
			fun.setDocument(doc);
			results[1] = doc;
		}
		results[0] = value;
		return results;
	}

	/**
	 * Handles a chained assignment such as a = b.c = expr: every left-hand side is collected, the
	 * innermost right-hand side is evaluated once, and its result is stored at each target.
	 * Returns that result.
	 */
	protected JSObject eval(Assignment assignment, Frame frame, int offset) {
		JSDoc doc = null;
		JSObject object = null;
		List lhses = new ArrayList();
		lhses.add(assignment.lhs);
		Expression exp = assignment.expression;
		while (exp instanceof Assignment) {
			Assignment a = (Assignment) exp;
			lhses.add(a.lhs);
			exp = a.expression;
		}
		List list = new ArrayList();
		// The loop's count is the number of left-hand sides and shadows the stack-height field.
		for (int i = 0, count = lhses.size(); i < count; ++i) {
			list.clear();
			boolean skip = false;
			Expression item = (Expression) lhses.get(i);
			// collect the member chain of the left-hand side, innermost member first
			while (item != null) {
				if (item instanceof IdentifierReference || item instanceof ThisReference) {
					// Assignments visited directly pass offset -1; the position of the first
					// target's root is then used for doc comments.
					if (i == 0 && offset == -1) {
						offset = item.sourceStart;
					}
					list.add(item);
					break;
				} else if (item.getOperator() == OperatorIds.INDEX && item instanceof InvokeExpression) {
					InvokeExpression invoke = (InvokeExpression) item;
					if (invoke.arguments == null || invoke.arguments.length != 1) {
						skip = true;
						break;
					}
					list.add(invoke.arguments[0]);
					item = invoke.receiver;
				} else if (item.getOperator() == OperatorIds.MEMBER && item instanceof BinaryExpression) {
					BinaryExpression binary = (BinaryExpression) item;
					if (binary.right instanceof IdentifierReference) {
						list.add(binary.right);
						item = binary.left;
					} else {
						skip = true;
						break;
					}
				} else {
					skip = true;
					break;
				}
			}
			// The right-hand side is evaluated only on the first pass and reused for the other
			// targets.
			if (i == 0 && exp != null) {
				Object[] _value = eval(exp, frame, offset);
				if (_value != null) {
					object = (JSObject) _value[0];
					doc = (JSDoc) _value[1];
				}
			}
			if (!skip && list.size() > 0) {
				JSObject scope = null;
				int j = list.size() - 1;
				ScopeFrame _frame = (ScopeFrame) frame;
				Expression member = (Expression) list.get(j);
				// An identifier root is resolved in the local scope and stays in the list as the
				// first key. A "this" root is dropped and the this scope used, but only if a
				// member follows, so a bare "this = x" assigns nothing.
				if (member instanceof IdentifierReference) {
					scope = _frame.localScope;
				} else if (member instanceof ThisReference) {
					if (j > 0) {
						--j;
						scope = _frame.thisScope;
					}
				}
				while (scope != null && j >= 0) {
					String key = null;
					member = (Expression) list.get(j--);
					if (member instanceof IdentifierReference) {
						key = new String(((IdentifierReference) member).token);
					} else {
						int top = size();
						member.traverse(this, frame);
						JSObject obj = pop(top);
						if (isTypeOf(obj, "String")) { //$NON-NLS-1$
							Object data = obj.getValue();
							if (data instanceof String) {
								key = (String) data;
							}
						}
					}
					if (key != null) {
						// j below zero means key is the last member, which receives the value.
						// overwrite is false, so an existing value is kept when the right-hand
						// side gave null.
						if (j < 0) {
							ISlot slot = setProperty(_frame, member, scope, key, object, false);
							// Doc comments are attached only for a positive offset and only when
							// the slot has none, reusing the function's doc if eval produced one.
							if (offset > 0 && slot != null && slot.getData(ISlot.P_COMMENT) == null) {
								if (doc == null) {
									doc = new JSDocImpl(offset, _frame.lexer);
								}
								slot.setData(ISlot.P_COMMENT, doc);
							}
							continue;
						} else {
							// Missing intermediate members are created as Object instances and
							// stored, so a.b.c = 1 creates a.b when absent and continues from it.
							JSObject o = getProperty(frame, scope, key);
							if (o == null) {
								o = create(frame, "Object", null); //$NON-NLS-1$
								if (o == null) {
									o = createObject(key);
								}
								setProperty(_frame, member, scope, key, o, false);
							}
							scope = o;
						}
					} else {
						break;
					}
				}
			}
		}
		return object;
	}

	// Statement

	public boolean visit(Block block, Frame frame) {
		// Statement visitors push nothing and return false; among statements only VariableBinding
		// records anything.
		return false;
	}

	public boolean visit(BreakStatement statement, Frame frame) {
		return false;
	}

	public boolean visit(CaseStatement statement, Frame frame) {
		return false;
	}

	public boolean visit(CompilationUnitDeclaration unit, Frame frame) {
		return false;
	}

	public boolean visit(ContinueStatement statement, Frame frame) {
		return false;
	}

	public boolean visit(DefaultXMLNSStatement statement, Frame frame) {
		return false;
	}

	public boolean visit(DoStatement statement, Frame frame) {
		return false;
	}

	public boolean visit(EmptyStatement statement, Frame frame) {
		return false;
	}

	public boolean visit(ExpressionStatement statement, Frame frame) {
		return false;
	}

	public boolean visit(ForStatement statement, Frame frame) {
		return false;
	}

	public boolean visit(FunctionDeclaration declaration, Frame frame) {
		return false;
	}

	public boolean visit(IfStatement statement, Frame frame) {
		return false;
	}

	public boolean visit(ImportStatement statement, Frame frame) {
		return false;
	}

	public boolean visit(LabelStatement statement, Frame frame) {
		return false;
	}

	public boolean visit(NamespaceDeclaration namespace, Frame frame) {
		return false;
	}

	public boolean visit(PackageDeclaration declaration, Frame frame) {
		return false;
	}

	public boolean visit(Parameter parameter, Frame frame) {
		return false;
	}

	public boolean visit(PragmaStatement statement, Frame frame) {
		return false;
	}

	public boolean visit(ReturnStatement returnStatement, Frame frame) {
		return false;
	}

	public boolean visit(SwitchStatement statement, Frame frame) {
		return false;
	}

	public boolean visit(ThrowStatement statement, Frame frame) {
		return false;
	}

	public boolean visit(TryStatement statement, Frame frame) {
		return false;
	}

	public boolean visit(TypeDeclaration declaration, Frame frame) {
		return false;
	}

	public boolean visit(UseStatement statement, Frame frame) {
		return false;
	}

	/**
	 * Evaluates the initializer with the binding's start as doc offset and stores the result in
	 * the local scope with overwrite true, so a redeclaration replaces the previous value, even
	 * with null. A chained initializer goes through eval(Assignment), which returns no doc, so a
	 * fresh one is made here.
	 */
	public boolean visit(VariableBinding binding, Frame frame) {
		JSDoc doc = null;
		JSObject object = null;
		Expression exp = binding.initializer;
		if (exp instanceof Assignment) {
			object = eval((Assignment) exp, frame, binding.sourceStart);
		} else if (exp != null) {
			Object[] _value = eval(exp, frame, binding.sourceStart);
			if (_value != null) {
				object = (JSObject) _value[0];
				doc = (JSDoc) _value[1];
			}
		}
		ScopeFrame f = (ScopeFrame) frame;
		ISlot slot = setProperty(f, binding, f.localScope, new String(binding.name), object, true);
		if (slot != null && slot.getData(ISlot.P_COMMENT) == null) {
			if (doc == null) {
				doc = new JSDocImpl(binding.sourceStart, ((ScopeFrame) frame).lexer);
			}
			slot.setData(ISlot.P_COMMENT, doc);
		}
		return false;
	}

	public boolean visit(WhileStatement statement, Frame frame) {
		return false;
	}

	public boolean visit(WithStatement statement, Frame frame) {
		return false;
	}

	// Expression

	public boolean visit(ArrayInitializer initializer, Frame frame) {
		Object object = null;
		Expression[] exps = initializer.expressions;
		if (exps != null && exps.length > 0) {
			Expression exp = exps[0];
			if (exp != null) {
				int top = size();
				exp.traverse(this, frame);
				JSObject value = pop(top);
				if (value != null) {
					object = value;
					if (value instanceof JSFunction) {
						object = "Function"; //$NON-NLS-1$
					} else if (!"Array".equals(value.getClassName())) { //$NON-NLS-1$
						object = value.getClassName();
					}
				}
			}
		}
		JSObject obj = create(frame, "Array", object); //$NON-NLS-1$
		if (obj != null)
			push(obj);
		return false;
	}

	/**
	 * Offset -1 makes eval take the doc position from the first target's root.
	 */
	public boolean visit(Assignment assignment, Frame frame) {
		eval(assignment, frame, -1);
		return false;
	}

	/**
	 * Produces a typed placeholder for a binary expression; operators not listed below default to
	 * "Boolean". value stays null, so the result carries only its type.
	 */
	public boolean visit(BinaryExpression binary, Frame frame) {
		Object value = null;
		String type = "Boolean"; //$NON-NLS-1$
		switch (binary.getOperator()) {
		case OperatorIds.OR_OR:
			// yields the first operand that evaluates to an object
			if (!(binary.left instanceof BooleanLiteral) && !(binary.right instanceof BooleanLiteral)) {
				int top = size();
				binary.left.traverse(this, frame);
				JSObject obj = pop(top);
				if (obj == null) {
					binary.right.traverse(this, frame);
					obj = pop(top);
				}
				if (obj != null) {
					push(obj);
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
			type = "Number"; //$NON-NLS-1$
			break;

		// "+" is String by default, Number for two number literals, and also Number when neither
		// side is a string literal and both evaluate to Number objects, as in x + 1 with x a
		// Number.
		case OperatorIds.PLUS:
			type = "String"; //$NON-NLS-1$
			if (binary.left instanceof NumberLiteral && binary.right instanceof NumberLiteral) {
				type = "Number"; //$NON-NLS-1$
			} else if (!(binary.left instanceof StringLiteral) && !(binary.right instanceof StringLiteral)) {
				int top = size();
				binary.left.traverse(this, frame);
				JSObject obj = pop(top);
				if (isTypeOf(obj, "Number")) { //$NON-NLS-1$
					binary.right.traverse(this, frame);
					obj = pop(top);
					if (isTypeOf(obj, "Number")) { //$NON-NLS-1$
						type = "Number"; //$NON-NLS-1$
					}
				}
			}
			break;

		case OperatorIds.MEMBER:
			// member access: left.right
			if (binary.right instanceof IdentifierReference) {
				int top = size();
				binary.left.traverse(this, frame);
				JSObject o = pop(top);
				if (o != null) {
					JSObject obj = getProperty(frame, o, new String(((IdentifierReference) binary.right).token));
					if (obj != null) {
						push(obj);
					}
				}
			}
			return false;

		}
		JSObject object = create(frame, type, value);
		if (object != null)
			push(object);
		return false;
	}

	public boolean visit(BooleanLiteral booleans, Frame frame) {
		JSObject object = create(frame, "Boolean", (booleans.value ? Boolean.TRUE : Boolean.FALSE)); //$NON-NLS-1$
		if (object != null)
			push(object);
		return false;
	}

	/**
	 * Throws on every call.
	 */
	public boolean visit(CompoundAssignment assignment, Frame frame) {
		throw new UnsupportedOperationException("Should not be called"); //$NON-NLS-1$
	}

	/**
	 * The condition is never evaluated: the true branch is tried first and the false branch only
	 * when the true branch pushed nothing.
	 */
	public boolean visit(ConditionalExpression expression, Frame frame) {
		int top = size();
		expression.valueIfTrue.traverse(this, frame);
		if (top == size()) {
			expression.valueIfFalse.traverse(this, frame);
		}
		return false;
	}

	public boolean visit(FieldLiteral literal, Frame frame) {
		return false;
	}

	/**
	 * Pushes a ScriptFunction for the expression, closing over the current local scope and
	 * inheriting that scope's Function prototype.
	 */
	public boolean visit(FunctionExpression expression, Frame frame) {
		ScopeFrame f = (ScopeFrame) frame;
		BufferedScanner lexer = f.lexer;
		JSObject scope = f.localScope;
		JSObject array = new ScriptFunction(f.url, expression, lexer);
		array.setParentScope(scope);
		array.setPrototype(Context.getFunctionPrototype(scope));
		push(array);
		return false;
	}

	/**
	 * Names are resolved only through the local scope; an unknown name pushes nothing.
	 */
	public boolean visit(IdentifierReference exp, Frame frame) {
		ScopeFrame f = (ScopeFrame) frame;
		String key = new String(exp.token);
		JSObject object = getProperty(frame, f.localScope, key);
		if (object != null) {
			push(object);
		}
		return false;
	}

	/**
	 * Evaluates the receiver first; a receiver with no result pushes nothing whatever the
	 * operator.
	 */
	public boolean visit(InvokeExpression invoke, Frame frame) {
		int top = size();
		invoke.receiver.traverse(this, frame);
		JSObject receiver = pop(top);
		if (receiver != null) {
			Expression[] args = invoke.arguments;
			switch (invoke.getOperator()) {
			case OperatorIds.INDEX:
				// indexed access: receiver[key]
				if (args != null && args.length == 1) {
					int _top = size();
					args[0].traverse(this, frame);
					JSObject key = pop(_top);
					if (isTypeOf(key, "String")) { //$NON-NLS-1$
						Object data = key.getValue();
						if (data instanceof String) {
							JSObject obj = getProperty(frame, receiver, (String) data);
							if (obj != null) {
								push(obj);
							}
						}
						break;
					}
				}
				// The receiver's value describes its elements: a JSObject value is pushed as-is, a
				// String value is taken as a type name to construct. Example: an array built from
				// [1] has value "Number", so arr[0] yields a new Number.
				Object value = receiver.getValue();
				if (value instanceof JSObject) {
					push((JSObject) value);
				} else {
					if (value instanceof String) {
						JSObject obj = create(frame, (String) value, null);
						if (obj != null) {
							push(obj);
						}
					}
				}
				break;

			case OperatorIds.NEW:
				// new receiver(...)
				if (receiver instanceof JSFunction) {
					// Constructor arguments are not evaluated; construct receives null.
					JSObject obj = ((JSFunction) receiver).construct(context, ((ScopeFrame) frame).localScope, null);
					if (obj != null) {
						push(obj);
					}
				} else {
					Debug.warn("The expression is not function"); //$NON-NLS-1$
				}
				break;

			case OperatorIds.CALL:
				// plain call: receiver(...)
				if (receiver instanceof JSFunction) {
					JSFunction function = (JSFunction) receiver;
					// The invoke hook is tried first; when it gives null the function's own invoke
					// is called with null arguments.
					JSObject object = invoke(function, args, frame);
					if (object == null) {
						object = function.invoke(context, ((ScopeFrame) frame).localScope, null);
					}
					if (object != null) {
						push(object);
					}
				} else {
					Debug.warn("The expression is not function"); //$NON-NLS-1$
				}
				break;
			}
		}
		return false;
	}

	public boolean visit(NullLiteral literal, Frame frame) {
		// Pushing null keeps the height accounting intact, so a caller's pop returns null for this
		// entry.
		push(null);
		return false;
	}

	public boolean visit(NumberLiteral nl, Frame frame) {
		// The value is a Double when the source text parses as one, otherwise the raw source
		// string is kept.
		Object value = new String(nl.source());
		try {
			value = new Double(Double.parseDouble((String) value));
		} catch (NumberFormatException e) {
			// ignore
		}
		JSObject object = create(frame, "Number", value); //$NON-NLS-1$
		if (object != null)
			push(object);
		return false;
	}

	/**
	 * Builds an object with the scope's Object prototype and one property per field, keyed by an
	 * identifier token or the string literal's source; other field forms and non-field entries are
	 * skipped.
	 */
	public boolean visit(ObjectInitializer initializer, Frame frame) {
		ScopeFrame f = (ScopeFrame) frame;
		JSObject object = new ObjectImpl();
		object.setPrototype(Context.getObjectPrototype(f.localScope));
		Expression[] exps = initializer.expressions;
		if (exps == null) {
			push(object);
			return false;
		}
		int top = size();
		for (int i = 0; i < exps.length; ++i) {
			if ((Object) exps[i] instanceof FieldLiteral) {
				String key = null;
				FieldLiteral field = (FieldLiteral) (Object) exps[i];
				if (field.field instanceof IdentifierReference) {
					key = new String(((IdentifierReference) field.field).token);
				} else if (field.field instanceof StringLiteral) {
					key = new String(((StringLiteral) field.field).source());
				}
				if (key != null) {
					JSDocImpl doc = null;
					JSObject value = null;
					if (field.value != null) {
						// Field values are popped against the height saved before the loop, so
						// each field starts from the same height.
						field.value.traverse(this, frame);
						value = pop(top);
						if (value instanceof ScriptFunction) {
							doc = new JSDocImpl(field.field.sourceStart, f.lexer);
							((ScriptFunction) value).setDocument(doc);
						}
					}
					// overwrite is true, so a repeated key replaces the earlier value; a
					// ScriptFunction value gets a doc at the field's position, reused as the slot
					// comment.
					ISlot slot = setProperty(f, field.field, object, key, value, true);
					if (slot != null && slot.getData(ISlot.P_COMMENT) == null) {
						if (doc == null) {
							doc = new JSDocImpl(field.field.sourceStart, f.lexer);
						}
						slot.setData(ISlot.P_COMMENT, doc);
					}
				}
			}
		}
		// Discards any leftovers before pushing the object as the single result.
		reset(top);
		push(object);
		return false;
	}

	public boolean visit(PrefixExpression expression, Frame frame) {
		// The operand is not evaluated; the result is always a Number placeholder.
		JSObject obj = create(frame, "Number", null); //$NON-NLS-1$
		if (obj != null) {
			push(obj);
		}
		return false;
	}

	public boolean visit(PostfixExpression expression, Frame frame) {
		JSObject obj = create(frame, "Number", null); //$NON-NLS-1$
		if (obj != null) {
			push(obj);
		}
		return false;
	}

	public boolean visit(QualifiedExpressionReference expression, Frame frame) {
		// Pushes nothing.
		return false;
	}

	public boolean visit(RegExpLiteral regexp, Frame frame) {
		JSObject object = create(frame, "RegExp", null); //$NON-NLS-1$
		if (object != null)
			push(object);
		return false;
	}

	public boolean visit(StringLiteral literal, Frame frame) {
		// The value is the literal's source text.
		JSObject object = create(frame, "String", new String(literal.source())); //$NON-NLS-1$
		if (object != null)
			push(object);
		return false;
	}

	public boolean visit(SuperExpression expression, Frame frame) {
		// Throws on every call.
		throw new UnsupportedOperationException();
	}

	public boolean visit(SuperReference reference, Frame frame) {
		// Pushes the this scope, the same object ThisReference pushes.
		push(((ScopeFrame) frame).thisScope);
		return false;
	}

	public boolean visit(ThisReference reference, Frame frame) {
		push(((ScopeFrame) frame).thisScope);
		return false;
	}

	/**
	 * Maps the operator to a result type without evaluating the operand; operators not listed push
	 * nothing.
	 */
	public boolean visit(UnaryExpression expression, Frame frame) {
		String type = null;
		switch (expression.getOperator()) {
		case OperatorIds.NOT:
		case OperatorIds.DELETE:
		case OperatorIds.VOID:
			type = "Boolean"; //$NON-NLS-1$
			break;
		case OperatorIds.TWIDDLE:
		case OperatorIds.MINUS:
		case OperatorIds.PLUS:
		case OperatorIds.PLUS_PLUS:
		case OperatorIds.MINUS_MINUS:
			type = "Number"; //$NON-NLS-1$
			break;
		case OperatorIds.TYPEOF:
			type = "String"; //$NON-NLS-1$
			break;
		}
		if (type != null) {
			JSObject object = create(frame, type, null);
			if (object != null) {
				push(object);
			}
		}
		return false;
	}

	public boolean visit(Wildcard wildcard, Frame frame) {
		// Throws on every call.
		throw new UnsupportedOperationException();
	}

	/**
	 * Mutable traversal state shared by every visitor during one evaluation; eval(Expression,
	 * Frame, int) replaces localScope and thisScope while evaluating an invoked function body and
	 * puts them back afterwards.
	 */
	protected static final class ScopeFrame extends Frame {
		public BufferedScanner lexer;
		public String url;
		public JSObject localScope;
		public JSObject thisScope;

		public ScopeFrame(String url, BufferedScanner lexer, JSObject localScope, JSObject thisScope) {
			this.url = url;
			this.lexer = lexer;
			this.localScope = localScope;
			this.thisScope = thisScope;
		}

	}
}
