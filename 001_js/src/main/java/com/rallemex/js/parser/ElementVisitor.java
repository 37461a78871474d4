/*
 * Finds, in a parsed compilation unit, the node at or just after a source offset by walking the
 * tree and ending the walk with AbortCompilation. getElement stores the offset, clears the result
 * and traverses. The visit methods skip subtrees lying wholly before the offset and record the
 * first Assignment, FieldLiteral, FunctionDeclaration, InvokeExpression or VariableBinding that
 * starts at or after it, then abort. Each typed endVisit forwards to endVisit(ASTNode), which also
 * aborts once a node reaching the offset is left, so enclosing the offset without a recorded child
 * yields null. Offset and result are fields, so an instance serves one traversal at a time.
 */
package com.rallemex.js.parser;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.ast.ASTNode;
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
import com.rallemex.as.internal.compiler.ast.Statement;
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
import com.rallemex.as.internal.compiler.problem.AbortCompilation;

public class ElementVisitor extends ASTVisitor {
    /**
     * Position searched for; set by getElement before each traversal and read by the visit and
     * endVisit methods.
     */
    private int offset;
    /**
     * Result of the current search; a visit method sets it just before aborting, so it stays null
     * in every other case.
     */
    private ASTNode node;
    
    /**
     * Returns the recorded node or null. The AbortCompilation thrown by the visit and endVisit
     * methods is how the walk normally ends, so it is caught here. For example, in foo(a, bar())
     * with the offset at the start of bar, the outer call contains the offset and is entered, and
     * bar() starts at the offset, so bar() is returned.
     */
    public ASTNode getElement(CompilationUnitDeclaration cud, int offset) {
        this.offset = offset;
        // Cleared so a result from an earlier call is not returned.
        this.node = null;
        try {
            cud.traverse(this, null);
        } catch (AbortCompilation e) {
            // swallow
        }
        return node;
    }

    /**
     * These typed overloads ignore the scope and pass the node to endVisit(ASTNode), so each
     * listed node type gets the same end-of-walk check.
     */
    public void endVisit(ArrayInitializer arrayInitializer, Frame scope) {
        endVisit(arrayInitializer);
    }

    public void endVisit(Assignment assignment, Frame scope) {
        endVisit(assignment);  
    }

    public void endVisit(BinaryExpression binaryExpression, Frame scope) {
        endVisit(binaryExpression);
    }

    public void endVisit(Block block, Frame scope) {
        endVisit(block);
    }

    public void endVisit(BooleanLiteral booleanLiteral, Frame scope) {
        endVisit(booleanLiteral);
    }

    public void endVisit(BreakStatement breakStatement, Frame scope) {
        endVisit(breakStatement);
    }

    public void endVisit(CaseStatement caseStatement, Frame scope) {
        endVisit(caseStatement);
    }

    /**
     * Leaving the unit itself goes through the same check, so a unit whose end reaches the offset
     * aborts there with the current result.
     */
    public void endVisit(CompilationUnitDeclaration compilationUnitDeclaration, Frame scope) {
        endVisit(compilationUnitDeclaration);
    }

    public void endVisit(CompoundAssignment compoundAssignment, Frame scope) {
        endVisit(compoundAssignment);
    }

    public void endVisit(ConditionalExpression conditionalExpression, Frame scope) {
        endVisit(conditionalExpression);
    }

    public void endVisit(ContinueStatement continueStatement, Frame scope) {
        endVisit(continueStatement);
    }

    public void endVisit(DebuggerStatement debuggerStatement, Frame scope) {
        endVisit(debuggerStatement);
    }

    public void endVisit(DefaultXMLNSStatement defaultXMLNSStatement, Frame scope) {
        endVisit(defaultXMLNSStatement);
    }

    public void endVisit(DoStatement doStatement, Frame scope) {
        endVisit(doStatement);
    }

    public void endVisit(EmptyStatement emptyStatement, Frame scope) {
        endVisit(emptyStatement);
    }

    public void endVisit(ExpressionList expressionList, Frame scope) {
        endVisit(expressionList);
    }

