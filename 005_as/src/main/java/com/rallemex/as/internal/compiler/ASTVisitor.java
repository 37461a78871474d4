package com.rallemex.as.internal.compiler;

import com.rallemex.as.internal.compiler.ast.ArrayInitializer;
import com.rallemex.as.internal.compiler.ast.Assignment;
import com.rallemex.as.internal.compiler.ast.BinaryExpression;
import com.rallemex.as.internal.compiler.ast.Block;
import com.rallemex.as.internal.compiler.ast.BooleanLiteral;
import com.rallemex.as.internal.compiler.ast.BreakStatement;
import com.rallemex.as.internal.compiler.ast.CaseStatement;
import com.rallemex.as.internal.compiler.ast.CompilationUnitDeclaration;
import com.rallemex.as.internal.compiler.ast.CompoundAssignment;
import com.rallemex.as.internal.compiler.ast.ConditionalExpression;
import com.rallemex.as.internal.compiler.ast.ContinueStatement;
import com.rallemex.as.internal.compiler.ast.DebuggerStatement;
import com.rallemex.as.internal.compiler.ast.DefaultXMLNSStatement;
import com.rallemex.as.internal.compiler.ast.DoStatement;
import com.rallemex.as.internal.compiler.ast.EmptyStatement;
import com.rallemex.as.internal.compiler.ast.ExpressionList;
import com.rallemex.as.internal.compiler.ast.ExpressionStatement;
import com.rallemex.as.internal.compiler.ast.FieldLiteral;
import com.rallemex.as.internal.compiler.ast.ForStatement;
import com.rallemex.as.internal.compiler.ast.FunctionDeclaration;
import com.rallemex.as.internal.compiler.ast.FunctionExpression;
import com.rallemex.as.internal.compiler.ast.IdentifierReference;
import com.rallemex.as.internal.compiler.ast.IfStatement;
import com.rallemex.as.internal.compiler.ast.ImportStatement;
import com.rallemex.as.internal.compiler.ast.InclucdeStatement;
import com.rallemex.as.internal.compiler.ast.InvokeExpression;
import com.rallemex.as.internal.compiler.ast.LabelStatement;
import com.rallemex.as.internal.compiler.ast.NamespaceDeclaration;
import com.rallemex.as.internal.compiler.ast.NullLiteral;
import com.rallemex.as.internal.compiler.ast.NumberLiteral;
import com.rallemex.as.internal.compiler.ast.ObjectInitializer;
import com.rallemex.as.internal.compiler.ast.PackageDeclaration;
import com.rallemex.as.internal.compiler.ast.Parameter;
import com.rallemex.as.internal.compiler.ast.PostfixExpression;
import com.rallemex.as.internal.compiler.ast.PragmaStatement;
import com.rallemex.as.internal.compiler.ast.PrefixExpression;
import com.rallemex.as.internal.compiler.ast.QualifiedExpressionReference;
import com.rallemex.as.internal.compiler.ast.RegExpLiteral;
import com.rallemex.as.internal.compiler.ast.ReturnStatement;
import com.rallemex.as.internal.compiler.ast.StringLiteral;
import com.rallemex.as.internal.compiler.ast.SuperExpression;
import com.rallemex.as.internal.compiler.ast.SuperReference;
import com.rallemex.as.internal.compiler.ast.SwitchStatement;
import com.rallemex.as.internal.compiler.ast.ThisReference;
import com.rallemex.as.internal.compiler.ast.ThrowStatement;
import com.rallemex.as.internal.compiler.ast.TryStatement;
import com.rallemex.as.internal.compiler.ast.TypeDeclaration;
import com.rallemex.as.internal.compiler.ast.UnaryExpression;
import com.rallemex.as.internal.compiler.ast.UseStatement;
import com.rallemex.as.internal.compiler.ast.VariableBinding;
import com.rallemex.as.internal.compiler.ast.VariableDeclaration;
import com.rallemex.as.internal.compiler.ast.WhileStatement;
import com.rallemex.as.internal.compiler.ast.Wildcard;
import com.rallemex.as.internal.compiler.ast.WithStatement;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * Visitor of the AST. visit answers whether the children are traversed (true by default);
 * endVisit is called after them. The frame is the one given to traverse, handed on unchanged.
 */
