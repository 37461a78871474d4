/*
 * Models MooTools sources for JSVisitor. Function declarations and expressions become
 * NativeFunction objects with their parameters copied and their bodies never walked. Variables
 * named $extend, $native, Abstract and Class are bound to MTExtend, MTNative, MTAbstract and
 * MTClass. Calls are evaluated by resolving the callee within its receiver and then invoking or
 * constructing it, with the result pushed on the inherited value stack. Whenever a prototype is
 * assigned on an MTClass, its extend and implement slots are swapped for MTExtendClass and
 * MTImplement.
 */
package com.rallemex.js.profile;

import com.rallemex.as.internal.compiler.ast.ASTNode;
import com.rallemex.as.internal.compiler.ast.BinaryExpression;
import com.rallemex.as.internal.compiler.ast.Expression;
import com.rallemex.as.internal.compiler.ast.FunctionDeclaration;
import com.rallemex.as.internal.compiler.ast.FunctionExpression;
import com.rallemex.as.internal.compiler.ast.InvokeExpression;
import com.rallemex.as.internal.compiler.ast.VariableBinding;
import com.rallemex.as.internal.compiler.lookup.Frame;
import com.rallemex.js.model.FunctionImpl;
import com.rallemex.js.model.ISlot;
import com.rallemex.js.model.JSFunction;
import com.rallemex.js.model.JSFunctionExt;
import com.rallemex.js.model.JSObject;
import com.rallemex.js.model.NativeFunction;
import com.rallemex.js.model.Param;
import com.rallemex.js.profile.mootools.MTAbstract;
import com.rallemex.js.profile.mootools.MTClass;
import com.rallemex.js.profile.mootools.MTExtend;
import com.rallemex.js.profile.mootools.MTExtendClass;
import com.rallemex.js.profile.mootools.MTImplement;
import com.rallemex.js.profile.mootools.MTNative;
import com.rallemex.util.Debug;
import com.rallemex.util.StringUtils;

public class MootoolsVisitor extends JSVisitor {

	public static final String NS_MOOTOOLS = "MooTools";

	/** function Class(){} */
	public boolean visit(FunctionDeclaration visitor, Frame frame){
		String name = null;
		if(visitor.name != null){
			name = new String(visitor.name);
		}
		NativeFunction func = new NativeFunction(name);
		func.setParentScope(globalScope);
		// The function is bound in the current local scope, and because false is returned its body
		// is never walked.
		setProperty(visitor, localScope, name, func, true);
		setParameters(func, visitor.parameters);
		return false;
	}
	
	public boolean visit(FunctionExpression visitor, Frame frame){
		String name = null;
		if(visitor.name != null){
			name = new String(visitor.name);
		} 
		NativeFunction func = new NativeFunction(name);
		// Unlike a declaration, this function is only pushed, left on the value stack for
		// whichever node is evaluating the expression.
		push(func);
		func.setParentScope(globalScope);
		setParameters(func, visitor.parameters);
		return false;
	}
	
