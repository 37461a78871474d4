/*
 * Evaluates each top-level statement of a unit with an ExpressionEvaluator2 built from the
 * inherited file name, lexer and scopes, and leaves comments unconsumed.
 */
package com.rallemex.js.profile;

import com.rallemex.as.internal.compiler.ast.CompilationUnitDeclaration;
import com.rallemex.as.internal.compiler.ast.Statement;
import com.rallemex.as.internal.compiler.lookup.Frame;
import com.rallemex.js.parser.ExpressionEvaluator2;

public class CommonVisitor extends JSVisitor {
	public boolean visit(CompilationUnitDeclaration unit, Frame frame)    {	
		Statement[] body = unit.statements;
		if (body != null && body.length > 0) {
			ExpressionEvaluator2 visitor = new ExpressionEvaluator2(fileName, lexer, localScope, thisScope);
			
			for (int i = 0; i < body.length; i++) {
				body[i].traverse(visitor, null);
			}
		}
		
		// Returning false keeps the traversal from descending into the statements itself.
		return false;
	}
	
	protected void consumeComments() {
		//do not consume comments
	}
}
