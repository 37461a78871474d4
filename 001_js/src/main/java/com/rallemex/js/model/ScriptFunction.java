/*
 * Models a script function for static analysis, built from a parsed function node and the scanner
 * over its source. The parameter list is built lazily from the node, inline types and the attached
 * JSDoc, and the state bits record which lazy steps have already run. invoke approximates a return
 * value: it tries documented return types first, and otherwise evaluates the body into a fresh
 * object and collects what it returns. construct evaluates the body against a new instance. A
 * chain of ExpressionEvaluator3 callers stops a function from re-entering its own evaluation.
 */
package com.rallemex.js.model;

import com.rallemex.as.internal.compiler.ast.ASTNode;
import com.rallemex.as.internal.compiler.ast.Block;
import com.rallemex.as.internal.compiler.ast.FunctionDeclaration;
import com.rallemex.as.internal.compiler.ast.FunctionExpression;
import com.rallemex.as.internal.compiler.ast.IdentifierReference;
import com.rallemex.as.internal.compiler.ast.Parameter;
import com.rallemex.as.internal.compiler.ast.ReturnStatement;
import com.rallemex.as.internal.compiler.parser.BufferedScanner;
import com.rallemex.js.parser.ExpressionEvaluator;
import com.rallemex.js.parser.ExpressionEvaluator3;
import com.rallemex.js.parser.ScriptParser;
import com.rallemex.util.Debug;
import com.rallemex.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.graphics.Point;

public class ScriptFunction extends FunctionImpl
{
	/**
	 * Set once the parameter list has been built or extended through addParameter, so initParams
	 * does not build it again.
	 */
	private static final int S_PARAM = 1;
	/**
	 * Set once getValue has tried to derive its value from the JSDoc types, whether or not it
	 * succeeded.
	 */
	private static final int S_TYPE = 2;
	/**
	 * Fallback type list used when a parameter or property has no usable type.
	 */
	private static final String[] Objects = new String[]{"Object"};

	public static JSObject resolve(Context context, JSObject scope, String[] types)
	{
		return resolve(context, scope, types, null);
	}
	
	/**
	 * Turns type names into sample objects: each name is looked up from scope, constructed if it
	 * is a function, and wrapped in an Array instance when written with brackets. A single result
	 * is returned as is and several are combined in a JSComposite. A null or empty list, or one
	 * where nothing resolves, gives null; for example {"void"} gives null.
	 */
	public static JSObject resolve(Context context, JSObject scope, String[] types, JSNamespace namespace)
	{
		if(types == null || types.length < 1)
		{
			return null;
		}
		// Looked up from scope on the first bracketed type and reused for the rest of the list.
		JSFunction ArrayFunction = null;
		List objects = new ArrayList(types.length);
		for(int i = 0; i < types.length; i++)
		{
			JSObject target = null;
			JSObject array = null;
			JSObject object = scope;
			String type = types[i];
			int begin = type.indexOf('[');
			// Only a bracket after at least one character counts as an array suffix, so "Foo[]"
			// becomes type "Foo" plus a new array.
			if(begin > 0)
			{
				if(ArrayFunction == null)
				{
					JSObject found = scope.getProperty("Array");
					if(found instanceof JSFunction)
					{
						ArrayFunction = (JSFunction)found;
					}
				}
				
				type = type.substring(0, begin);
				if(type != null)
				{
					type = type.trim();
				}
				
	            array = ArrayFunction.construct(context, scope, null);
			}
			// Dotted names walk properties one token at a time from scope, so "a.b.C" reads a,
			// then b on a, then C on b; a missing step leaves object null.
			if(type.indexOf('.') > 0)
			{
				String[] tokens = StringUtils.split(type, '.', false);
				for(int index = 0; index < tokens.length; index++)
				{
					object = object.getProperty(tokens[index]);
					if(object == null)
					{
						break;
					}
				}
			}
			else if("void".equalsIgnoreCase(type))
			{
				// void adds nothing to the result list.
				continue;
			}
			else
			{
				JSObject resolve = null;
				if(namespace != null)
				{
					resolve = namespace.resolve(context, scope, type);
				}
				// A namespace match takes priority over plain scope lookup.
				if(resolve == null)
				{
					resolve = object.getProperty(type);
				}

				if(resolve == null)
				{
					// resolve the type name again
					String typeName = (String)TYPES.get(type.toLowerCase());
					if(typeName != null)
					{
						object = object.getProperty(typeName);
					}
					else if(type.length() > 1 && Character.isLowerCase(type.charAt(0)))
					{
						type =  Character.toUpperCase(type.charAt(0)) + type.substring(1);
						object = object.getProperty(type);
					}
				}
				else
				{
					object = resolve;
				}
			}

			if(object != null)
			{
				// A function type is constructed to get an instance; any other object goes through
				// context.newInstance and is used itself when that gives null.
				if(object instanceof JSFunction)
				{
					target = ((JSFunction)object).construct(context, scope, null);
				}
				else
				{
					if(context != null)
					{
						target = context.newInstance(object);
					}
					if(target == null)
					{
						target = object;
						Debug.warn("The property is not function: " + type);
					}
				}
			}
			else
			{
				Debug.warn("Unable to resolve the type: " + type);
			}
			
			// For an array type, the resolved element becomes the array's value and the array
			// takes its place in the result.
			if(array != null)
			{
				if(target != null)
				{
					array.setValue(target);
				}
				target = array;
			}
			if(target != null)
			{
				objects.add(target);
			}
		}
		
		int size = objects.size();
		if(size == 1)
		{
			return (JSObject)objects.get(0);
		}
		else if(size > 1)
		{
			return new JSComposite(objects);
		}
		
		return null;
	}
	