    public void endVisit(ExpressionStatement expressionStatement, Frame scope) {
        endVisit(expressionStatement);
    }

    public void endVisit(FieldLiteral fieldLiteral, Frame scope) {
        endVisit(fieldLiteral);
    }

    public void endVisit(ForStatement forStatement, Frame scope) {
        endVisit(forStatement);
    }

    public void endVisit(FunctionDeclaration functionDeclaration, Frame scope) {
        endVisit(functionDeclaration);
    }

    public void endVisit(FunctionExpression functionExpression, Frame scope) {
        endVisit(functionExpression);
    }

    public void endVisit(IdentifierReference identifierReference, Frame scope) {
        endVisit(identifierReference);
    }

    public void endVisit(IfStatement ifStatement, Frame scope) {
        endVisit(ifStatement);
    }

    public void endVisit(ImportStatement importStatement, Frame scope) {
        endVisit(importStatement);
    }

    public void endVisit(InclucdeStatement includeStatement, Frame scope) {
        endVisit(includeStatement);
    }

    public void endVisit(InvokeExpression invokeExpression, Frame scope) {
        endVisit(invokeExpression);
    }

    public void endVisit(LabelStatement labelStatement, Frame scope) {
        endVisit(labelStatement);
    }

    public void endVisit(NamespaceDeclaration namespaceDeclaration, Frame scope) {
        endVisit(namespaceDeclaration);
    }

    public void endVisit(NullLiteral nullLiteral, Frame scope) {
        endVisit(nullLiteral);
    }

    public void endVisit(NumberLiteral numberLiteral, Frame scope) {
        endVisit(numberLiteral);
    }

    public void endVisit(ObjectInitializer objectInitializer, Frame scope) {
        endVisit(objectInitializer);
    }

    public void endVisit(PackageDeclaration packageDeclaration, Frame scope) {
        endVisit(packageDeclaration);
    }

    public void endVisit(Parameter parameter, Frame scope) {
        endVisit(parameter);
    }

    public void endVisit(PostfixExpression postfixExpression, Frame scope) {
        endVisit(postfixExpression);
    }

    public void endVisit(PragmaStatement pragmaStatement, Frame scope) {
        endVisit(pragmaStatement);
    }

    public void endVisit(PrefixExpression prefixExpression, Frame scope) {
        endVisit(prefixExpression);
    }

    public void endVisit(QualifiedExpressionReference qualifiedExpressionReference, Frame scope) {
        endVisit(qualifiedExpressionReference);
    }

    public void endVisit(RegExpLiteral regExpLiteral, Frame scope) {
        endVisit(regExpLiteral);
    }

    public void endVisit(ReturnStatement returnStatement, Frame scope) {
        endVisit(returnStatement);
    }

    public void endVisit(StringLiteral stringLiteral, Frame scope) {
        endVisit(stringLiteral);
    }

    public void endVisit(SuperExpression superExpression, Frame scope) {
        endVisit(superExpression);
    }

    public void endVisit(SuperReference superReference, Frame scope) {
        endVisit(superReference);
    }

    public void endVisit(SwitchStatement switchStatement, Frame scope) {
        endVisit(switchStatement);
    }

    public void endVisit(ThisReference thisReference, Frame scope) {
        endVisit(thisReference);
    }

    public void endVisit(ThrowStatement throwStatement, Frame scope) {
        endVisit(throwStatement);
    }

    public void endVisit(TryStatement tryStatement, Frame scope) {
        endVisit(tryStatement);
    }

    public void endVisit(TypeDeclaration typeDeclaration, Frame scope) {
        endVisit(typeDeclaration);
    }

    public void endVisit(UnaryExpression unaryExpression, Frame scope) {
        endVisit(unaryExpression);
    }

    public void endVisit(UseStatement useStatement, Frame scope) {
        endVisit(useStatement);
    }

    public void endVisit(VariableBinding variableBinding, Frame scope) {
        endVisit(variableBinding);
    }

    public void endVisit(VariableDeclaration variableDeclaration, Frame scope) {
        endVisit(variableDeclaration);
    }

