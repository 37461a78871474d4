/*
 * Turns OpenLayers.Class(...) calls into an ExtFunction pushed on the inherited value stack. When
 * several arguments are given and the first is a function, it becomes the base through
 * setPrototype. The prototypes of any middle functions are applied to the new prototype, and the
 * last argument is applied after them.
 */
package com.rallemex.js.profile;

import com.rallemex.as.core.compiler.CharOperation;
import com.rallemex.as.internal.compiler.ast.BinaryExpression;
import com.rallemex.as.internal.compiler.ast.Expression;
import com.rallemex.as.internal.compiler.ast.IdentifierReference;
import com.rallemex.as.internal.compiler.ast.InvokeExpression;
import com.rallemex.as.internal.compiler.lookup.Frame;
import com.rallemex.js.model.JSFunction;
import com.rallemex.js.model.JSObject;
import com.rallemex.js.model.JSObjectExt;
import com.rallemex.js.model.ObjectImpl;

/**
 * <p>
 * Visitor for extends libs of OpenLayers
 * <p/><pre>
 * <code>OpenLayers.Class(Base, Prototype)</code> <br>
 * <code>OpenLayers.Class(Base, Base, ... , Base, Prototype)</code>
 * </pre>
 */

public class OpenLayersVisitor extends JSVisitor {

	public static final char[] NS_OpenLayers = new String("OpenLayers").toCharArray();
	public static final char[] F_Class = new String("Class").toCharArray();
	
	public boolean visit(InvokeExpression visitor, Frame frame){
		Expression[] arguments = visitor.arguments;
		if(arguments != null && visitor.receiver instanceof BinaryExpression){
			BinaryExpression bin = (BinaryExpression) visitor.receiver;
			if(bin.right instanceof IdentifierReference){
				Expression ns = bin.left;
				char[] name = ((IdentifierReference)bin.right).token;
				if(ns instanceof IdentifierReference){
					// Any other OpenLayers.<name>(...) call returns false without pushing a value;
					// only Class is evaluated.
					if(CharOperation.equals(NS_OpenLayers, ((IdentifierReference) ns).token)){
						if(CharOperation.equals(F_Class, name)){
							Expression[] args = arguments;
							ExtFunction function = new ExtFunction(null);
							function.setParentScope(globalScope);
							if(args.length > 0){
								int offset = size();
								int i = 0;
								// The first argument is treated as a base only when more arguments
								// follow; a single argument is the prototype source itself.
								// Example: OpenLayers.Class(Base, Mixin, {a: 1}) bases on Base,
								// applies Mixin.prototype, then applies {a: 1}.
								if(args.length > 1){
									args[0].traverse(this, null); //Base
									JSObject object = pop(offset);
									if(object instanceof JSFunction){
										function.setPrototype(object);
									}
								}
								
								JSObject prototype = function.getProperty("prototype");
								JSObjectExt _proto_ = null;
								// Without an existing prototype, a fresh ObjectImpl is attached to
								// receive the applied members.
								if(prototype == null){ //base prototype
									_proto_ = new ObjectImpl();
									function.setProperty("prototype", _proto_);
								} else if(prototype instanceof JSObjectExt){
									_proto_ = (JSObjectExt)prototype;
								}
								
								//other bases
								if(args.length > 2){
									// Middle arguments run from index 1 to the second-to-last; any
									// that are not functions or have no prototype are skipped.
									for(i=1; i<(args.length-1);i++){
										args[i].traverse(this, null);
										JSObject object = pop(offset);
										if(object instanceof JSFunction){
											JSObject proto = ((JSFunction)object).getProperty("prototype");
											if(proto != null){ //prototype
												apply(_proto_, proto, true);
											}
										}
									}
								}
								
								//prototype
								args[args.length - 1].traverse(this, null);
								JSObject object = pop(offset);
								if(object != null){
									apply(_proto_, object, true);
								}
							}
							
							// The function is pushed even when there are no arguments, so the call
							// always yields a value.
							push(function);
						}
						return false;
					}
				} else if(ns instanceof BinaryExpression){
				}
			}
		}
		return super.visit(visitor, frame);
	}
}