	/**
	 * Reads the name from either kind of function node; other nodes and nameless functions give
	 * null.
	 */
	public static String getName(ASTNode fun)
	{
		char[] name = null;
		if(fun instanceof FunctionDeclaration)
		{
			name = ((FunctionDeclaration)fun).name;
		}
		else if(fun instanceof FunctionExpression)
		{
			name = ((FunctionExpression)fun).name;
		}
		
		return name == null ? null : new String(name);
	}

	/**
	 * Like getName, this handles both function node kinds and gives null for any other node.
	 */
	public static Block getBody(ASTNode fun)
	{
		if(fun instanceof FunctionDeclaration)
		{
			return ((FunctionDeclaration)fun).body;
		}
		else if(fun instanceof FunctionExpression)
		{
			return ((FunctionExpression)fun).body;
		}
		return null;
	}

	public static Parameter[] getParameters(ASTNode fun)
	{
		if(fun instanceof FunctionDeclaration)
		{
			return ((FunctionDeclaration)fun).parameters;
		}
		else if(fun instanceof FunctionExpression)
		{
			return ((FunctionExpression)fun).parameters;
		}
		return null;
	}

	/**
	 * Bit set of S_PARAM and S_TYPE.
	 */
	private int state; 
	
	private JSDoc jsDoc;
	private String url;
	private ASTNode func;
	/**
	 * Shared scanner over the source; a reparse sets its range, so the code locks it while it
	 * does.
	 */
	private BufferedScanner lexer;
	
	public ScriptFunction(String url, ASTNode fun, BufferedScanner scanner)
	{
		super(getName(fun));
		this.url = url;
		this.func = fun;
		this.lexer = scanner;
	}
	
	/**
	 * A JSDoc class tag makes the function a class. Documented types without that tag rule it out.
	 * Otherwise the first letter of the name decides, so an undocumented "Point" is a class and
	 * "point" is not.
	 */
	public boolean isClass()
	{
		boolean flag = false;
		if(jsDoc != null)
		{
			flag = jsDoc.hasClassTag();
			if(!flag && jsDoc.getTypes() != null)
			{
				return false;
			}
		}
		
		if(!flag)
		{
			String name = getFunctionName();
			if(name != null && name.length() > 0)
			{
				flag = Character.isUpperCase(name.charAt(0));
			}
		}
		
		return flag;
	}
	
	public JSDoc getDocument()
	{
		return jsDoc;
	}
	
	public void setDocument(JSDoc document)
	{
		jsDoc = document;
	}
	
	/**
	 * Marks the list as built, so parameters added here are not overwritten later by initParams
	 * reading the node.
	 */
	public void addParameter(String name, String type, int flags)
	{
		state |= S_PARAM;
		super.addParameter(name, type, flags);
	}
	
	/**
	 * Builds the parameter list from the node on first use.
	 */
	public int getNumberOfParameters()
	{
		initParams();
		return super.getNumberOfParameters();
	}
	