public class ASTVisitor {

	public void endVisit(ArrayInitializer arrayInitializer, Frame frame) {
		// do nothing by default
	}

	public void endVisit(Assignment assignment, Frame frame) {
		// do nothing by default
	}

	public void endVisit(BinaryExpression binaryExpression, Frame frame) {
		// do nothing by default
	}

	public void endVisit(Block block, Frame frame) {
		// do nothing by default
	}

	public void endVisit(BooleanLiteral booleanLiteral, Frame frame) {
		// do nothing by default
	}

	public void endVisit(BreakStatement breakStatement, Frame frame) {
		// do nothing by default
	}

	public void endVisit(CaseStatement caseStatement, Frame frame) {
		// do nothing by default
	}

	public void endVisit(CompilationUnitDeclaration compilationUnitDeclaration, Frame frame) {
		// do nothing by default
	}

	public void endVisit(CompoundAssignment compoundAssignment, Frame frame) {
		// do nothing by default
	}

	public void endVisit(ConditionalExpression conditionalExpression, Frame frame) {
		// do nothing by default
	}

	public void endVisit(ContinueStatement continueStatement, Frame frame) {
		// do nothing by default
	}

	public void endVisit(DebuggerStatement debuggerStatement, Frame frame) {
		// do nothing by default
	}

	public void endVisit(DefaultXMLNSStatement defaultXMLNSStatement, Frame frame) {
		// do nothing by default
	}

	public void endVisit(DoStatement doStatement, Frame frame) {
		// do nothing by default
	}

	public void endVisit(EmptyStatement emptyStatement, Frame frame) {
		// do nothing by default
	}

	public void endVisit(ExpressionList expressionList, Frame frame) {
		// do nothing by default
	}

	public void endVisit(ExpressionStatement expressionStatement, Frame frame) {
		// do nothing by default
	}

	public void endVisit(FieldLiteral fieldLiteral, Frame frame) {
		// do nothing by default
	}

	public void endVisit(ForStatement forStatement, Frame frame) {
		// do nothing by default
	}

	public void endVisit(FunctionDeclaration functionDeclaration, Frame frame) {
		// do nothing by default
	}

	public void endVisit(FunctionExpression functionExpression, Frame frame) {
		// do nothing by default
	}

	public void endVisit(IdentifierReference identifierReference, Frame frame) {
		// do nothing by default
	}

	public void endVisit(IfStatement ifStatement, Frame frame) {
		// do nothing by default
	}

	public void endVisit(ImportStatement importStatement, Frame frame) {
		// do nothing by default
	}

	public void endVisit(InclucdeStatement inclucdeStatement, Frame frame) {
		// do nothing by default
	}

	public void endVisit(InvokeExpression invokeExpression, Frame frame) {
		// do nothing by default
	}

	public void endVisit(LabelStatement labelStatement, Frame frame) {
		// do nothing by default
	}

	public void endVisit(NamespaceDeclaration namespaceDeclaration, Frame frame) {
		// do nothing by default
	}

	public void endVisit(NullLiteral nullLiteral, Frame frame) {
		// do nothing by default
	}

	public void endVisit(NumberLiteral numberLiteral, Frame frame) {
		// do nothing by default
	}

	public void endVisit(ObjectInitializer objectInitializer, Frame frame) {
		// do nothing by default
	}

	public void endVisit(PackageDeclaration packageDeclaration, Frame frame) {
		// do nothing by default
	}

	public void endVisit(Parameter parameter, Frame frame) {
		// do nothing by default
	}

	public void endVisit(PostfixExpression postfixExpression, Frame frame) {
		// do nothing by default
	}

	public void endVisit(PragmaStatement pragmaStatement, Frame frame) {
		// do nothing by default
	}

	public void endVisit(PrefixExpression prefixExpression, Frame frame) {
		// do nothing by default
	}

	public void endVisit(QualifiedExpressionReference qualifiedExpressionReference, Frame frame) {
		// do nothing by default
	}

