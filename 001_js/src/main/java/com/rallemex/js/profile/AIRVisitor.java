/*
 * Builds a JavaScript object model of the AIR API from the bundled config/air.js. visit(String)
 * parses that file and walks the tree twice with the same visitor. The first pass creates the
 * package objects and one function object per type, recording each package with its dotted prefix.
 * The second pass, with resolve set, links superclasses and adds functions, variables and assigned
 * values. Scope state in global, currentPackage and current moves as package and type declarations
 * are entered and is reset on exit. setScope must run first, since the handlers read global.
 */
package com.rallemex.js.profile;

import com.rallemex.as.core.compiler.CharOperation;
import com.rallemex.as.internal.compiler.DefaultErrorHandlingPolicies;
import com.rallemex.as.internal.compiler.ast.ASTNode;
import com.rallemex.as.internal.compiler.ast.Assignment;
import com.rallemex.as.internal.compiler.ast.BinaryExpression;
import com.rallemex.as.internal.compiler.ast.Block;
import com.rallemex.as.internal.compiler.ast.CompilationUnitDeclaration;
import com.rallemex.as.internal.compiler.ast.Expression;
import com.rallemex.as.internal.compiler.ast.ExpressionStatement;
import com.rallemex.as.internal.compiler.ast.FunctionDeclaration;
import com.rallemex.as.internal.compiler.ast.IdentifierReference;
import com.rallemex.as.internal.compiler.ast.InvokeExpression;
import com.rallemex.as.internal.compiler.ast.OperatorIds;
import com.rallemex.as.internal.compiler.ast.PackageDeclaration;
import com.rallemex.as.internal.compiler.ast.Parameter;
import com.rallemex.as.internal.compiler.ast.TypeDeclaration;
import com.rallemex.as.internal.compiler.ast.VariableBinding;
import com.rallemex.as.internal.compiler.ast.VariableDeclaration;
import com.rallemex.as.internal.compiler.ast.Wildcard;
import com.rallemex.as.internal.compiler.impl.CompilerOptions;
import com.rallemex.as.internal.compiler.lookup.Frame;
import com.rallemex.as.internal.compiler.parser.Scanner;
import com.rallemex.as.internal.compiler.problem.AbortCompilation;
import com.rallemex.as.internal.compiler.problem.DefaultProblemFactory;
import com.rallemex.as.internal.compiler.problem.ProblemReporter;
import com.rallemex.js.internal.JSPlugin;
import com.rallemex.js.model.Flags;
import com.rallemex.js.model.FunctionImpl;
import com.rallemex.js.model.ISlot;
import com.rallemex.js.model.JSFunction;
import com.rallemex.js.model.JSObject;
import com.rallemex.js.model.JSObjectExt;
import com.rallemex.js.model.JSPackage;
import com.rallemex.js.model.NativeFunction;
import com.rallemex.js.model.ObjectImpl;
import com.rallemex.js.model.Slot;
import com.rallemex.js.parser.ScriptVisitor;
import com.rallemex.util.Debug;
import com.rallemex.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AIRVisitor extends ScriptVisitor implements ProfileVisitor {
	/**
	 * Compared against result types, so a void return yields a null type.
	 */
	private static final char[] VOID = "void".toCharArray();
	/**
	 * Names treated as built-in: getType neither looks them up nor prefixes them with a package.
	 */
	private static Map TYPES = new HashMap();
	static {
		TYPES.put("int", Boolean.TRUE);
		TYPES.put("uint", Boolean.TRUE);
	}
	
	public static final String NS_AIR = "AIR";
	
	private JSObjectExt global;
	/**
	 * The object receiving declarations: the global scope, a package, or the type function being
	 * visited.
	 */
	private JSObjectExt current;
	private JSObjectExt currentPackage;
	/**
	 * Dotted prefixes kept parallel to packages at the same index; both lists are filled only in
	 * the first pass, so indices stay stable across both passes.
	 */
	private List names = new ArrayList();
	private List packages = new ArrayList();
	
	/**
	 * False during the first traversal and true during the second; most handlers act only when it
	 * is true.
	 */
	private boolean resolve;
	
	private static final String normalizeType(IdentifierReference ref) {
		char[] token = ref.token;
		// The length check skips the character comparison for most tokens.
		if (token.length == 4 && CharOperation.equals(VOID, token)) {
			return null;
		}
		
		return new String(ref.token);
	}
	
	/**
	 * Returns the bare name: the wildcard becomes "Object", identifier X gives "X", and an index
	 * expression with no arguments, the form X[], also gives "X"; void or any other shape gives
	 * null.
	 */
	private static final String asType(Expression expression) {
		if ((Object) expression instanceof Wildcard) {
			return "Object"; 
		}
		if (expression instanceof IdentifierReference) {
			return normalizeType((IdentifierReference) expression);
		}
		if (expression instanceof InvokeExpression) {
			InvokeExpression iExpr = (InvokeExpression) expression;
			if (iExpr.getOperator() == OperatorIds.INDEX && iExpr.arguments == null) {
				expression = iExpr.receiver;
				if (expression instanceof IdentifierReference) {
					return normalizeType((IdentifierReference) expression);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * True only for that X[] form, which getType uses to append "[]".
	 */
	private static final boolean isArray(Expression expression) {
		if (expression instanceof InvokeExpression) {
			InvokeExpression iExpr = (InvokeExpression) expression;
			if (iExpr.getOperator() == OperatorIds.INDEX && iExpr.arguments == null) {
				expression = iExpr.receiver;
				if (expression instanceof IdentifierReference) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	private static final int getParameterType(Parameter parameter) {
		// Example: a rest parameter gives Flags.P_REST, a parameter with an initializer gives Flags.P_OPTIONAL, a plain
		// one gives 0.
		int result = 0;
		
		if (parameter.initializer == null) {
			// ASTNode.IsRestParameter marks a rest parameter
			result = (parameter.bits & ASTNode.IsRestParameter) == 0 ? 0 : Flags.P_REST;
		} else { 
			result = Flags.P_OPTIONAL;
		}
		
		return result;
	}
	
	//---------------------------------------------------------------------------------------------
	//ProfileVisitor implementation
	//---------------------------------------------------------------------------------------------
	
	public final void visit(String text) {
		char[] input = null;
		
		// The source is read from this bundle entry; an IOException is logged and leaves input
		// null.
		URL url = JSPlugin.getDefault().getBundle().getEntry("config/air.js");
		FileUtils util = new FileUtils();
		InputStream in = null;
		
		try {
			in = url.openStream();
			input = util.getContents(in, null);
			
			// Clearing in after closing keeps the finally block from closing the stream a second
			// time.
			in.close(); in = null;
		} catch (IOException e) {
			JSPlugin.log(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Debug.warn(e);
				}
			}
		}
		
		// After a failed read nothing is parsed and the scope is unchanged.
		if (input != null && input.length > 0) {
			
			CompilationUnitDeclaration unit = null;
			ProblemReporter reporter = new ProblemReporter(DefaultErrorHandlingPolicies.proceedWithAllProblems(), new CompilerOptions(), new DefaultProblemFactory());
			reporter.options.sourceLevel = 5139;
			Scanner scanner = new Scanner(reporter.options.sourceLevel);
			scanner.setSource(input);
			
			ProfileParser parser = new ProfileParser(reporter, scanner);
			try {
				unit = parser.parseProgram();
			} catch (AbortCompilation e) {
				unit = null;
				JSPlugin.log(e);
			}
			
			if (unit != null) {
				//parse
				resolve = false;
				// All types must exist before the second pass, because superclass links, member
				// types and constructor calls look them up by name.
				unit.traverse(this, null);
				
				//resolve
				resolve = true;
				unit.traverse(this, null);
			}
		}
	}
	
	public void setScope(JSObjectExt scope) {
		currentPackage = scope;
		current = currentPackage;
		global = scope;
	}
	
	/**
	 * Looks a type name up in the current package first, then in each recorded package in order,
	 * then in global, and returns the first object found or null.
	 */
	private JSObject getReference(Expression expression) {
		String type = asType(expression);
		
		if (type != null) {
			JSObject obj = currentPackage.getProperty(type);
			if (obj == null) {
				for (int i = 0; i < packages.size(); i++) {
					JSObjectExt temp = (JSObjectExt) packages.get(i);
					obj = temp.getProperty(type);
					if (obj != null) {
						break;
					}
				}
			}
			if (obj == null) {
				obj = global.getProperty(type);
			}
			
			return obj;
		}
		
		return null;
	}
	
	/**
	 * Resolves like getReference but returns a qualified name. Example: Sprite found in the
	 * package recorded as "flash.display." gives "flash.display.Sprite", and Sprite[] gives
	 * "flash.display.Sprite[]". A type found only in global, or in a package whose prefix is "",
	 * keeps its bare name, and int stays "int".
	 */
	private String getType(Expression expression) {
		String type = asType(expression);
		
		if (type != null && !TYPES.containsKey(type)) {
			JSObjectExt temp;
			JSObject obj = null;
			int offset = -1;
			obj = currentPackage.getProperty(type);
			if (obj == null){ 
				for (int i = 0; i < packages.size(); i++) {
					temp = (JSObjectExt) packages.get(i);
					obj = temp.getProperty(type);
					if (obj != null) {
						offset = i;
						break;
					}
				}
				//not top-level type
				if (obj == null) {
					obj = global.getProperty(type);
					
					if (obj == null) {
						Debug.error("Type not found: " + type);
					}
				}
			} else {
				// The prefix comes from currentPackage's index in packages; when currentPackage is
				// global and no unnamed package was recorded, indexOf gives -1 and no prefix is
				// added.
				offset = packages.indexOf(currentPackage);
			}
			
			if (offset != -1) {
				String name = (String) names.get(offset);
				if (name != null && name.length() > 0) {
					type = name + type;
				}
			}
			
		}
		
		if (type != null && isArray(expression)) {
			type = type + "[]";
		}
		
		return type;
	}
	
	/**
	 * Walks a dotted chain left to right: for a.b.c it resolves a in global, then b in a's object,
	 * then c in b's object, and returns the last slot, or null when a link is missing. With
	 * writable set, a missing link on a JSObjectExt is created as an empty object, so an
	 * assignment target can build its own path.
	 */
	private ISlot resolve(Expression expression, boolean writable) {
		ISlot parent = null;
		JSObject object;
		
		if (expression instanceof BinaryExpression) {
			BinaryExpression binary = (BinaryExpression) expression;
			
			parent = resolve(binary.left, writable);
			if (parent != null) {
				object = parent.getObject();
				
				expression = binary.right;
			} else {
				object = null;
			}
		} else {
			object = global;
		}
		
		ISlot result = null;
		
		if (object != null && expression instanceof IdentifierReference) {
			String name = asType(expression);
			
			result = object.getLocalSlot(name);
			
			if (writable && result == null && object instanceof JSObjectExt) {
				result = new Slot();
				
				JSObject temp = new ObjectImpl();
				temp.setParentScope(global);
				result.setObject(temp);
				
				((JSObjectExt) object).defineProperty(name, result);
			}
		}
		
		return result;
	}
	
	/**
	 * Acts only in the second pass. The left side names the property and its owner: a.b.c = v
	 * defines c on the object at a.b, creating missing links, and a bare x = v defines x on
	 * global. The right side either names an existing value, whose resolved slot instance is then
	 * defined under the new name, or is new F(...), which defines a fresh slot holding the object
	 * F constructs.
	 */
	public boolean visit(Assignment assignment, Frame frame) {
		if (resolve) {
			String name = null;
			JSObjectExt scope = null;
			
			Expression expression = assignment.lhs;
			if (expression instanceof BinaryExpression) {
				BinaryExpression binary = (BinaryExpression) expression;
			
				ISlot slot = resolve(binary.left, true);
				if (slot != null) {
					JSObject obj = slot.getObject();
					if (obj instanceof JSObjectExt) {
						scope = (JSObjectExt) obj;
					}
				}
				
				expression = binary.right;
				if (expression instanceof IdentifierReference) {
					name = asType(expression);
				}
			} else if (expression instanceof IdentifierReference) {
				scope = global;
				name = asType(expression);
			}
			
			if (name != null && scope != null) {
				expression = assignment.expression;
				
				ISlot slot;
				boolean isNew = false;
				
				if (expression instanceof InvokeExpression) {
					InvokeExpression iExpr = (InvokeExpression) expression;
					// OperatorIds.NEW is a constructor call
					isNew = OperatorIds.NEW == iExpr.getOperator();
					expression = iExpr.receiver;
				}
				
				slot = resolve(expression, false);
				if (slot != null && isNew) {
					JSObject obj = slot.getObject();
					// A new expression whose receiver is not a function leaves slot null, so it is
					// reported and nothing is defined.
					slot = null;
					
					if (obj instanceof JSFunction) {
						JSFunction func = (JSFunction) obj;
						JSObject temp = func.construct(null, global, null);
						
						slot = new Slot();
						slot.setObject(temp);
					}
				}
				
				if (slot == null) {
					Debug.error("should not happend: " + name);
				} else {
					scope.defineProperty(name, slot);
				}
			} else {
				Debug.error("should not happend");
			}
		}
		
		// Returning false keeps the traversal out of the assignment's subexpressions.
		return false;
	}
	
	public boolean visit(ExpressionStatement exprStmt, Frame frame) {
		// Returning true lets the traversal reach the assignment inside the statement.
		return true;
	}
	
	/**
	 * In the second pass, a function named like the enclosing type is its constructor, and its
	 * parameters go onto the type's own function object. Any other function becomes a
	 * NativeFunction whose value is the qualified result type, placed statically or on the
	 * prototype by addSlot. Parameter types use asType, so they stay unqualified and carry no "[]"
	 * suffix.
	 */
	public boolean visit(FunctionDeclaration decl, Frame frame) {
		if (resolve) {
			ISlot slot = null;
			FunctionImpl func = null;
			
			String name = new String(decl.name);
			//constructor
			if (name.equals(current.getClassName())) {
				func = (FunctionImpl) current;
			} else {
				func = new NativeFunction(name);
				func.setValue(getType(decl.resultType));
				
				slot = new Slot();
				func.setParentScope(global);
				slot.setObject(func);
				
				addSlot(name, slot, CoreVisitor.isStatic(decl));
			}
			
			if (decl.parameters != null) {
				Parameter param;
				for (int i = 0; i < decl.parameters.length; i++) {
					param = decl.parameters[i];
					func.addParameter(new String(param.name), asType(param.type), getParameterType(param));
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Runs in both passes. It walks the dotted name from global, reusing an existing object for
	 * each segment or defining a new JSPackage, so a.b and a.c share a. Declarations in its body
	 * land in that package, and afterwards the scope returns to global.
	 */
	public boolean visit(PackageDeclaration pDecl, Frame frame) {
		JSObjectExt tempScope = global;
		
		char[][] chunks = pDecl.name;
		JSObject obj;
		JSObjectExt pkg;
		ISlot slot;
		String name;
		
		if (chunks.length > 0) {
			for (int i = 0; i < chunks.length; i++) {
				name = new String(chunks[i]);
				obj = tempScope.getProperty(name);
				if (obj instanceof JSObjectExt) {
					tempScope = (JSObjectExt) obj;
				} else {
					slot = new Slot();
					
					pkg = new JSPackage();
					pkg.setParentScope(global);
					slot.setObject(pkg);
					
					tempScope.defineProperty(name, slot);
					
					tempScope = pkg;
				}
			}
		}
		
		currentPackage = tempScope;
		current = tempScope;
		if (!resolve) {
			packages.add(currentPackage);
			
			// Example: package a.b is recorded as "a.b.", ready to prefix type names; a package
			// with no name records "".
			StringBuffer buffer = new StringBuffer();
			if (chunks.length > 0) {
				for (int i = 0; i < chunks.length; i++) {
					buffer.append(chunks[i]);
					buffer.append('.');
				}
			}
			names.add(buffer.toString());
		}
		
		Block body = pDecl.body;
		if (body != null) {
			body.traverseBody(this, frame);
		}
		
		current = currentPackage = global;
		
		return false;
	}
	
	/**
	 * The first pass creates one FunctionImpl per type and defines it in the current package. The
	 * second pass fetches that object again and sets its prototype to the superclass object; a
	 * superclass that resolves to nothing is reported and left unlinked. Members in the body are
	 * then visited with current set to the type.
	 */
	public boolean visit(TypeDeclaration tDecl, Frame frame) {
		String name = new String(tDecl.name);
		
		if (resolve) {
			// Relies on the first pass having stored this type's FunctionImpl under the same name
			// in the same package.
			current = (JSObjectExt) currentPackage.getProperty(name);
			
			if (tDecl.superclass != null) {
				JSObject superclass = getReference(tDecl.superclass);
				if (superclass == null)
					Debug.error("should not happend!");
				else {
					current.setPrototype(superclass);
				}
			}
		} else {
			current = new FunctionImpl(name);
			current.setParentScope(global);
			
			ISlot slot = new Slot();
			slot.setObject(current);
			
			currentPackage.defineProperty(name, slot);
		}
		
		if (tDecl.body != null) {
			tDecl.body.traverse(this, frame);
		}
		
		current = currentPackage;
		
		return false;
	}
	
	/**
	 * Each binding becomes its own slot, marked read-only when declared constant and typed with
	 * the qualified name when one resolves.
	 */
	public boolean visit(VariableDeclaration decl, Frame frame) {
		if (resolve) {
			boolean isStatic = CoreVisitor.isStatic(decl);
			
			VariableBinding binding;
			VariableBinding[] bindings = decl.bindings;
			String name;
			
			ISlot slot;
			String type;
			for (int i = 0; i < bindings.length; i++) {
				binding = bindings[i];
				
				name = new String(binding.name);
				
				slot = new Slot();
				if (binding.constant) {
					// read-only flag
					slot.setFlag(2, true);
				}
				type = getType(binding.type);
				if (type!= null){
					slot.setData(ISlot.P_TYPE, type);
				}
				
				addSlot(name, slot, isStatic);
			}
		}
		
		return false;
	}
	
	/**
	 * Static members and anything declared outside a type live on current; instance members live
	 * on the object in current's "prototype" property.
	 */
	protected ISlot getSlot(String name, boolean isStatic) {
		if (current == global || current == currentPackage || isStatic) {
			return current.getLocalSlot(name);
		} else {
			JSObject obj = current.getProperty("prototype");
			return obj.getLocalSlot(name);
		}
	}
	
	protected void addSlot(String name, ISlot slot, boolean isStatic) {
		// mark the slot as generated
		slot.setFlag(2097152, true);
		
		// Uses the same placement rule as getSlot, so a slot added here is found there.
		if (current == global || current == currentPackage || isStatic) {
			current.defineProperty(name, slot);
		} else {
			JSObject obj = current.getProperty("prototype");
			((JSObjectExt)obj).defineProperty(name, slot);
		}
	}
}