	public Param[] getParameters()
	{
		initParams();
		return super.getParameters();
	}
	
	public JSObject invoke(Context context, JSObject scope, Object[] arguments)
	{
		return invoke(context, scope, arguments, null);
	}
	
	/**
	 * Documented types that resolve are returned at once, and the body is not evaluated. Otherwise
	 * the body's statements are used, or, when it was not parsed, reparsed from its source range.
	 * Without a body, or with nothing to evaluate, the result is null.
	 */
	public JSObject invoke(Context context, JSObject scope, Object[] arguments, ExpressionEvaluator3 caller)
	{
		JSObject ret = null;
		if(jsDoc != null)
		{
			String[] types = jsDoc.getTypes();
			if(types != null)
			{
				ret = resolve(context, scope, types);
				if(ret != null)
				{
					return ret;
				}
			}
		}
		
		Block body = getBody(func);
		if(body == null)
		{
			return ret;
		}

		ASTNode[] nodes = null; 
		if(body.statements != null)
		{
			nodes = body.statements;
		}
		else if(lexer != null)
		{
			// The +1 steps past the body's start position, and an empty range skips the reparse.
			int start = body.declarationSourceStart + 1;
			int end = body.declarationSourceEnd;
			if(end > start)
			{
				ScriptParser parser = new ScriptParser();
				parser.setLexer(lexer);
				// Setting the range and parsing happen under the scanner's lock, so another parse
				// cannot move the range in between.
				synchronized(lexer)
				{
					lexer.setRange(start, end);
					nodes = parser.parse(0, end);
				}
			}
		}
		
		if(nodes != null && nodes.length > 0)
		{
            boolean flag = false;
			// ret collects the function's effects as its this object, while bootObject is the
			// local scope, whose prototype is the caller's scope so that lookups fall through to
			// it.
			ret = new ObjectImpl(getFunctionName());
			JSObject bootObject = new ObjectImpl(getFunctionName());
			bootObject.setPrototype(scope);
			ret.setParentScope(scope);
			bootObject.setParentScope(scope);
			List list = null;
			// Comparing identity tells a freshly reparsed statement array apart from the body's
			// own.
			if(body.statements != nodes)
			{
				for(int i = 0; i < nodes.length; i++)
				{
					// Only a top-level return with a value lets the evaluated results replace ret.
					if(nodes[i] instanceof ReturnStatement && 
					   ((ReturnStatement)nodes[i]).expression != null)
					{
						flag = true;
						break;
					}
				}
				ExpressionEvaluator evaluator = null;
				if(context != null)
				{
					evaluator = context.createExpressionEvaluator();
				}
				if(evaluator == null)
				{
					evaluator = new ExpressionEvaluator(context);
				}
				list = evaluator.visit(url, nodes, lexer, bootObject, ret);
			}
			else
			{
				// A call made while this function is already being evaluated goes to construct,
				// which sees itself on the chain and returns the bare instance, ending the
				// recursion.
				if(caller != null && caller.contains(this))
				{
					return construct(context, scope, arguments, caller);
				}
				// Each nested evaluation gets its own evaluator linked to the previous one, so the
				// chain records every function under evaluation.
				caller = caller == null ? new ExpressionEvaluator3(context) : new ExpressionEvaluator3(caller);
				
				flag = true;
				caller.addCaller(this);
				list = caller.visit(url, body, lexer, bootObject, ret);
			}
			// Simulates to get return value.
			if(flag && list != null && list.size() > 0)
			{
				if(list.size() == 1)
				{
					ret = (JSObject)list.get(0);
				}
				else
				{
					ret = new JSComposite(list);
				}
				ret.setClassName(getFunctionName());
			}
		}
		
		return ret;
	}
	
	public JSObject construct(Context context, JSObject scope, Object[] arguments)
	{
		return construct(context, scope, arguments, null);
	}
	
