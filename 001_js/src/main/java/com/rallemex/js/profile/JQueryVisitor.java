/*
 * Adapts JSVisitor to jQuery sources. A unit that is nothing but a call to a function expression,
 * such as (function($){})(jQuery), is entered by walking only that function's body. Calls to
 * extend on a receiver that isNamespace matches as jQuery.fn or $.fn copy the slots of their
 * object arguments into a target instead of being handled as ordinary calls. Values move through
 * the inherited value stack: each argument is traversed, read back with pop from a recorded size,
 * and the stack is reset once all sources are merged. If statements are descended into only at
 * global scope.
 */
package com.rallemex.js.profile;

import com.rallemex.as.core.compiler.CharOperation;
import com.rallemex.as.internal.compiler.ast.BinaryExpression;
import com.rallemex.as.internal.compiler.ast.CompilationUnitDeclaration;
import com.rallemex.as.internal.compiler.ast.Expression;
import com.rallemex.as.internal.compiler.ast.ExpressionStatement;
import com.rallemex.as.internal.compiler.ast.FunctionExpression;
import com.rallemex.as.internal.compiler.ast.IdentifierReference;
import com.rallemex.as.internal.compiler.ast.IfStatement;
import com.rallemex.as.internal.compiler.ast.InvokeExpression;
import com.rallemex.as.internal.compiler.ast.Statement;
import com.rallemex.as.internal.compiler.lookup.Frame;
import com.rallemex.as.internal.compiler.parser.BufferedScanner;
import com.rallemex.js.model.JSDoc;
import com.rallemex.js.model.JSObject;
import com.rallemex.js.model.ObjectImpl;

import java.util.Map;
import java.util.Set;

public class JQueryVisitor extends JSVisitor {

	/**
	 * Identifier tokens are compared with CharOperation.equals against AST tokens; F_extend, used
	 * below, comes from the superclass.
	 */
	public static final char[] NS_$ = new char[]{'$'};
	public static final String jQuery = "jQuery";
	public static final char[] NS_jQuery = jQuery.toCharArray();
	public static final char[] NS_fn = String.valueOf("fn").toCharArray();
	public static final char[] F_each = String.valueOf("each").toCharArray();
	
	/**
	 * Documentation blocks scanned by this visitor are modelled as JQueryDoc of the given type.
	 */
	protected JSDoc createDoc(int type, BufferedScanner doc){
		return new JQueryDoc(type, doc);
	}
	
	protected boolean checkDocument(){
		return true;
	}
	
	/**
	 * The branches of an if are walked only while the local scope is the global scope, so
	 * conditionals met inside a nested scope are skipped.
	 */
	public boolean visit(IfStatement visitor, Frame frame){
		return (globalScope == localScope);
	}
	
	/**
	 * <code>(function($){})(jQuery);</code>
	 * 
	 */
	public boolean visit(CompilationUnitDeclaration visitor, Frame frame){
		// Only one exact shape is unwrapped: a single statement holding a single invocation of a
		// function expression that has a body. Returning false then stops the default walk, so the
		// body is not visited a second time. Any other non-null statement list returns true for
		// normal traversal, and a null list returns false.
		Statement[] statements = visitor.statements;
		if(statements != null){
			if(statements.length == 1){
				Statement statement = statements[0];
				if(statement instanceof ExpressionStatement){
					Expression[] exps = ((ExpressionStatement)statement).expressions;
					if(exps != null && exps.length == 1){
						Expression exp = exps[0];
						if(exp instanceof InvokeExpression){
							Expression receiver = ((InvokeExpression)exp).receiver;
							if(receiver instanceof FunctionExpression){
								FunctionExpression fun = (FunctionExpression)receiver;
								if(fun.body != null){
									fun.body.traverseBody(this, frame);
									return false;
								}
							}
						}
					}
				}
			}
			return true;
		}
		return false;
	}
	
	/** <pre>
	 * <code>$.fn.extend({ 
	 *   each : function(callback, args) {} });</code>
	 * <code>jQuery.extend({ 
	 *   jQuery : function(constructor) {} });</code>
	 * </pre>
	 */
	public boolean visit(InvokeExpression visitor, Frame frame){
		// Example: $.fn.extend({each: f}) has one argument, so the target is the prototype of the
		// global jQuery object, and each slot of the literal, here each, is defined on it.
		if(visitor.arguments != null){
			if(visitor.receiver instanceof BinaryExpression){
				BinaryExpression expr = (BinaryExpression) visitor.receiver;
				if(expr.right instanceof IdentifierReference){
					char[] name = ((IdentifierReference)expr.right).token;
					if(CharOperation.equals(F_extend, name)){
						if( isNamespace(expr.left, NS_jQuery, NS_fn) ||
								isNamespace(expr.left, NS_$, NS_fn) ){
							Expression[] args = visitor.arguments;
							JSObject dest = null;
							int i = 0;
							if(args.length > 0){
								// With one argument, the target is the global jQuery object, or
								// its prototype when the left side is not a bare identifier.
								if(args.length == 1){
									dest = globalScope.getProperty(jQuery);
									if(!(expr.left instanceof IdentifierReference)){
										dest = dest.getProperty("prototype");
									}
								} else {
									// With several arguments, the first is evaluated as the target
									// and merging starts from the second.
									i = 1;
									int offset = size();
									args[0].traverse(this, frame);
									dest = pop(offset);
								}
								if(dest instanceof ObjectImpl){
									int offset = size();
									ObjectImpl result = (ObjectImpl)dest;
									// Each source must evaluate to an ObjectImpl, whose slots are
									// defined on the target key by key in argument order.
									for(; i<args.length; i++){
										args[i].traverse(this, frame);
										JSObject src = pop(offset);
										if(src instanceof ObjectImpl){
											Map values = ((ObjectImpl)src).getSlots();
											if(values != null && values.size() > 0){
												for(Map.Entry entry : (Set<Map.Entry>) values.entrySet()){
													result.defineProperty((String) entry.getKey(), entry.getValue());
												}
											}
										} else {
											// A source of another kind is reported by its argument
											// index and skipped.
											System.err.println("Illegal Argument for extend: "
													+ i);
										}
									}
									// Drops whatever the source traversals left on the stack above
									// the recorded size.
									reset(offset);
								}
							} else {
								System.err.println("Illegal Argument for extend");
							}
							// A matched extend call is fully handled here, so its arguments are
							// not walked again by the default traversal.
							return false;
						}
					} else if(CharOperation.equals(F_each, name)){
					}
				}
			}
		}
		// Calls of any other shape fall through to the superclass handling.
		return super.visit(visitor, frame);
	}
}
