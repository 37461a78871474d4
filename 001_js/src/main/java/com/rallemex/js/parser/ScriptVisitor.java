/*
 * Provides a base for ASTVisitor subclasses. Each visit overload declared here takes a node and
 * its Frame, returns false and does nothing else. A subclass overrides only the node kinds it
 * handles and inherits the false result for all the others. The node types handled here include
 * every expression kind that ScriptParser builds except FunctionExpression, Block and
 * VariableBinding.
 */
package com.rallemex.js.parser;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.ast.ArrayInitializer;
import com.rallemex.as.internal.compiler.ast.Assignment;
import com.rallemex.as.internal.compiler.ast.BinaryExpression;
import com.rallemex.as.internal.compiler.ast.BooleanLiteral;
import com.rallemex.as.internal.compiler.ast.BreakStatement;
import com.rallemex.as.internal.compiler.ast.CaseStatement;
import com.rallemex.as.internal.compiler.ast.CompoundAssignment;
import com.rallemex.as.internal.compiler.ast.ConditionalExpression;
import com.rallemex.as.internal.compiler.ast.ContinueStatement;
import com.rallemex.as.internal.compiler.ast.DefaultXMLNSStatement;
import com.rallemex.as.internal.compiler.ast.DoStatement;
import com.rallemex.as.internal.compiler.ast.EmptyStatement;
import com.rallemex.as.internal.compiler.ast.ExpressionStatement;
import com.rallemex.as.internal.compiler.ast.FieldLiteral;
import com.rallemex.as.internal.compiler.ast.ForStatement;
import com.rallemex.as.internal.compiler.ast.IdentifierReference;
import com.rallemex.as.internal.compiler.ast.ImportStatement;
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
import com.rallemex.as.internal.compiler.ast.UnaryExpression;
import com.rallemex.as.internal.compiler.ast.UseStatement;
import com.rallemex.as.internal.compiler.ast.WhileStatement;
import com.rallemex.as.internal.compiler.ast.Wildcard;
import com.rallemex.as.internal.compiler.ast.WithStatement;
import com.rallemex.as.internal.compiler.lookup.Frame;

/**
 * Because the class is declared abstract, it can only be used through a subclass, even though none
 * of its methods is abstract.
 */
public abstract class ScriptVisitor extends ASTVisitor {

    public boolean visit(ArrayInitializer initializer, Frame frame) {
        return false;
    }

    /**
     * ScriptParser.parseAssignment sets lhs only when it can rebuild a target from the tokens
     * before the equals sign. parseInitializer can chain Assignment nodes through their expression
     * field, as in a = b = c.
     */
    public boolean visit(Assignment assignment, Frame frame) {
        return false;
    }

    /**
     * ScriptParser builds member chains as left-nested BinaryExpressions with OperatorIds.MEMBER:
     * a.b.c arrives as ((a.b).c), so the rightmost name is the right operand of the outermost
     * node.
     */
    public boolean visit(BinaryExpression expression, Frame frame) {
        return false;
    }

    public boolean visit(BooleanLiteral literal, Frame frame) {
        return false;
    }

    public boolean visit(BreakStatement statement, Frame frame) {
        return false;
    }

    public boolean visit(CaseStatement switchCase, Frame frame) {
        return false;
    }

    public boolean visit(CompoundAssignment assignment, Frame frame) {
        return false;
    }

    public boolean visit(ConditionalExpression expression, Frame frame) {
        return false;
    }

    public boolean visit(ContinueStatement statement, Frame frame) {
        return false;
    }

    public boolean visit(DefaultXMLNSStatement statement, Frame frame) {
        return false;
    }

    public boolean visit(DoStatement statement, Frame frame) {
        return false;
    }

    public boolean visit(EmptyStatement statement, Frame frame) {
        return false;
    }

    public boolean visit(ExpressionStatement statement, Frame frame) {
        return false;
    }

    /**
     * Each FieldLiteral from ScriptParser.parseObjectInitializer pairs a key with the value read
     * by parseInitializer. The key is held as an IdentifierReference even when the source writes
     * it as a string literal.
     */
    public boolean visit(FieldLiteral literal, Frame frame) {
        return false;
    }

    public boolean visit(ForStatement statement, Frame frame) {
        return false;
    }

    public boolean visit(IdentifierReference reference, Frame frame) {
        return false;
    }

    public boolean visit(ImportStatement statement, Frame frame) {
        return false;
    }

    /**
     * ScriptParser creates an InvokeExpression with OperatorIds.CALL for a function called right
     * after its body, and with OperatorIds.NEW for new function. In both cases the receiver is the
     * function expression itself.
     */
    public boolean visit(InvokeExpression expression, Frame frame) {
        return false;
    }

    public boolean visit(LabelStatement statement, Frame frame) {
        return false;
    }

    public boolean visit(NamespaceDeclaration declaration, Frame frame) {
        return false;
    }

    public boolean visit(NullLiteral literal, Frame frame) {
        return false;
    }

    public boolean visit(NumberLiteral literal, Frame frame) {
        return false;
    }

    /**
     * An ObjectInitializer from ScriptParser.parseObjectInitializer has expressions assigned only
     * when at least one key followed by a colon was found, so for {} that field is left
     * unassigned.
     */
    public boolean visit(ObjectInitializer initializer, Frame frame) {
        return false;
    }

    public boolean visit(PackageDeclaration declaration, Frame frame) {
        return false;
    }

    /**
     * Parameter nodes from ScriptParser.parseFunction carry a type only when a TokenNameCOLON
     * followed by a name comes after the parameter name.
     */
    public boolean visit(Parameter parameter, Frame frame) {
        return false;
    }

    public boolean visit(PostfixExpression expression, Frame frame) {
        return false;
    }

    public boolean visit(PragmaStatement statement, Frame frame) {
        return false;
    }

    public boolean visit(PrefixExpression expression, Frame frame) {
        return false;
    }

    public boolean visit(QualifiedExpressionReference expression, Frame frame) {
        return false;
    }

    public boolean visit(RegExpLiteral literal, Frame frame) {
        return false;
    }

    /**
     * ScriptParser creates ReturnStatement nodes with 0, 0 as their positions, and only for a
     * return on the same line that is not followed directly by a semicolon.
     */
    public boolean visit(ReturnStatement statement, Frame frame) {
        return false;
    }

    public boolean visit(StringLiteral literal, Frame frame) {
        return false;
    }

    public boolean visit(SuperExpression expression, Frame frame) {
        return false;
    }

    public boolean visit(SuperReference expression, Frame frame) {
        return false;
    }

    public boolean visit(SwitchStatement statement, Frame frame) {
        return false;
    }

    /**
     * When rebuilding an assignment target, ScriptParser.parseLHSExpression accepts this only as
     * the leftmost part of a chain that has at least one name after it, as in this.x.
     */
    public boolean visit(ThisReference reference, Frame frame) {
        return false;
    }

    public boolean visit(ThrowStatement statement, Frame frame) {
        return false;
    }

    public boolean visit(TryStatement statement, Frame frame) {
        return false;
    }

    public boolean visit(UnaryExpression expression, Frame frame) {
        return false;
    }

    public boolean visit(UseStatement statement, Frame frame) {
        return false;
    }

    public boolean visit(WhileStatement statement, Frame frame) {
        return false;
    }

    public boolean visit(Wildcard wildcard, Frame frame) {
        return false;
    }

    public boolean visit(WithStatement statement, Frame frame) {
        return false;
    }
}