	/**
	 * <code>$extend</code>({}) <br>
	 * <code>new Class</code>({}) <br>
	 */
	public boolean visit(InvokeExpression visitor, Frame frame){
		//function(){}()
		if(visitor.receiver instanceof FunctionExpression){
			return super.visit(visitor, frame); //Has handled at FunctionExpression
		}
		//new Class()
		int operator = visitor.getOperator();
		// Operator 0 is handled as a call and 50 as a construction, per the branch below; any
		// other operator, or a receiver that evaluates to null, goes to the superclass.
		if( (0 == operator) || (50 == operator) ){
			JSObject receiver = localScope, name = null;
			Expression expr = visitor.receiver;
			//Class.extends()
			if(expr instanceof BinaryExpression){
				// For a.b(...), a is evaluated to become the receiver and b is kept as the name to
				// resolve; a plain identifier keeps the local scope as receiver.
				BinaryExpression bin = (BinaryExpression)expr;
				expr = bin.right;
				int size = size();
				bin.left.traverse(this, frame);
				receiver = pop(size);
			}
			//Class
			if(receiver != null){
				// Resolving the callee with the receiver as local scope makes b be looked up as a
				// member of a; the scope is restored right after.
				JSObject scope = localScope; //save current local scope
				localScope = receiver; //assign to receiver scope
				int _size_ = size();
				expr.traverse(this, frame); //identifier of function
				JSObject clazz = pop(_size_);
				localScope = scope; //reset current local scope
				if(clazz instanceof JSFunction){
					JSFunction clz = (JSFunction)clazz;
					JSObject[] args = null;
					// Only JSFunctionExt callees get evaluated argument values; any other function
					// is called with null arguments.
					if(clz instanceof JSFunctionExt){
						Expression[] exps = visitor.arguments;
						if(exps != null && exps.length > 0){
							_size_ = size();
							args = new JSObject[exps.length];
							for(int i=0; i<exps.length; i++){
								exps[i].traverse(this, frame);
								args[i] = pop(_size_);
							}
							reset(_size_);
						}
					}
					// Example: new Class({initialize: f}) resolves Class to the MTClass bound by
					// the variable handling below, evaluates the literal into args[0] and pushes
					// what construct returns; a null result pushes nothing.
					if(0 == operator){
						name = clz.invoke(null, receiver, args);
					} else {
						name = clz.construct(null, receiver, args);
					}
					if(name != null){
						push(name);
					}
				} else {
					// A callee that is not a JSFunction pushes nothing, yet the call still counts
					// as handled.
					Debug.warn("The expression is not function");
				}
				return false;
			}
		}
		return super.visit(visitor, frame);
	}
	
	/** Replaces the variables <code>$extend</code>, <code>$native</code>, <code>Abstract</code> and <code>Class</code> with their MooTools implementations. */
	public boolean visit(VariableBinding visitor, Frame frame){
		String methName = null;
		if(StringUtils.equals("$extend", visitor.name , true)) {
			methName = "$extend";
		} else if(StringUtils.equals("$native", visitor.name, true)) {
			methName = "$native";
		} else if(StringUtils.equals("Abstract", visitor.name, true)) {
			methName = "Abstract";
		} else if(StringUtils.equals("Class", visitor.name, true)) {
			methName = "Class";
		}
		// The initializer itself is never evaluated: when it is a function expression, only its
		// parameters are copied onto the replacement before it is bound in the local scope.
		if(methName != null){
			FunctionImpl method = null;
			if("$extend" == methName){
				method = new MTExtend();
			} else if("$native" == methName){
				method = new MTNative();
			} else if("Abstract" == methName){
				method = new MTAbstract();
			} else if("Class" == methName){
				method = new MTClass();
			}
			method.setParentScope(globalScope);
			if(visitor.initializer instanceof FunctionExpression){
				FunctionExpression fun = (FunctionExpression)(visitor.initializer);
				setParameters(method, fun.parameters);
			}
			setProperty(visitor, localScope, methName, method, true);
			return false;
		}
		return super.visit(visitor, frame);
	}
	
	/**
	 * Swaps the slot's value for nFunc and copies each parameter name and type of the replaced
	 * function, so the signature survives. A null slot is ignored, and a value that is not a
	 * function contributes no parameters.
	 */
	protected void replace(ISlot slot, FunctionImpl nFunc){
		if(slot == null){
			return;
		}
		JSFunction oFunc = null;
		JSObject object = slot.getObject();
		if(object instanceof JSFunction){
			oFunc = (JSFunction)object;
		}
		nFunc.setParentScope(globalScope);
		slot.setObject(nFunc);
		if(oFunc != null){
			int nn = oFunc.getNumberOfParameters();
			if(nn > 0){
				Param[] params = oFunc.getParameters();
				for(int i=0; i<nn; i++){
					Param param = params[i];
					nFunc.addParameter(param.getName(), param.getType());
				}
			}
		}
	}
	
	/**
	 * The swap happens only when the property assigned is named prototype and the owner is an
	 * MTClass; a missing extend or implement slot is tolerated because replace ignores a null
	 * slot.
	 */
	protected ISlot setProperty(ASTNode node, JSObject object, String name,
			JSObject value, boolean enumerable){
		ISlot slot = super.setProperty(node, object, name, value, enumerable);
		if( slot != null && ("prototype".equals(name))
				&& object instanceof MTClass ){
			JSObject prototype = slot.getObject();
			if(prototype != null){
				replace(prototype.getSlot("extend"), new MTExtendClass());
				replace(prototype.getSlot("implement"), new MTImplement());
			}
		}
		return slot;
	}
}
