/*
 * Evaluates call, construction and index-access expressions to model objects and pushes each
 * result on the evaluator's stack. The ext, jQuery and yui hooks may claim a node first. Otherwise
 * the receiver is evaluated, and the operator chooses between invoking, constructing or a property
 * lookup. When a call yields nothing, a JSDoc comment on the receiver's slot can supply the result
 * types.
 */
package com.rallemex.js.parser;

import com.rallemex.as.internal.compiler.ast.BinaryExpression;
import com.rallemex.as.internal.compiler.ast.Expression;
import com.rallemex.as.internal.compiler.ast.InvokeExpression;
import com.rallemex.as.internal.compiler.lookup.Frame;
import com.rallemex.js.model.Context;
import com.rallemex.js.model.ISlot;
import com.rallemex.js.model.JSDoc;
import com.rallemex.js.model.JSFunction;
import com.rallemex.js.model.JSObject;
import com.rallemex.js.model.ScriptFunction;
import com.rallemex.util.Debug;

import java.util.ArrayList;
import java.util.List;

public class ExpressionEvaluator3 extends ExpressionEvaluator2 {
	/**
	 * Objects registered through addCaller; the copy constructor takes them over, so a nested
	 * evaluator answers contains the same way as the one it was built from.
	 */
	private List callers = new ArrayList();
	
	public ExpressionEvaluator3(Context context) {
		super(context);
	}
	
	public ExpressionEvaluator3(ExpressionEvaluator3 p) {
		super(p.context);
		callers.addAll(p.callers);
	}
	
	public boolean visit(InvokeExpression node, Frame scope) {
		JSObject local = functionScope;
		if (ext(node, scope)) {
			// If ext switched functionScope to a function, it is replaced by an instance
			// constructed from that function in fLocalScope, so later lookups see an object
			// instead of the constructor.
			if (local != functionScope && functionScope instanceof JSFunction) {
				functionScope = ((JSFunction)functionScope).construct(context, fLocalScope, null);
			}
			return false;
		}

		if (jQuery(node, scope))
			return false;
		if (yui(node, scope))
			return false;

		// The stack size is noted before the traversal and passed to pop, tying the popped value
		// to this receiver; lastSlot is read at once so it still describes the receiver.
		int state = size();
		node.receiver.traverse(this, scope);
		ISlot slot = this.lastSlot;
		JSObject receiver = pop(state);
		if (receiver == null)
			return false;

		Expression[] arguments = node.arguments;
		switch (node.getOperator()) {
		case 0: // call
		case 50: // new
			if (isFunctionExt(receiver)) {
				JSFunction function = (JSFunction)receiver;
				JSObject scoped = fLocalScope;
				// For a member call such as a.b(x), the left side a is evaluated and becomes the
				// call's scope; if that yields null, control falls through to the ScriptFunction
				// and JSFunction cases below.
				Expression r = node.receiver;
				if (r instanceof BinaryExpression) {
					BinaryExpression binaryExpression = (BinaryExpression)r;
					state = size();
					binaryExpression.left.traverse(this, scope);
					scoped = pop(state);
				}
				if (scoped != null) {
					JSObject[] args = null;
					// Each argument is evaluated against the same saved size, so each pop takes
					// only that argument's value; with no arguments args stays null.
					if (arguments != null && arguments.length > 0) {
						state = size();
						args = new JSObject[arguments.length];
						for (int p = 0; p < arguments.length; p++) {
							arguments[p].traverse(this, scope);
							args[p] = pop(state);
						}
						reset(state);
					}
					JSObject obj;
					if (0 == node.getOperator())
						obj = function.invoke(context, scoped, args);
					else
						obj = function.construct(context, scoped, args);
					if (obj != null)
						push(obj);
					break;
				}
			}
			if (receiver instanceof ScriptFunction) {
				ScriptFunction function = (ScriptFunction)receiver;
				if (0 == node.getOperator()) {
					// A null result on a slot that still holds this function falls back to the
					// slot's JSDoc, unless it is the function's own document, and resolves the
					// types it declares.
					if (function.invoke(context, fLocalScope, null, this) == null
							&& slot != null && slot.getObject() == function) {
						Object comment = slot.getData(ISlot.P_COMMENT);
						if (comment instanceof JSDoc) {
							JSDoc comments = (JSDoc)comment;
							if (comments != getDocument(function)) {
								String[] types = comments.getTypes();
								if (types != null) {
									ScriptFunction.resolve(context, fLocalScope, types, comments.getNamespace());
								}
							}
						}
					}
				} else {
					JSObject obj = function.construct(context, fLocalScope, null, this);
					if (obj != null) {
						push(obj);
						construct(function, obj, arguments);
					}
				}
				break;
			}

			if (receiver instanceof JSFunction) {
				JSFunction function = (JSFunction) receiver;
				if (0 == node.getOperator()) {
					// The invoke helper, which gets the argument expressions, is tried first; only
					// if it returns null is the function invoked without arguments, and after that
					// the slot's JSDoc types are resolved as the result.
					JSObject obj = invoke(function, arguments, scope);
					if (obj == null) {
						obj = function.invoke(context, fLocalScope, null);
						if (obj == null && slot != null
								&& slot.getObject() == function) {
							Object comment = slot.getData(ISlot.P_COMMENT);
							if (comment instanceof JSDoc) {
								JSDoc comments = (JSDoc) comment;
								if (comments != getDocument(function)) {
									String[] types = comments.getTypes();
									if (types != null) {
										obj = ScriptFunction.resolve(context,
												fLocalScope, types, comments
														.getNamespace());
									}
								}
							}
						}
					}
					if (obj != null)
						push(obj);
				} else {
					JSObject obj = function.construct(context, fLocalScope,
							null);
					if (obj != null) {
						push(obj);
						construct(function, obj, arguments);
					}
				}
			} else
				Debug.warn("The expression is not function");
			break;
		case 46: { // index access
			// For a["x"] the single argument evaluates to a String-typed object and "x" is looked
			// up on the receiver; any String-typed key ends this case, whether or not the property
			// is found.
			if (arguments != null && arguments.length == 1) {
				state = size();
				arguments[0].traverse(this, scope);
				JSObject arg = pop(state);
				if (isTypeOf(arg, "String")) {
					Object key = arg.getValue();
					if (key instanceof String) {
						JSObject child = getProperty(receiver, (String)key);
						if (child != null)
							push(child);
					}
					break;
				}
			}
			Object primitive = receiver.getValue();
			if (primitive instanceof JSObject) {
				push((JSObject)primitive);
			} else if (primitive instanceof String) {
				JSObject stringObj = create((String)primitive, null);
				if (stringObj != null)
					push(stringObj);
			}
			break;
		}
		}
		return false;
	}

	public void addCaller(JSObject caller) {
		callers.add(caller);
	}

	public boolean contains (JSObject caller) {
		return callers.contains(caller);
	}
}
