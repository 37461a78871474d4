/*
 * Handles Class.create and Object.extend calls through the inherited value stack. Class.create
 * pushes a PrototypeClass whose base and prototype members come from its arguments. Object.extend
 * applies its second argument to its first and pushes the first. Every invocation returns false,
 * so no call's children are walked by the default traversal, and calls of other shapes produce no
 * value.
 */
package com.rallemex.js.profile;

import com.rallemex.as.core.compiler.CharOperation;
import com.rallemex.as.internal.compiler.ast.BinaryExpression;
import com.rallemex.as.internal.compiler.ast.Expression;
import com.rallemex.as.internal.compiler.ast.IdentifierReference;
import com.rallemex.as.internal.compiler.ast.InvokeExpression;
import com.rallemex.as.internal.compiler.lookup.Frame;
import com.rallemex.js.model.FunctionImpl;
import com.rallemex.js.model.JSFunction;
import com.rallemex.js.model.JSObject;
import com.rallemex.js.model.JSObjectExt;
import com.rallemex.js.model.NativeFunction;
import com.rallemex.js.model.ObjectImpl;

/**
 * <p>
 * Visitor for Class.create(parent, properties) and Object.extend(destination, source)
 */

public class PrototypeVisitor extends JSVisitor {

	public static final char[] C_Class = String.valueOf("Class").toCharArray();
	public static final char[] C_Object = String.valueOf("Object").toCharArray();
	public static final char[] F_create = String.valueOf("create").toCharArray();
	
	/**
	 * Returns the object's prototype, creating and attaching an ObjectImpl named after the
	 * object's class name when it is missing; returns null when the prototype is not a
	 * JSObjectExt.
	 */
	private JSObjectExt getPrototype(JSObject __proto){
		JSObject prototype = __proto.getProperty("prototype");
		if(prototype == null){
			prototype = new ObjectImpl(__proto.getClassName());
			__proto.setProperty("prototype", prototype);
		}
		if(prototype instanceof JSObjectExt){
			return (JSObjectExt)prototype;
		}
		return null;
	}
	
	protected FunctionImpl createFunction(String name, boolean isAST){
		return new NativeFunction(name);
	}
	
	public boolean visit(InvokeExpression visitor, Frame frame){
		Expression[] args = visitor.arguments;
		if(visitor.receiver instanceof BinaryExpression){
			BinaryExpression expr = (BinaryExpression)visitor.receiver;
			if(expr.right instanceof IdentifierReference &&
					expr.left instanceof IdentifierReference ){
				char[] name = ((IdentifierReference) expr.right).token;
				if(CharOperation.equals(F_create, name)){
					name = ((IdentifierReference) expr.left).token;
					if(CharOperation.equals(C_Class, name)){
						PrototypeClass __proto = new PrototypeClass(null);
						__proto.setParentScope(globalScope);
						// Pushed before its arguments are evaluated, so Class.create() with no
						// arguments still yields the empty class.
						push(__proto);
						JSObjectExt __prototype = null;
						if(args != null && args.length > 0){
							int _size_ = size();
							args[0].traverse(this, frame);
							JSObject object = pop(_size_);
							// Example: Class.create(Base, {init: f}) sets Base as parent and
							// applies {init: f} to a new prototype, while Class.create({init: f})
							// applies the literal directly. Class.create(Base) alone creates no
							// prototype.
							if(object instanceof JSFunction){ //Class
								__proto.setPrototype(object);
								if(args.length > 1){
									__prototype = getPrototype(__proto);
								}
							} else {
								__prototype = getPrototype(__proto);
								if(__prototype != null){
									apply(__prototype, object, true);
								}
							}
							
							//others
							if(__prototype != null && args.length > 1){
								for(int i=1; i<args.length; i++){
									args[i].traverse(this, frame);
									JSObject prototype = pop(_size_);
									apply(__prototype, prototype, true);
								}
							}
						}
					}
				} else if(args != null && args.length > 1){
					// Object.extend needs at least two arguments; any beyond the second are
					// ignored.
					if(CharOperation.equals(F_extend, name)){
						name = ((IdentifierReference) expr.left).token;
						if(CharOperation.equals(C_Object, name)){
							int _size_ = size();
							//Object.extend
							args[0].traverse(this, frame);
							JSObject object = pop(_size_);
							if(object instanceof JSObjectExt){
								JSObjectExt prototype = (JSObjectExt)object;
								args[1].traverse(this, frame);
								JSObject source = pop(_size_);
								apply(prototype, source, true);
							}
							// Pushes the target, extended with the source when it is a
							// JSObjectExt.
							reset(_size_);
							push(object);
						}
					}
				}
			}
		}
		return false;
	}
}
