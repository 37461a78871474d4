/*
 * Searches an AST for the first return statement whose expression is an ObjectInitializer,
 * yielding that expression, or null when none is found. Expression statements, nested function
 * declarations and function expressions are not entered. A match throws AbortCompilation to end
 * the walk at once, and find catches it.
 */
package com.rallemex.js.profile;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.ast.ASTNode;
import com.rallemex.as.internal.compiler.ast.Expression;
import com.rallemex.as.internal.compiler.ast.ExpressionStatement;
import com.rallemex.as.internal.compiler.ast.FunctionDeclaration;
import com.rallemex.as.internal.compiler.ast.FunctionExpression;
import com.rallemex.as.internal.compiler.ast.ObjectInitializer;
import com.rallemex.as.internal.compiler.ast.ReturnStatement;
import com.rallemex.as.internal.compiler.lookup.Frame;
import com.rallemex.as.internal.compiler.problem.AbortCompilation;

public class PropertyFinder extends ASTVisitor {

	private Expression exp;
	
	public static Expression find(ASTNode node){
		PropertyFinder finder = new PropertyFinder();
		finder.exp = null;
		try {
			node.traverse(finder, null);
		} catch(AbortCompilation abort){
			//ignore
		}
		return finder.exp;
	}
	
	public boolean visit(ExpressionStatement visitor, Frame frame){
		return false;
	}
	
	public boolean visit(FunctionDeclaration visitor, Frame frame){
		return false;
	}
	
	public boolean visit(FunctionExpression visitor, Frame frame){
		return false;
	}
	
	public boolean visit(ReturnStatement visitor, Frame frame){
		if(visitor.expression instanceof ObjectInitializer){
			this.exp = visitor.expression;
			throw new AbortCompilation();
		}
		// Other return statements end their own branch without further search.
		return false;
	}
}
