package com.rallemex.js.parser;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.ast.ASTNode;
import com.rallemex.as.internal.compiler.ast.ExpressionStatement;
import com.rallemex.as.internal.compiler.ast.FunctionDeclaration;
import com.rallemex.as.internal.compiler.ast.FunctionExpression;
import com.rallemex.as.internal.compiler.ast.ReturnStatement;
import com.rallemex.as.internal.compiler.lookup.Frame;
import com.rallemex.as.internal.compiler.problem.AbortCompilation;

import java.util.ArrayList;
import java.util.List;

public class ReturnFinder extends ASTVisitor
{
	private ReturnStatement rs;
	private List stmts;

	public ReturnFinder()
	{
	}

	public boolean visit(ReturnStatement rs, Frame frame)
	{
		this.rs = rs;
		// With no list from findAll, only the first return is wanted, so the walk is aborted here;
		// find catches the abort and returns the statement stored above.
		if (stmts == null)
		{
			throw new AbortCompilation();
		}
		stmts.add(rs);
		return false;
	}

	public boolean visit(ExpressionStatement expr, Frame field)
	{
		return false;
	}

	public boolean visit(FunctionExpression expr, Frame frame)
	{
		return false;
	}

	/**
	 * Returning false keeps the walk out of nested functions, so their return statements are never
	 * taken as belonging to the outer body.
	 */
	public boolean visit(FunctionDeclaration fd, Frame frame)
	{
		return false;
	}

	public ReturnStatement find(ASTNode node)
	{
		rs = null;
		try
		{
			node.traverse(this, null);
		}
		catch (AbortCompilation e)
		{
		}
		return rs;
	}

	public List findAll(ASTNode node)
	{
		stmts = new ArrayList();
		try
		{
			node.traverse(this, null);
		}
		catch (AbortCompilation e)
		{
		}
		return stmts;
	}
}