	/**
	 * Starts from the base instance and evaluates a parsed body with the instance as this.
	 * Returned values replace the instance as in invoke. If this function is already on the caller
	 * chain, the instance comes back unevaluated. For a reparsed body only its effects on the
	 * instance count.
	 */
	public JSObject construct(Context context, JSObject scope, Object[] arguments, ExpressionEvaluator3 caller)
	{
		JSObject instance = super.construct(context, scope, arguments);
		if(instance != null)
		{
			Block fbody = getBody(func);
			if(fbody != null)
			{
				if(fbody.statements != null)
				{
					JSObject bootObject = new ObjectImpl(getFunctionName());
					bootObject.setPrototype(scope);
					bootObject.setParentScope(scope);
					
					caller = caller == null ? new ExpressionEvaluator3(context) : (caller.contains(this) ? null : new ExpressionEvaluator3(caller));
					if(caller == null)
					{
						return instance;
					}

					caller.addCaller(this);
					List list = caller.visit(url, fbody, lexer, bootObject, instance);
					if(list != null && list.size() > 0)
					{
						if(list.size() == 1)
						{
							instance = (JSObject)list.get(0);
						}
						else
						{
							instance = new JSComposite(list);
						}
						instance.setClassName(getFunctionName());
					}
				}
				else if(lexer != null)
				{
					int start = fbody.declarationSourceStart + 1;
					int end = fbody.declarationSourceEnd;
					if(end > start)
					{
						ASTNode[] statements = null;
						ScriptParser parser = new ScriptParser(); 
						parser.setLexer(lexer);
						synchronized(lexer)
						{
							lexer.setRange(start, end);
							statements = parser.parse(0, end);
						}
						if(statements != null && statements.length > 0)
						{
							JSObject temp = new ObjectImpl(getFunctionName());
							temp.setPrototype(scope);
							temp.setParentScope(scope);
							ExpressionEvaluator evaluator = context != null ? context.createExpressionEvaluator() : new ExpressionEvaluator(null);
							evaluator.visit(url, statements, lexer, temp, instance);
						}
					}
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * On the first call only, joins the documented types with '/' as the value, so
	 * {"String","Number"} becomes "String/Number". This needs both JSDoc and a scanner, and the
	 * bit is set first, so a miss is not retried.
	 */
	public Object getValue()
	{
		if((state & S_TYPE) == 0)
		{
			state |= S_TYPE;
			if(jsDoc != null && lexer != null)
			{
				String[] types = jsDoc.getTypes();
				if(types != null && types.length > 0)
				{
					StringBuffer buffer = new StringBuffer();
					for(int i = 0; i < types.length; i++)
					{
						if(i > 0)
						{
							buffer.append('/');
						}
						buffer.append(types[i]);
					}
					setValue(buffer.toString());
				}
			}
		}

		return super.getValue();
	}
	
	/**
	 * For a JSObjectExt value with extended JSDoc, defines each documented property of the named
	 * parameter as a slot. Each slot holds a resolved sample object (Object when untyped or
	 * unresolved), its comment, and a source range.
	 */
	private void setPropertyParameters(JSObject object, String name, Context context, JSObject scope)
	{
		if(object instanceof JSObjectExt && jsDoc instanceof JSDocEx)
		{
			JSDocEx jsDocEx = (JSDocEx)jsDoc;
			JSObjectExt objectExt = (JSObjectExt)object;
			JSDocEx.QParam[] parameters = jsDocEx.getPropertyParameter(name);
			if(parameters != null)
			{
				for(int index = 0; index < parameters.length; index++)
				{
					JSDocEx.QParam parameter = parameters[index];
					if(parameter.name != null)
					{
						JSObject parameterObj = null;
						ISlot slot = new Slot();
						objectExt.defineProperty(parameter.name, slot);
						if(parameter.types != null)
						{
							parameterObj = resolve(context, scope, parameter.types);
						}
						if(parameterObj == null)
						{
							parameterObj = resolve(context, scope, Objects);
						}
						slot.setObject(parameterObj);
						if(parameter.comment != null)
						{
							slot.setData(ISlot.P_COMMENT, parameter.comment);
						}
						if(parameter.end > parameter.start)
						{
							int offset = lexer == null ? 0 : lexer.getSourceOffset();
							// The range is shifted by the scanner's source offset, so offset 100
							// with start 5 and end 12 gives (105, 112).
							slot.setData(ISlot.P_RANGE, new Point(offset + parameter.start, offset + parameter.end));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Binds each parameter as a property of object, typed from its declared or documented types.
	 * When compiling, an untyped parameter reuses the value of an existing slot in scope. Metadata
	 * is then copied onto the new slot. Finally an "arguments" instance is added.
	 */
	public void visitParameter(Context context, JSObject scope, JSObject object, boolean compile)
	{
		JSObject parameterObj = object;
		int num = getNumberOfParameters();
		if(num > 0)
		{
			Param[] params = getParameters();
			// ps supplies each parameter's source range, index by index alongside params.
			Parameter[] ps = getParameters(func);
			for(int i = 0; i < num; i++)
			{
				Param param = params[i];
				JSObject value = null;
				ISlot paramSlot = null;
				String name = param.getName();
				if(param.getTypeCount() > 0)
				{
					value = resolve(context, scope, param.getTypes());
				}
				else if(compile)
				{
					paramSlot = scope.getSlot(name);
					if(paramSlot != null)
					{
						value = scope.getProperty(name);
					}
				}
				// Rebinding is skipped only when scope already has the slot and the target is
				// scope itself.
				if(paramSlot == null || parameterObj != scope)
				{
					if(value == null)
					{
						value = resolve(context, scope, Objects);
					}
					setPropertyParameters(value, name, context, scope);
					parameterObj.setProperty(name, value);
					ISlot slot = parameterObj.getSlot(name);
					if(slot != null)
					{
						Parameter p = ps[i];
						// Old metadata is dropped. New bindings take their source, types and
						// comment from this function, and reused slots copy them from the scope
						// slot.
						slot.clearData();
						if(paramSlot == null)
						{
							slot.setData(ISlot.P_SOURCE, url);
							if(param.getTypeCount() > 0)
							{
								slot.setData(ISlot.P_TYPE, param.getTypes());
							}
							slot.setData(ISlot.P_COMMENT, param.getComment());
						}
						else
						{
							slot.setData(ISlot.P_SOURCE, paramSlot.getData(ISlot.P_SOURCE));
							slot.setData(ISlot.P_TYPE, paramSlot.getData(ISlot.P_TYPE));
							slot.setData(ISlot.P_COMMENT, paramSlot.getData(ISlot.P_COMMENT));
						}
						int offset = lexer == null ? 0 : lexer.getSourceOffset();
						slot.setData(ISlot.P_RANGE, new Point(offset + p.sourceStart, offset + p.sourceEnd));
					}
				}
			}
		}
		
		// The constructor named "Arguments" in scope supplies the instance bound as lowercase
		// "arguments".
		JSObject arguments = scope.getProperty("Arguments");
		if(arguments instanceof JSFunction)
		{
			arguments = ((JSFunction)arguments).construct(context, scope, null);
            if(arguments != null)
            {
                parameterObj.setProperty("arguments", arguments);
            }
		}
	}

	/**
	 * Builds Param entries once from the node. A declared identifier type comes first. Otherwise
	 * an inline type is read from the scanner, then a JSDoc parameter tag is looked up by name and
	 * then by position. Flag 0x400 is set when an inline type is found or the tag is optional.
	 */
	private void initParams()
	{
		if((state & S_PARAM) == 0)
		{
			state |= S_PARAM;
			if(func != null)
			{
				Parameter[] params = getParameters(func);
				if(params != null)
				{
					// count and parameters are inherited fields filled directly here.
					count = params.length;
					if(count > 0)
					{
						List list = new ArrayList(4);
						parameters = new Param[count];
						for(int i = 0; i < count; i++)
						{
							int flags = 0;
							String comment = null;
							Parameter param = params[i];
							String name = new String(param.name);
							list.clear();
							if(param.type instanceof IdentifierReference)
							{
								list.add(new String(((IdentifierReference)param.type).token));
							}
							else if(lexer != null)
							{
								if(JSDocImpl.getInlineType(lexer, param.sourceStart, list))
								{
									flags |= 0x400;
								}
								if(jsDoc != null)
								{
									JSDoc.Param paramTag = jsDoc.getParameter(name);
									if(paramTag == null)
									{
										paramTag = jsDoc.getParameter(i);
									}
									if(paramTag != null)
									{
										if(paramTag.optional)
										{
											flags |= 0x400;
										}
										// JSDoc types fill in only when neither a declared nor an
										// inline type was found.
										if(list.size() == 0 && paramTag.types != null)
										{
											list.addAll(Arrays.asList(paramTag.types));
										}
										comment = paramTag.comment;
									}
								}
							}
							parameters[i] = new Param(name, list, flags);
							if(comment != null)
							{
								parameters[i].setComment(comment);
							}
						}
					}
				}
			}
		}
	}
}