	public void endVisit(RegExpLiteral regExpLiteral, Frame frame) {
		// do nothing by default
	}

	public void endVisit(ReturnStatement returnStatement, Frame frame) {
		// do nothing by default
	}

	public void endVisit(StringLiteral stringLiteral, Frame frame) {
		// do nothing by default
	}

	public void endVisit(SuperExpression superExpression, Frame frame) {
		// do nothing by default
	}

	public void endVisit(SuperReference superReference, Frame frame) {
		// do nothing by default
	}

	public void endVisit(SwitchStatement switchStatement, Frame frame) {
		// do nothing by default
	}

	public void endVisit(ThisReference thisReference, Frame frame) {
		// do nothing by default
	}

	public void endVisit(ThrowStatement throwStatement, Frame frame) {
		// do nothing by default
	}

	public void endVisit(TryStatement tryStatement, Frame frame) {
		// do nothing by default
	}

	public void endVisit(TypeDeclaration typeDeclaration, Frame frame) {
		// do nothing by default
	}

	public void endVisit(UnaryExpression unaryExpression, Frame frame) {
		// do nothing by default
	}

	public void endVisit(UseStatement useStatement, Frame frame) {
		// do nothing by default
	}

	public void endVisit(VariableBinding variableBinding, Frame frame) {
		// do nothing by default
	}

	public void endVisit(VariableDeclaration variableDeclaration, Frame frame) {
		// do nothing by default
	}

	public void endVisit(WhileStatement whileStatement, Frame frame) {
		// do nothing by default
	}

	public void endVisit(Wildcard wildcard, Frame frame) {
		// do nothing by default
	}

	public void endVisit(WithStatement withStatement, Frame frame) {
		// do nothing by default
	}

	public boolean visit(ArrayInitializer arrayInitializer, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(Assignment assignment, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(BinaryExpression binaryExpression, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(Block block, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(BooleanLiteral booleanLiteral, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(BreakStatement breakStatement, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(CaseStatement caseStatement, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(CompilationUnitDeclaration compilationUnitDeclaration, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(CompoundAssignment compoundAssignment, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(ConditionalExpression conditionalExpression, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(ContinueStatement continueStatement, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(DebuggerStatement debuggerStatement, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(DefaultXMLNSStatement defaultXMLNSStatement, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(DoStatement doStatement, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(EmptyStatement emptyStatement, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(ExpressionList expressionList, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(ExpressionStatement expressionStatement, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(FieldLiteral fieldLiteral, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(ForStatement forStatement, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(FunctionDeclaration functionDeclaration, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(FunctionExpression functionExpression, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(IdentifierReference identifierReference, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(IfStatement ifStatement, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(ImportStatement importStatement, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(InclucdeStatement inclucdeStatement, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(InvokeExpression invokeExpression, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(LabelStatement labelStatement, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(NamespaceDeclaration namespaceDeclaration, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(NullLiteral nullLiteral, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(NumberLiteral numberLiteral, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(ObjectInitializer objectInitializer, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(PackageDeclaration packageDeclaration, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(Parameter parameter, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(PostfixExpression postfixExpression, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(PragmaStatement pragmaStatement, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(PrefixExpression prefixExpression, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(QualifiedExpressionReference qualifiedExpressionReference, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(RegExpLiteral regExpLiteral, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(ReturnStatement returnStatement, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(StringLiteral stringLiteral, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(SuperExpression superExpression, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(SuperReference superReference, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(SwitchStatement switchStatement, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(ThisReference thisReference, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(ThrowStatement throwStatement, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(TryStatement tryStatement, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(TypeDeclaration typeDeclaration, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(UnaryExpression unaryExpression, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(UseStatement useStatement, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(VariableBinding variableBinding, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(VariableDeclaration variableDeclaration, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(WhileStatement whileStatement, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(Wildcard wildcard, Frame frame) {
		return true; // do nothing by default, keep traversing
	}

	public boolean visit(WithStatement withStatement, Frame frame) {
		return true; // do nothing by default, keep traversing
	}
}
