/*
 * Collects the class names that Ext.define and Ext.require calls depend on by walking a parsed
 * unit as an AST visitor. visit looks for calls whose receiver is Ext followed by a name. For
 * define it records the class name from the first argument and scans the config object in the
 * second; for require it takes the first argument itself. Names pile up in one list across
 * traversals until reset is called.
 */
package com.rallemex.js.parser;

import com.rallemex.as.core.compiler.CharOperation;
import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.ast.ASTNode;
import com.rallemex.as.internal.compiler.ast.ArrayInitializer;
import com.rallemex.as.internal.compiler.ast.BinaryExpression;
import com.rallemex.as.internal.compiler.ast.Expression;
import com.rallemex.as.internal.compiler.ast.FieldLiteral;
import com.rallemex.as.internal.compiler.ast.IdentifierReference;
import com.rallemex.as.internal.compiler.ast.InvokeExpression;
import com.rallemex.as.internal.compiler.ast.ObjectInitializer;
import com.rallemex.as.internal.compiler.ast.StringLiteral;
import com.rallemex.as.internal.compiler.lookup.Frame;
import com.rallemex.as.internal.compiler.problem.AbortCompilation;
import com.rallemex.js.profile.ExtVisitor;
import com.rallemex.js.profile.JSVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RequirementFinder extends ASTVisitor
{
	/**
	 * Created on first add and then kept; reset empties it instead of dropping it.
	 */
	private List requires;
	private String className;

	private void add (Expression expression) {
		if (expression instanceof StringLiteral) {
			// Names under Ext. and patterns with * or ? are skipped, and duplicates are ignored;
			// for 'App.Foo', 'Ext.panel.Panel', 'App.*', 'App.Foo' only App.Foo is recorded.
			String value = new String(((StringLiteral)expression).source());
			if (value.startsWith("Ext."))
				return; // ignore Ext.
			if (value.indexOf('*') < 0 && value.indexOf('?') < 0) {
				if (requires == null) {
					requires = new ArrayList();
					requires.add(value);
				} else if (!requires.contains(value)) {
					requires.add(value);
				}
			}
		}
	}

	/**
	 * Takes a single string or an array literal; add drops any array entry that is not a string
	 * literal.
	 */
	private void addList (Expression expression) {
		if (expression instanceof StringLiteral) {
			add(expression);
		} else if (expression instanceof ArrayInitializer) {
			Expression[] e = ((ArrayInitializer)expression).expressions;
			if (e != null && e.length > 0) {
				for (int i = 0; i < e.length; i++) {
					add(e[i]);
				}
			}
		}
	}

	private boolean find (Expression arguments) {
		if (!(arguments instanceof ObjectInitializer))
			return false;
		Expression[] expressions = ((ObjectInitializer)arguments).expressions;
		if (expressions != null) {
			for (int i = 0; i < expressions.length; ++i) {
				if (expressions[i] instanceof FieldLiteral) {
					char[] name = null;
					FieldLiteral fieldLiteral = (FieldLiteral)expressions[i];
					Expression value = fieldLiteral.value;
					// Only string or array values can name classes, so other config entries are
					// skipped before their key is read.
					if (!(value instanceof StringLiteral)
						&& !(value instanceof ArrayInitializer))
						continue;

					// Keys may be written as identifiers or quoted strings; keys of two characters
					// or fewer are never compared.
					if (fieldLiteral.field instanceof IdentifierReference) {
						name = ((IdentifierReference)fieldLiteral.field).token;
					} else if (fieldLiteral.field instanceof StringLiteral) {
						name = ((StringLiteral)fieldLiteral.field).source();
					}
					if (name != null && name.length > 2) {
						// Keys matching P_requires, P_mixins or P_uses may list several names,
						// while JSVisitor.F_extend and P_override take one string.
						if (CharOperation.equals(ExtVisitor.P_requires, name)) {
							addList(value);
						} else if (CharOperation.equals(JSVisitor.F_extend, name)) {
							add(value);
						} else if (CharOperation.equals(ExtVisitor.P_mixins, name)) {
							addList(value);
						} else if (CharOperation.equals(ExtVisitor.P_uses, name)) {
							addList(value);
						} else if (CharOperation.equals(ExtVisitor.P_override, name)) {
							add(value);
						}
					}
				}					
			}
		}
		// Reports whether any name has been recorded so far, including names from earlier calls.
		return requires != null;
	}

	public boolean visit(InvokeExpression node, Frame scope) {
		// Only calls whose receiver is a pair of identifiers headed by Ext are examined; any other
		// call is still traversed because true is returned.
		if (node.arguments != null  && node.receiver instanceof BinaryExpression) {
			BinaryExpression binaryExpression = (BinaryExpression)node.receiver;
			if (binaryExpression.right instanceof IdentifierReference
				&& binaryExpression.left instanceof IdentifierReference
				&& CharOperation.equals(ExtVisitor.NS_Ext, ((IdentifierReference)binaryExpression.left).token))  {
				/*
				 * Ext.define('ClassName', {
				 *	 extend : 'AnotherClassName',
				 *	 requires: ['classname1', 'classname2', ...],
				 *	 statics: {
				 *		 factory: function(config) {}
				 *	 },
				 *	 config: {
				 *		 name: 'Sencha'
				 *	 },
				 *	 constructor: function(config) {
				 *	 },
				 *	 instanceMethod: function(){}
				 * });
				 */
				char[] methodName = ((IdentifierReference)binaryExpression.right).token;
				if (CharOperation.equals(ExtVisitor.F_define, methodName)) {
					Expression[] arguments = node.arguments;
					if (arguments != null && arguments.length > 0)  {
						if (arguments[0] instanceof StringLiteral)
							className = new String(((StringLiteral)arguments[0]).source());
						if (arguments.length > 1) {
							find(arguments[1]);
						}
					}
					// Returning false stops the traversal below a define call, so calls nested in
					// its config are not visited.
					return false;
				} else if (CharOperation.equals(ExtVisitor.F_require, methodName))  {
					Expression[] arguments = node.arguments;
					if (arguments != null && arguments.length > 0)  {
						addList(arguments[0]);
					}
				}
			}
		}
		return true;
	}

	public void reset() {
		className = null;
		if (requires != null)
			requires.clear();
	}

	public String getClassName() {
		return className;
	}

	/**
	 * An AbortCompilation thrown during traversal is swallowed, and the names gathered before it
	 * are returned. The live list is returned, so later traversals change it.
	 */
	public List find(ASTNode node) {
		try {
			node.traverse(this, null);
		} catch(AbortCompilation a) {
		}
		return requires == null ? Collections.EMPTY_LIST : requires;
	}
}