    public void endVisit(WhileStatement whileStatement, Frame scope) {
        endVisit(whileStatement);
    }

    public void endVisit(Wildcard wildcard, Frame scope) {
        endVisit(wildcard);
    }

    public void endVisit(WithStatement withStatement, Frame scope) {
        endVisit(withStatement);
    }

    /**
     * Recorded when it starts at or after the offset. Otherwise its parts are entered only if it
     * ends at or after the offset; with offset 50, an assignment spanning 10 to 40 is skipped
     * whole.
     */
    public boolean visit(Assignment assignment, Frame scope) {
        if (assignment.sourceStart >= offset) {
            node = assignment;
            throw new AbortCompilation();
        }
        return assignment.sourceEnd >= offset;
    }

    /**
     * Entered only when the offset lies inside the declaration range, start exclusive and end
     * inclusive; a block is never recorded itself.
     */
    public boolean visit(Block block, Frame scope) {
        return block.declarationSourceStart < offset && block.declarationSourceEnd >= offset;
    }

    /**
     * Statements ending before the offset are skipped; the statement is never recorded, only
     * something inside it.
     */
    public boolean visit(ExpressionStatement expressionStatement, Frame scope) {
        return expressionStatement.sourceEnd >= offset;
    }

    /**
     * Unlike the other recording visits, a field literal starting before the offset is always
     * entered, whatever its end.
     */
    public boolean visit(FieldLiteral fieldLiteral, Frame scope) {
        if (fieldLiteral.sourceStart >= offset) {
            node = fieldLiteral;
            throw new AbortCompilation();
        }
        return true;
    }

    /**
     * Like Block: entered only when the offset lies inside the declaration range, and never
     * recorded.
     */
    public boolean visit(FunctionExpression functionExpression, Frame scope) {
        return functionExpression.declarationSourceStart < offset && functionExpression.declarationSourceEnd >= offset;
    }

    /**
     * Recorded when the declaration starts at or after the offset. Otherwise it is entered only
     * when its declaration end is strictly past the offset, so an offset exactly at the end skips
     * its body.
     */
    public boolean visit(FunctionDeclaration functionDeclaration, Frame scope) {
        if (functionDeclaration.declarationSourceStart >= offset) {
            node = functionDeclaration;
            throw new AbortCompilation();
        }
        return functionDeclaration.declarationSourceEnd > offset;
    }

    /**
     * Recorded when the call starts at or after the offset. Otherwise it is entered only when it
     * ends at or after the offset, which lets an argument starting at the offset be found.
     */
    public boolean visit(InvokeExpression invokeExpression, Frame scope) {
        if (invokeExpression.sourceStart >= offset) {
            node = invokeExpression;
            throw new AbortCompilation();     
        }
        return invokeExpression.sourceEnd >= offset;
    }
    
    /**
     * Object literals are entered only around the offset and never recorded.
     */
    public boolean visit(ObjectInitializer objectInitializer, Frame scope) {
        return objectInitializer.sourceStart < offset && objectInitializer.sourceEnd >= offset;
    }

    public boolean visit(VariableBinding variableBinding, Frame scope) {
        if (variableBinding.sourceStart >= offset) {
            node = variableBinding;
            throw new AbortCompilation();
        }
        // After the check above, sourceStart is already below the offset, so entering depends only
        // on declarationSourceEnd reaching the offset.
        return variableBinding.sourceStart < offset && variableBinding.declarationSourceEnd >= offset;
    }
    
    /**
     * Stops the traversal once a node ending at or after the offset is left.
     */
    protected void endVisit(ASTNode node) {
        // Statements are checked against their declaration end as well as sourceEnd, so leaving a
        // statement whose declaration reaches the offset ends the walk with whatever was recorded.
        if (node instanceof Statement) {
            if (((Statement) node).getDeclarationSourceEnd() >= offset) {
                throw new AbortCompilation();
            }
        }
        
        // With offset 50, leaving a node that ends at 60 aborts the walk; node keeps any earlier
        // recorded value, otherwise null.
        if (node.sourceEnd() >= offset) {
            throw new AbortCompilation();
        }
    }
}
