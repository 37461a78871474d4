/*
 * Computes code-completion proposals, call-argument positions and hover documentation for a
 * JavaScript buffer held in a BufferedScanner. The public entry points are codeComplete,
 * getInvocationOffset and select. Each first checks that the context is initialized, then calls
 * lexer.prepare and maps the document position to a token index. For member expressions,
 * getCompletionStart walks tokens backward to find where the expression begins, and a ScriptParser
 * parses that token slice. visit feeds includes, extra scripts, required files and the current
 * unit to ExpressionEvaluator2, then descends with find into the function that encloses the cursor
 * and returns its `this` object. A cursor on a parameter or inside an object initializer is
 * reported by a thrown PositionException. setLexer must be called before any entry point, because
 * all of them read the lexer field.
 */
package com.rallemex.js.parser;

import com.rallemex.as.core.compiler.CharOperation;
import com.rallemex.as.internal.compiler.CompilationResult;
import com.rallemex.as.internal.compiler.DefaultErrorHandlingPolicies;
import com.rallemex.as.internal.compiler.ast.ASTNode;
import com.rallemex.as.internal.compiler.ast.Assignment;
import com.rallemex.as.internal.compiler.ast.BinaryExpression;
import com.rallemex.as.internal.compiler.ast.Block;
import com.rallemex.as.internal.compiler.ast.CompilationUnitDeclaration;
import com.rallemex.as.internal.compiler.ast.DoStatement;
import com.rallemex.as.internal.compiler.ast.Expression;
import com.rallemex.as.internal.compiler.ast.ExpressionStatement;
import com.rallemex.as.internal.compiler.ast.FieldLiteral;
import com.rallemex.as.internal.compiler.ast.ForStatement;
import com.rallemex.as.internal.compiler.ast.FunctionDeclaration;
import com.rallemex.as.internal.compiler.ast.FunctionExpression;
import com.rallemex.as.internal.compiler.ast.IdentifierReference;
import com.rallemex.as.internal.compiler.ast.IfStatement;
import com.rallemex.as.internal.compiler.ast.InvokeExpression;
import com.rallemex.as.internal.compiler.ast.ObjectInitializer;
import com.rallemex.as.internal.compiler.ast.OperatorIds;
import com.rallemex.as.internal.compiler.ast.Parameter;
import com.rallemex.as.internal.compiler.ast.ReturnStatement;
import com.rallemex.as.internal.compiler.ast.Statement;
import com.rallemex.as.internal.compiler.ast.StringLiteral;
import com.rallemex.as.internal.compiler.ast.SwitchStatement;
import com.rallemex.as.internal.compiler.ast.ThisReference;
import com.rallemex.as.internal.compiler.ast.TryStatement;
import com.rallemex.as.internal.compiler.ast.VariableBinding;
import com.rallemex.as.internal.compiler.ast.VariableDeclaration;
import com.rallemex.as.internal.compiler.ast.WhileStatement;
import com.rallemex.as.internal.compiler.ast.WithStatement;
import com.rallemex.as.internal.compiler.impl.CompilerOptions;
import com.rallemex.as.internal.compiler.parser.BufferedScanner;
import com.rallemex.as.internal.compiler.parser.TerminalTokens;
import com.rallemex.as.internal.compiler.problem.DefaultProblemFactory;
import com.rallemex.as.internal.compiler.problem.ProblemReporter;
import com.rallemex.js.model.Context;
import com.rallemex.js.model.FunctionImpl;
import com.rallemex.js.model.ICompletionRequestor;
import com.rallemex.js.model.ILexerProvider;
import com.rallemex.js.model.ISlot;
import com.rallemex.js.model.JSDoc;
import com.rallemex.js.model.JSDocEx;
import com.rallemex.js.model.JSDocImpl;
import com.rallemex.js.model.JSFunction;
import com.rallemex.js.model.JSObject;
import com.rallemex.js.model.JSObjectExt;
import com.rallemex.js.model.ObjectImpl;
import com.rallemex.js.model.ObjectWrapper;
import com.rallemex.js.model.Param;
import com.rallemex.js.model.Scope;
import com.rallemex.js.model.ScriptFunction;
import com.rallemex.js.model.Slot;
import com.rallemex.js.profile.ExtVisitor;
import com.rallemex.js.profile.JSVisitor;
import com.rallemex.js.profile.ProfileLoader;
import com.rallemex.util.Debug;
import com.rallemex.util.IntStack;
import com.rallemex.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.graphics.Point;

/**
 * One instance carries mutable state across calls: the scopes, the evaluator, the set of units
 * already processed and the node path in fNodes. A later call sees what an earlier call left
 * behind.
 */
public class CompletionEngine2 extends Engine {
  /**
   * Portable form of the provider's path, or null when the provider has none. It is passed to the
   * evaluator as the location of the edited code.
   */
  private String location;
  private Context context;
  /**
   * Scope used for identifier lookup. It starts as the given scope, or as a Scope built from ts
   * and scope. Each call of visit(String, ASTNode, ...) replaces it with evaluator.getScope().
   */
  private JSObject localScope;
  private ExpressionEvaluator2 evaluator;
  /**
   * Object that `this` denotes at top level. visit passes it to the evaluator and uses it as the
   * fallback result.
   */
  private JSObject thisScope;
  /**
   * Set to true by codeComplete when it found a member expression before a TokenNameDOT or a
   * field-name position in an initializer. hasLeftHandSideExpression reads it.
   */
  private boolean hasLeftHandSide;
  /**
   * Token buffer of the edited script, set through setLexer. visit(int, int) and parse read this
   * field, except inside the loop over extra scripts, where a local variable shadows it.
   */
  private BufferedScanner lexer;
  /**
   * Created lazily. Holds locations and type names already handled by the requirement walk, so a
   * file or type reached twice is evaluated only once, and files that require each other do not
   * recurse forever.
   */
  private Set units;
  /**
   * Reused between units. It is created once and then reset before each later find.
   */
  private RequirementFinder finder;
  private ILexerProvider fProvider;
  /**
   * Path of nodes that find is currently inside, from the outer statement toward the cursor.
   * resolve and the synthetic-assignment branch of visit read it from the end backward to find the
   * closest enclosing call or assignment.
   */
  private List fNodes;
  /**
   * Gives the statement array of a compilation unit or block, or null for any other node. visit
   * treats null as nothing to walk.
   */
  private static ASTNode[] getStatements(ASTNode node) {
    if (node instanceof CompilationUnitDeclaration) {
      return ((CompilationUnitDeclaration) node).statements;
    } else if (node instanceof Block) {
      return ((Block) node).statements;
    }
    return null;
  }
  {
    fNodes = new ArrayList();
  }
  /**
   * Starts from the provider's global scope for editing. The `this` object is the one the provider
   * gives for that scope.
   */
  public CompletionEngine2(ILexerProvider provider) {
    this(provider, provider.getGlobalForEdit());
  }
  public CompletionEngine2(ILexerProvider provider, JSObject scope) {
    this(provider, scope, provider.getThisScope(scope));
  }
  /**
   * When `this` is the scope itself, lookups use it directly. Otherwise a new Scope built from ts
   * and scope serves as localScope.
   */
  public CompletionEngine2(ILexerProvider provider,
                           JSObject scope,
                           JSObject ts) {
    fProvider = provider;
    IPath path = provider.getPath();
    // A null path leaves location null, and every later evaluator call receives null as the
    // location.
    location = (path == null) ? null : path.toPortableString();
    context = provider.getContext();
    thisScope = ts;
    if (ts == scope) {
      localScope = scope;
    } else {
      localScope = new Scope(ts, scope);
    }
    evaluator = new ExpressionEvaluator2(context);
  }
  public boolean hasLeftHandSideExpression() {
    return hasLeftHandSide;
  }
  public void setLexer(BufferedScanner lexer) {
    this.lexer = lexer;
  }
  /**
   * Tells whether the token at `index` (usually the one before the cursor) begins an initializer
   * field name. TokenNameLBRACE always does. TokenNameCOMMA does unless a TokenNameLPAREN is still
   * open before it.
   */
  private boolean isFieldLiteral(int index) {
    // Trace for `f(a, |`: the walk back from the TokenNameCOMMA meets the TokenNameLPAREN at depth
    // 0, so the result is false. For `{a: g(1), |` the walk meets TokenNameRPAREN (depth 1), then
    // TokenNameLPAREN (back to 0), then TokenNameLBRACE, so the result is true. The loop stops
    // before token 0, so token 0 is never inspected.
    if (index > 0) {
      int token = lexer.getToken(index);
      if (TerminalTokens.TokenNameLBRACE == token) {
        return true;
      } else if (TerminalTokens.TokenNameCOMMA == token && index > 2) {
        // Depth of groups closed by TokenNameRPAREN while walking backward. A TokenNameLPAREN at
        // depth 0 means the TokenNameCOMMA belongs to that group and not to an initializer.
        int helper = 0; 
        for (int j = index - 1; j > 0; j--) {
          switch (lexer.getToken(j)) {
          case TerminalTokens.TokenNameLPAREN:
            if (helper == 0) {
              return false;
            } else {
              helper--;
            }
            break;
          case TerminalTokens.TokenNameLBRACE:
            return true;
          case TerminalTokens.TokenNameRPAREN:
            helper++;
            break;
          }
        }
        // Reaching the start of the buffer without finding a TokenNameLPAREN counts as a field.
        return true;
      }
    }
    return false;    
  }
  
  /**
   * Works out the word being typed (prefix) and the token index before it. It then chooses the
   * scope whose members are proposed: the local scope for a plain name, the evaluated object for
   * `expr.` completion, or nothing. A cursor on a field name in an object initializer is handled
   * separately through collect. The final scope receives the prefix and the new-expression flag
   * and calls codeComplete on the requestor. When the context is not initialized, the requestor
   * receives nothing.
   */
  public void codeComplete(ICompletionRequestor requestor, int position) {
    if (!context.isInitialized()) return;
    char[] prefix = null;
    boolean newExpression = false;
    // Default target. If no branch below narrows or clears it, the names visible in the scope held
    // at entry are proposed.
    JSObject globalScope = localScope;
    lexer.prepare();
    // Token positions are relative to the buffer, which starts at getSourceOffset in the document.
    int offset = position - lexer.getSourceOffset();
    if (lexer.getSize() > 0) {
      int marked = lexer.getTokenIndex(offset); 
      if (marked >= 0) {
        // Cursor directly after a prefix-type token, because token ends are inclusive. For a token
        // spanning 10..12 and offset 13, the whole token becomes the prefix and marked moves back
        // onto it.
        if (marked > 0 && isPrefix(lexer.getToken(marked - 1)) 
            && (lexer.getTokenEnd(marked - 1) + 1 == offset)) {
          marked--;
          prefix = lexer.getTokenSource(marked);
        } else if (marked < lexer.getSize()) {
          int start = lexer.getTokenStart(marked);
          if (offset > start) {
            if (isPrefix(lexer.getToken(marked))) {
              prefix = new char[offset - start];
              System.arraycopy(lexer.source, start, prefix, 0, prefix.length);
            } else {
              marked = -1;
            }
          }
        } else if ((marked != lexer.getSize()) || (lexer.getToken(marked - 1) != TerminalTokens.TokenNameDOT)) {
          marked = Integer.MIN_VALUE;
        }
      }
      if (marked > 0) { // (not start).
        int helper = marked;
        Expression lhs = null;
        // marked now points at the token just before the prefix or cursor.
        int token = lexer.getToken(--marked);
        // TokenNameDOT before the cursor means member completion: the expression before it is
        // parsed as the left-hand side, as an object initializer when it starts with
        // TokenNameLBRACE.
        if (TerminalTokens.TokenNameDOT == token) {
          helper = -1;
          if (marked > 0) {
            // Looks for the start of the expression that ends just before the TokenNameDOT. -1
            // means no expression was found there.
            helper = getCompletionStart(lexer, 0, marked);
          }
          // helper equal to marked would give an empty token slice.
          if (helper != -1 && helper != marked) {
            token = lexer.getToken(helper);
            // Sub-scanner over tokens helper up to marked, excluding the TokenNameDOT itself.
            BufferedScanner subLexer = new BufferedScanner(lexer, helper, marked, false);
            ScriptParser parser = new ScriptParser();
            parser.setLexer(subLexer);
            if (TerminalTokens.TokenNameLBRACE == token) {
              lhs = parser.parseObjectInitializer(helper, marked);
            } else {
              lhs = parser.parseExpression();
            }
            if (lhs == null) {
              helper = -1;
            } else {
              hasLeftHandSide = true;
              // Tells the requestor where the member part begins, at TokenNameDOT.
              requestor.setOffset(lexer.getTokenStart(marked));
            }
          }
        } else if (TerminalTokens.TokenNameNumberLiteral == token) {
          helper = -1;
        }
        if (helper == -1) {
          globalScope = null;
        } else {
          try {
            // Evaluates the code up to the cursor and returns the `this` object of the innermost
            // function whose body holds the cursor.
            globalScope = visit(offset, helper);
          } catch (PositionException e) {
            // A cursor inside an object initializer either sits where a field name begins, which
            // gives config proposals through collect, or inside a field value, where the `this`
            // object recorded on the exception is used.
            if (e.node instanceof ObjectInitializer) {
              if (isFieldLiteral(helper - 1)) {
                hasLeftHandSide = true;
                requestor.setPrefix(prefix);
                collect(e, requestor);
                return;
              } else {
                globalScope = e.thisScope;
              }
            } else {
              // Any other PositionException means the cursor is on a function parameter, so
              // nothing is proposed.
              globalScope = null;
              Debug.debug("Over parameter");
            }
          }
          if (lhs != null) {
            if (globalScope != null) {
              // The parsed left-hand side is evaluated against the narrowed scope to get the
              // object whose members are listed. A null scope stays null.
              globalScope = evaluator.eval(location, lhs, lexer, localScope, globalScope);
            }
          } else {
            // visit may have replaced localScope with the scope at the cursor, so this picks up
            // the names visible there.
            globalScope = localScope; // Reset.
          }
          if (helper > 0) {
            // When the expression starts at token 0, token keeps its earlier value instead.
            token = lexer.getToken(helper - 1);
          }
          // TokenNamenew just before the expression marks a new expression for the requestor.
          newExpression = (TerminalTokens.TokenNamenew == token);
        }
      } else if (marked == 0) {
        // Cursor on the first token. visit with marked 0 only loads includes and extra scripts,
        // and the scope captured at entry is used.
        try {
          visit(offset, 0);
        } catch (PositionException e) {
          ;
        }
      } else if (marked == Integer.MIN_VALUE) { // Over partition.
        // Cursor past the tokens. With marked equal to the size, the whole buffer is parsed and
        // walked. globalScope still holds the scope captured at entry.
        try {
          visit(offset, lexer.getSize());
        } catch (PositionException e) {
          ;
        }
      } else {
        // A negative marked, from a cursor inside a non-prefix token or a failed lookup, means no
        // proposals.
        globalScope = null;
      }
    } else {
      // Empty buffer: only includes and extra scripts are loaded.
      try {
        visit(offset, 0);
      } catch (PositionException e) {
        ;
      }
    }
    if (globalScope != null) {
      requestor.setPrefix(prefix);
      requestor.setNewExpression(newExpression);
      globalScope.codeComplete(requestor);
    }
  }
  /**
   * Finds the call whose argument list contains `location`. Returns x as the start of the callee
   * name (TokenNameIdentifier) and y as the start of the unmatched opening TokenNameLPAREN, both in
   * document offsets.
   * Returns null when there is no such call.
   */
  public Point getInvocationOffset(int location) {
    if (!context.isInitialized()) return null;
    lexer.prepare();
    if (lexer.getSize() > 0) {
      int offset = location - lexer.getSourceOffset();
      // The walk starts at the token at the cursor. Each TokenNameRPAREN on the way raises the
      // depth and each TokenNameLPAREN lowers it.
      int marked = lexer.getTokenIndex(offset);
      // Depth starts at 1, so the first TokenNameLPAREN that has no matching TokenNameRPAREN ends
      // the walk.
      for (int helper = 1; marked > 0; ) {
        // Trace for `foo(a, b(c), |`: the walk meets TokenNameRPAREN (depth 2), TokenNameLPAREN
        // (depth 1), then foo's TokenNameLPAREN (depth 0) and stops there.
        marked--;
        int token = lexer.getToken(marked);
        if (TerminalTokens.TokenNameRPAREN == token) {
          helper++;
        } else if (TerminalTokens.TokenNameLPAREN == token) {
          helper--;
          if (helper == 0) {
            break;          // found the opening token.
          }
        }
      }
      // If the walk ran down to token 0 without a match, or the parenthesis is token 0, no callee
      // name can precede it and null is returned.
      if (marked > 0) {
        // Only a plain identifier counts as the callee. For `a.b(` the point starts at b. For
        // `f()(` the token before is TokenNameRPAREN, so null is returned.
        if (lexer.getToken(marked - 1) == TerminalTokens.TokenNameIdentifier) {
          Point point = new Point(0, 0);
          point.x = lexer.getTokenStart(marked - 1) + lexer.getSourceOffset();
          point.y = lexer.getTokenStart(marked) + lexer.getSourceOffset();
          return point;
        }
      }
    }
    return null;
  }
  /**
   * True only when the token at `index` is TokenNameIdentifier and has exactly this text. Negative indexes
   * give false.
   */
  private boolean equals(int index, char[] source) {
    if (index >= 0 && TerminalTokens.TokenNameIdentifier == lexer.getToken(index)) {
      return CharOperation.equals(source, lexer.getTokenSource(index));
    }
    return false;
  }
  /**
   * Finds documentation for the token under the cursor. Two cases are handled. A string that names
   * a class in a class-loading call or class property is looked up through the evaluator. An
   * identifier or member expression is evaluated, and its slot is looked up in the resulting
   * object or scope. Parameter names and initializer field names are answered through makeSlot.
   * Returns null when the cursor is between tokens or nothing is found.
   */
  public DocInfo select(int location) {
    if (!context.isInitialized()) return null;
    lexer.prepare();
    int offset = location - lexer.getSourceOffset();
    if (lexer.getSize() > 0) {
      int marked = lexer.getTokenIndex(offset);
      if (marked >= 0) { 
        if (marked == lexer.getSize()) {
          // A cursor past the end is treated as being on the last token.
          marked--; // last one, 
        }
        if (offset < lexer.getTokenStart(marked)) {
          // Marked is next token.
          return null;
        } else if (offset > lexer.getTokenEnd(marked)) { 
          // Marked is previous token.
          return null;
        }
        // Parses the member expression that ends with the token at the cursor. It is null when the
        // cursor is on, for example, a string literal.
        Expression lhs = getLHSExpression(lexer, marked);
        if (lhs == null) {
          // At least four tokens before the string are needed, for the lookback down to marked -
          // 4.
          if (marked > 3) {
            // String argument of Ext.create/Ext.require or value of a class property.
            boolean helper = false;
            // A TokenNameStringLiteral is checked against three patterns. First,
            // `NS_Ext . F_create|F_require ( "..."`. Second, `F_extend|P_override : "..."`. Third, a
            // list `P_requires|P_mixins|P_uses : [ "...", "...", ...` that ends at the cursor.
            if (TerminalTokens.TokenNameStringLiteral == lexer.getToken(marked)) {
              int index = marked - 1;
              int token = lexer.getToken(index);
              switch (token) {
              case TerminalTokens.TokenNameLPAREN:
                if (TerminalTokens.TokenNameDOT == lexer.getToken(marked - 3)
                    && equals(marked - 4, ExtVisitor.NS_Ext)) {
                  helper = (equals(marked - 2, ExtVisitor.F_create)
                            || equals(marked - 2, ExtVisitor.F_require));
                }
                break;
              case TerminalTokens.TokenNameCOLON:
                helper = (equals(marked - 2, ExtVisitor.F_extend)
                          || equals(marked - 2, ExtVisitor.P_override));
                break;
              default:
              {
                if (TerminalTokens.TokenNameCOMMA == token) {
                  // Steps back over `"...",` pairs until the token before the list is reached.
                  do {
                    // Stops before the index could drop below 0.
                    if (index <= 1) break;
                    token = lexer.getToken(--index);
                    if(TerminalTokens.TokenNameStringLiteral != token) break;
                    token = lexer.getToken(--index);
                  } while(TerminalTokens.TokenNameCOMMA == token);
                }
                // Trace for `P_requires: ["a", "b|"`: the TokenNameCOMMA before "b" starts the
                // loop, "a" is skipped, the TokenNameLBRACKET ends it, and then the TokenNameCOLON
                // and the name before it are checked. The condition index > 2 keeps both lookbacks
                // in range.
                if (index > 2 && TerminalTokens.TokenNameLBRACKET == token 
                    && TerminalTokens.TokenNameCOLON == lexer.getToken(--index)) {
                  index--;
                  helper = (equals(index, ExtVisitor.P_requires)
                            || equals(index, ExtVisitor.P_mixins)
                            || equals(index, ExtVisitor.P_uses));
                }
              }
              }
            }
            if (helper) {
              char[] source = lexer.getTokenSourceString(marked);
              if (source != null && source.length > 0) {
                try {
                  // Runs the evaluator over the code up to the string, so the classes defined
                  // there are known. A PositionException is ignored, since only the evaluator's
                  // state is needed.
                  visit(offset, marked);
                } catch (PositionException e) {
                  ;
                }
                String name = new String(source);
                // The string's text is looked up as a slot name in the evaluator.
                ISlot slot = evaluator.getSlot(new String(source));
                if (slot != null) {
                  return new DocInfo(null, name, slot);
                }
              }
            }
          }
        } else {
          JSObject localThis = null;
          try {
            // Gives the `this` object inside the function that encloses the cursor, or thisScope
            // at top level.
            localThis = visit(offset, marked);
          } catch (PositionException e) {
            if (e.node instanceof ObjectInitializer) {
              // The token before the hovered one opens a field name, so the word is an initializer
              // key, and its config documentation comes from makeSlot.
              if (isFieldLiteral(marked - 1)) {
                return makeSlot(e);
              } else {
                localThis = e.thisScope;
                if(localThis == null){
                	// With no recorded `this` object, the top-level one is used.
                	localThis = thisScope;
                }
              }
            } else {
              // Cursor on a function parameter, so its JSDoc or inline type is used.
              return makeSlot(e);
            }
          }
          if (localThis != null) {
            // For `a.b.c`, the left side `a.b` is evaluated, and c is looked up as a slot of the
            // resulting object.
            if (lhs instanceof BinaryExpression) {
              BinaryExpression binary = (BinaryExpression) lhs;
              Expression right = binary.right;
              Object scope = evaluator.eval(location, binary.left, lexer, localScope, localThis);
              if (scope instanceof JSObject) {
                JSObject thats = (JSObject) scope;
                if (right instanceof IdentifierReference) {
                  IdentifierReference reference = (IdentifierReference) right;
                  String name = new String(reference.token);
                  ISlot slot = thats.getSlot(name);
                  if (slot != null) {
                    return new DocInfo(thats, name, slot);
                  }
                }
              }
            } else if (lhs instanceof IdentifierReference) {
              IdentifierReference reference = (IdentifierReference) lhs;
              String name = new String(reference.token);
              // Lookup order for a bare name is the local scope first, then the `this` object when
              // it differs.
              ISlot slot = localScope.getSlot(name);
              if (slot == null && localThis != localScope && localThis != null) {
                slot = localThis.getSlot(name);
              }
              if (slot != null) {
                return new DocInfo(localThis, name, slot);
              }
            }
          }
        }
      } 
    }
    return null;
  }
  /**
   * Builds documentation from a PositionException. An initializer exception carries the field
   * index, or -1 for white space, and the field's config is looked up on the function that owns
   * the initializer. A parameter exception carries the parameter position and, in offset, the
   * start of the declaration whose JSDoc describes it. Returns null when no type, comment or
   * inherited slot is found.
   */
  protected DocInfo makeSlot(PositionException exception) {
    if (exception.node == null) return null;
    if (exception.node instanceof ObjectInitializer) {
      if (exception.index != -1) {
        FunctionImpl F = resolve(exception);
        if (F != null) {
          return find(F, (ObjectInitializer) exception.node, exception.index);
        }
      }
      return null;
    }
    // offset is the declaration start that visit or find set on the exception. A value of 0 means
    // no start was set.
    int index = exception.index;
    int helper = exception.offset;
    String name = null;
    String[] types = null;
    String comment = null;
    Parameter parameter = ScriptFunction.getParameters(exception.node)[index];
    if (helper > 0) {
      // With a known declaration start, the parameter's name, types and comment come from the
      // JSDoc found at that position.
      ScriptFunction F = new ScriptFunction(location, exception.node, lexer);
      F.setDocument(new JSDocImpl(helper, lexer));
      Param p = F.getParameters()[index];
      types = p.getTypes();
      name = p.getName();
      comment = p.getComment();
    } else {
      List list = new ArrayList(4);
      // Otherwise an inline type comment at the parameter is read. The name is kept only when such
      // a type was found.
      JSDocImpl.getInlineType(lexer, parameter.sourceStart, list);
      if (list.size() > 0) {
        types = new String[list.size()];
        list.toArray(types);
        name = new String(parameter.name);
      }
    }
    if (name != null) {
      if ((types != null && types.length > 0) || (comment != null)) {
        // A fresh slot carries the types and the comment as data for DocInfo. It has no owner
        // object.
        ISlot slot = new Slot();
        slot.setData(ISlot.P_TYPE, types);
        slot.setData(ISlot.P_COMMENT, comment);
        return new DocInfo(null, name, slot);
      } else if (exception.inherited) {
        if (exception.scope != null) {
          ISlot slot = exception.scope.getSlot(name);
          if (slot != null) {
            return new DocInfo(exception.scope, name, slot);
          }
        }
      }
    }
    return null;
  }
  /**
   * token is the index of the expression's last token. It is made exclusive unless it is already
   * the size. For `a . b` at indexes 5 to 7 with token 7, the end becomes 8, the start found is 5,
   * and `a.b` is parsed. Returns null when no start is found or the slice is empty.
   */
  protected Expression getLHSExpression(BufferedScanner lexer, int token) {
    Expression lhs = null;
    if (token < lexer.getSize()) {
      token++;
    }
    int start = getCompletionStart(lexer, 0, token);
    if (start != -1 && start < token) {
      BufferedScanner subLexer = new BufferedScanner(lexer, start, token, false);
      ScriptParser parser = new ScriptParser();
      parser.setLexer(subLexer);
      lhs = parser.parseExpression();
    }
    return lhs;
  }
  /**
   * Returns the index of the first token of the member expression that ends just before `token`,
   * which is exclusive, or -1 when there is none. The walk goes backward and never below
   * `minimum`. Bracketed groups are skipped as a unit, and an unmatched opening bracket ends the
   * expression just after it. status holds the last TokenNameDOT or TokenNameIdentifier accepted
   * outside brackets, which enforces alternation.
   */
  protected int getCompletionStart(BufferedScanner lexer,
                                   int minimum,
                                   int token) {
    int helper = token;
    if (helper <= minimum) {
      return -1;
    }
    int status = -1;
    boolean mismatch = false;
    // Holds the opening token expected for each closing token passed. A wrong pairing such as `(
    // ]` sets mismatch, and the result is -1.
    IntStack stack = new IntStack();
    scan:
    do {
      helper--;
      int token0 = lexer.getToken(helper);
      switch (token0) {
      case TerminalTokens.TokenNameLPAREN:
      case TerminalTokens.TokenNameLBRACKET:
      case TerminalTokens.TokenNameLBRACE:
        if (stack.isEmpty()) {
          helper++;
          // An unmatched opening bracket is not part of the expression, so the start moves back to
          // the token after it.
          break scan;
        }
        int expected = stack.pop();
        mismatch = (expected != token0);
        break;
      case TerminalTokens.TokenNameRBRACE:
      case TerminalTokens.TokenNameRPAREN:
      case TerminalTokens.TokenNameRBRACKET:
        // A closing token is taken only at the very end or right after a TokenNameDOT. Anywhere else
        // the expression starts after it.
        if (status != -1 && status != TerminalTokens.TokenNameDOT) {
          helper++;
          break scan;
        }
        // Remember the matching opening token.
        switch (token0) {
        case TerminalTokens.TokenNameRBRACE:
          stack.push(TerminalTokens.TokenNameLBRACE);
          break;
        case TerminalTokens.TokenNameRPAREN:
          stack.push(TerminalTokens.TokenNameLPAREN);
          break;
        case TerminalTokens.TokenNameRBRACKET:
          stack.push(TerminalTokens.TokenNameLBRACKET);
          break;
        }
        break;
      default:
        // Inside a bracketed group every token is skipped until the matching opener.
        if (!stack.isEmpty()) {
          break;
        }
        switch (token0) {
        // Outside brackets, TokenNameDOT and TokenNameIdentifier must alternate. A second
        // TokenNameDOT or TokenNameIdentifier in a row ends the scan.
        case TerminalTokens.TokenNameDOT:
          if (status == -1 || status == TerminalTokens.TokenNameIdentifier) {
            status = token0;
            continue;
          }
          break;
        case TerminalTokens.TokenNameIdentifier:
          if (status == -1 || status == TerminalTokens.TokenNameDOT) {
            status = token0;
            continue;
          }
          break;
        // TokenNamesuper, TokenNamethis and TokenNameRegExpLiteral end the scan and count as part of
        // the expression. Any other token ends it and is left out.
        case TerminalTokens.TokenNamesuper:
        case TerminalTokens.TokenNamethis:
        case TerminalTokens.TokenNameRegExpLiteral:
          break;
        default:
          helper++;
          break;
        }
        // Trace for `x = foo(1).bar` with token just after bar: bar is accepted, then the
        // TokenNameDOT, then the group `(1)`, then foo (status is still TokenNameDOT), then `=`
        // stops the scan, and the result is the index of foo.
        break scan;
      } // switch
    } while (!mismatch && helper > minimum);
    // helper at or past token means no token was accepted.
    if (mismatch || helper >= token) {
      return -1;
    }
    return helper;
  }
  
  /**
   * Finds the source root for a dotted type by removing trailing directories of location that
   * match the type's package segments. For location `/root/view/main/Main.js` and type
   * `view.main.Main`, main and view both match, so three segments are removed and the result is
   * `/root`. With no match, or a type without dots, only the file name is removed. Segment 0 of
   * location is never compared.
   */
  protected IPath getBase(String location, String type) {
    int index = 1;
    IPath base = new Path(location);
    if (type != null && type.length() > 0) {
      String[] segments = StringUtils.split(type, '.');
      if (segments.length > 1) {
        int i = base.segmentCount() - 2;
        while (i > 0 && index < segments.length) {
          String segment = base.segment(i--);
          if (segment.equals(segments[segments.length - index - 1])) {
            index++;
          } else {
            break;
          }
        }
      }
    }
    return base.removeLastSegments(index);
  }
  
  /**
   * Maps a dotted type to a file under base. For base `/root` and `view.main.Main` the candidate
   * is `/root/view/main/Main.js`. It is returned only when the manager has a scanner for it, and
   * null otherwise.
   */
  protected IPath getPath(ScriptManager sm, IPath base, String type) {
    String[] segments = StringUtils.split(type, '.');
    if (segments.length > 0) {
      IPath path = base;
      int end = segments.length - 1;
      String file = segments[end] + ".js";
      for (int i = 0; i < end; i++) {
        path = path.append(segments[i]);
      }
      IPath fileP = path.append(file);
      Object fd = sm.getLexer(fileP);
      if (fd != null) {
        return fileP;
      }
    }
    return null;
  }
  
  /**
   * Loads the files a unit requires, but only when the context contains "ExtJS". Each required
   * name that is not yet known is mapped to a file. That file's own requirements are walked first,
   * and then the file is evaluated, so dependencies reach the evaluator before the files that need
   * them. Both the path and the name are recorded in units even when no file is found, so a
   * missing name is not searched for again.
   */
  protected void visit(ScriptManager sm,
                       String location,
                       String type,
                       CompilationUnitDeclaration cu) {
    // ExtJs require?
    if(context.contains("ExtJS")){
    	if (units == null) {
    		units = new HashSet();
    	}
    	// A location already processed ends the walk, which prevents cycles between files.
    	if (units.contains(location)) {
    		return;
    	}
    	units.add(location);
    	if (finder == null) {
    		finder = new RequirementFinder();
    	} else {
    		finder.reset();
    	}
    	List requires = finder.find(cu);        
    	if (requires.size() > 0) {
    		if (type == null) {
    			// When the caller gives no type, the class name that the finder found in the unit
    			// is used. Without one, the empty string serves as the key.
    			type = finder.getClassName();
    			 if (type == null) {
                   type = StringUtils.EMPTY_STRING;
    			 }
    		}
    		if (units.contains(type)) {
    			return; // exists.
    		} else {
    			units.add(type);
    		}
    		IPath base = getBase(location, type);
    		String[] names = new String[requires.size()];
    	    requires.toArray(names);
    	    for (int i = 0; i < names.length; i++) {
    	    	String name = names[i];
    	    	if (!units.contains(name)) {
    	    		IPath path = getPath(sm, base, name);
    	    		if (path  != null) {
    	    			String path0 = path.toString();
    	    			CompilationUnitDeclaration cu2 = sm.getCompilationUnitDeclaration(path);
    	    			if (cu2 != null) {
    	    				visit(sm, path0, name, cu2);
    	    				evaluator.visit(path0, cu2, sm.getLexer(path), localScope, thisScope);
    	    			}
    	    			units.add(path0);
    	    		}
    	    		units.add(name);
    	    	}
    	    }
    	}
    }
  }
  
  protected JSObject visit(int offset, int marked) {
    // visit includes.
    List includes = null;
    // Include names come from the provider when it gives any. A null array falls back to the
    // manager's includes for the edited buffer. An empty array means no includes are loaded.
    String[] names = fProvider.getIncludes();
    ScriptManager sm = fProvider.getManager();
    if (names != null) {
    	if (names.length > 0) {
    		includes = Arrays.asList(names);
    	}
    } else if (includes == null || includes.size() == 0) {
    	includes = sm.getIncludes(lexer);
    } else {
      List more = sm.getIncludes(lexer);
      if (more != null && more.size() > 0) {
        includes = new ArrayList(includes);
        includes.addAll(more);
      }
    }
    if (includes != null && includes.size() > 0){
    	// Include names are expanded to paths relative to this file. Each unit that parses has its
    	// requirements walked and is then evaluated, with the shared local and `this` scopes.
    	Collection paths = sm.expandIncludes(includes, location);
        if (paths != null && paths.size() > 0) {
          for (Iterator itr = paths.iterator(); itr.hasNext();) {
              String path = (String) itr.next();
              IPath p = new Path(path);
              CompilationUnitDeclaration cu = sm.getCompilationUnitDeclaration(p);
              if (cu != null) {
                 visit(sm, path, null, cu);
                 evaluator.visit(path, cu, sm.getLexer(p), 
                                 localScope, thisScope);
              }
          }
        }
    }
    // Extra scripts from the provider are parsed and evaluated under this file's location, before
    // the edited buffer.
    BufferedScanner[] scripts = fProvider.getScripts();
    if (scripts != null) {    
        for (int i = 0; i < scripts.length; i++) {
          // This local variable shadows the field. After the loop, lexer again means the edited
          // buffer.
          BufferedScanner lexer = scripts[i];
          CompilationUnitDeclaration cu = parse(lexer);
          if (cu != null) {
            evaluator.visit(location, cu, lexer, 
                            localScope, thisScope);
          } 
        }
    }
    // Only a positive marked parses and walks the edited buffer itself. For 0 or less, the
    // top-level `this` object is returned after the includes load.
    if (marked > 0) {
      CompilationUnitDeclaration cu = parse(lexer);
      if (cu != null) {
        visit(sm, location, null, cu);
        // Tells the evaluator where the cursor is before it walks the current unit.
        evaluator.setOffset(offset);
        return visit(location, cu, lexer, thisScope, offset, marked, false);
      }
    }
    return thisScope;
  }

  /**
   * Parses the whole buffer into a compilation unit. Syntax errors are collected rather than
   * reported, so unfinished code being typed still yields a tree. The scanner's comment tables are
   * copied first and put back afterwards if parsing changed commentPtr, so later JSDoc lookups
   * through the same scanner see the comments it held before parsing.
   */
  protected CompilationUnitDeclaration parse(BufferedScanner lexer) {
    int insideCommentPtr = -1;
    int[] insideCommentStarts = null;
    int[] insideCommentStops = null;
    int[] insideCommentTagStarts = null;
    insideCommentPtr = lexer.commentPtr; 
    // commentPtr is the index of the last comment, so the copies have commentPtr + 1 entries. When
    // it is -1 nothing is copied, and a restore would set the tables to null.
    if (insideCommentPtr != -1) {
      int index = insideCommentPtr + 1;
      insideCommentStarts = new int[index];
      insideCommentStops = new int[index];
      insideCommentTagStarts = new int[index];
      System.arraycopy(lexer.commentStarts, 0, insideCommentStarts, 0,
                       index);
      System.arraycopy(lexer.commentStops, 0, insideCommentStops, 0,
                       index);
      System.arraycopy(lexer.commentTagStarts, 0,
                       insideCommentTagStarts, 0, index);
    }
    CompilationUnitDeclaration cu = null;
    CompilerOptions options = new CompilerOptions();
    options.sourceLevel = lexer.sourceLevel;
    ProblemReporter reporter = new ProblemReporter(DefaultErrorHandlingPolicies.proceedWithAllProblems(),
                                                   options,
                                                   new DefaultProblemFactory());
    AssistParser parser = new AssistParser(reporter);
    parser.reportSyntaxErrorIsRequired = false;
    CompilationResult result = new CompilationResult(CharOperation.NO_CHAR,
                                                     1, 1,
                                                     options.maxProblemsPerUnit);
    // Holds the scanner's monitor while its range is set and it is parsed, so other code that
    // synchronizes on the same scanner does not interleave with these changes.
    synchronized (lexer) {
      try {
        lexer.setRange(0, lexer.getSize());
        cu = parser.parse(lexer, result);
      } finally {
        if (insideCommentPtr != lexer.commentPtr) {
          lexer.commentPtr = insideCommentPtr;
          lexer.commentStarts = insideCommentStarts;
          lexer.commentStops = insideCommentStops;
          lexer.commentTagStarts = insideCommentTagStarts;
        }
      }
    }
    return cu;
  }
  
  /**
   * Evaluates a unit or function body, then finds the statement that holds offset and, when the
   * cursor is inside a function body there, recurses into that body. The recursion uses the `this`
   * object chosen for the function: the assignment target, a class instance or the prototype
   * target. parameter is false at top level and true inside function bodies. Returns the innermost
   * `this` object, or ts when the cursor is in no function body. PositionExceptions from find pass
   * through.
   */
  protected JSObject visit(String location, 
		                   ASTNode unit,
		                   BufferedScanner lexer,
                           JSObject ts,
                           int offset, 
		                   int length,
		                   boolean parameter) {
	ASTNode[] nodes = getStatements(unit);
    if (nodes != null && nodes.length != 0) {
      evaluator.visit(location, unit, lexer, localScope, ts);
      // From here on, and in later calls, identifier lookups use the scope the evaluator built for
      // this unit.
      this.localScope = evaluator.getScope();
      JSObject current = evaluator.getThisScope();
      for (int i = 0; i < nodes.length; i++) {
        ASTNode node = nodes[i];
        // Statements are in source order, so one that starts after the cursor cannot hold it, and
        // nor can any later one.
        if (node.sourceStart > offset) {
          break;
        }
        ASTNode found = null;
        try {
          found = find(node, offset, parameter);
        } catch (PositionException e) {
          // Without a declaration start, the exception is given the start of the var, function or
          // assignment target, so JSDoc written before it can be read. For `a.b.c = function(x){}`
          // the leftmost name a is used.
          if (e.offset == 0) {
            if ((node instanceof VariableBinding) || (node instanceof FunctionExpression)
                || (node instanceof FunctionDeclaration)) {
              e.offset = node.sourceStart;
            } else if (node instanceof Assignment) {
              Expression lhs = ((Assignment) node).lhs;
              while (lhs instanceof BinaryExpression) {
                lhs = ((BinaryExpression) lhs).left;
              }
              if (lhs != null) {
                e.offset = lhs.sourceStart;
              } 
            }
          }
          throw e;
        }
        if (found != null) {
          if (found instanceof VariableBinding) {
            // For `var f = function(){}`, node becomes the binding (for its start) and found
            // becomes the function.
            node = found;
            found = ((VariableBinding) found).initializer;
          } else if (node instanceof ExpressionStatement) {
            node = ((ExpressionStatement) node).expressions[0];
          }
        }
        if (found != null) {
          ASTNode F = null;
          int first = -1;
          JSObject object = ts;
          if ((found instanceof FunctionExpression)
              || (found instanceof FunctionDeclaration)) { 
            F = found;
            // For `a.b = function(){}`, `this` inside the body is the object evaluated from `a`,
            // and first records a's start for JSDoc.
            if (node instanceof Assignment) { // (var) a.b = function() {}
              int[] out = new int[]{ -1 };
              object = eval(((Assignment) node).lhs, ts, out);
              first = out[0];      
            } else if (node instanceof VariableBinding){ // var a = function() {}
              first = node.sourceStart;
            }   else {
             // For a named function whose JSDoc carries a class tag, `this` becomes a new instance
             // object. It has the constructor's class name and parent scope, and its prototype is
             // the constructor's "prototype" property.
             String id = ScriptFunction.getName(F);
             ISlot slot = (id == null) ? null : localScope.getSlot(id);
             if (slot != null) {
               Object comment = slot.getData(ISlot.P_COMMENT);
               if ((comment instanceof JSDoc) && ((JSDoc) comment).hasClassTag()) {
                 JSObject prototype = slot.getObject();
                 if (prototype != null) {
                   object = new ObjectImpl(prototype.getClassName());
                   object.setParentScope(prototype.getParentScope());
                   object.setPrototype(prototype.getProperty("prototype"));
                 }
               }
             }   
            }
          } else if (found instanceof Assignment) { // (var) a.b = function() {}
            JSObject lhs = null;
            Assignment assignment = (Assignment) found;
            first = assignment.sourceStart;
            F = assignment.expression;
            Block body = ScriptFunction.getBody(F);
            if (body == null || offset <= body.sourceStart || current == ts) {
              if (fNodes.size() > 0) {
                // Searches the node path backward for an assignment of this initializer, as in
                // `X.prototype = {...}`. If its target is a member expression, the target is
                // evaluated. For `X.prototype`, an instance of X is constructed. The result is
                // discarded when it is the current `this` object or not a function.
                for (int i2 = fNodes.size() - 1; i2 >= 0; i2--) {
                  Object obj = fNodes.get(i2);
                  if (obj instanceof Assignment) {
                    Assignment asnm = (Assignment) obj;
                    if (asnm.expression == assignment.lhs) {
                      Expression expression = asnm.lhs;
                      if (expression instanceof BinaryExpression) {
                        lhs = eval(expression, ts, null);
                        if (lhs == ts) {
                          lhs = null;
                        } else if (lhs instanceof JSFunction) {
                          BinaryExpression be = (BinaryExpression) expression;
                          if (be.right instanceof IdentifierReference
                              && StringUtils.equals("prototype", ((IdentifierReference) be.right).token, true)) {
                            lhs = ((JSFunction) lhs).construct(context, localScope, null);
                          }
                        } else {
                          lhs = null;
                        }
                      }
                      break;
                    }
                  }
                }
              }
              object = evaluator.eval(location, assignment.lhs, lexer, localScope, ts);
              // The initializer's members are copied onto the target object, so inside the method
              // `this` shows both the members defined before and those of the literal.
              if (lhs instanceof JSObjectExt && object instanceof JSObjectExt) {
                JSObjectExt objectExt = (JSObjectExt) lhs;
                Map slots = ((JSObjectExt) object).getSlots();
                if (slots != null && slots.size() > 0) {
                  for (Iterator itr = slots.entrySet().iterator(); itr.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) itr.next();
                    objectExt.defineProperty((String) entry.getKey(), entry.getValue());
                  }
                }
                object = objectExt;
              }
            }
          }
          if (F != null) {
            Block body = ScriptFunction.getBody(F);
            // Recursion happens only when the cursor is past the opening of the function body.
            if (body != null && offset > body.sourceStart) {
              // Parameters are declared in the local scope with types from the JSDoc at first, so
              // they are visible while completing inside the body.
              visitParameter(location, F, first, parameter);
              if (current != null && current != ts) {
                object = current;
              }
              if (body.statements != null) {
                try {
                  return visit(location, body, lexer, object, offset, length, true);
                } catch (PositionException e) {
                  // Each enclosing level that catches the exception here sets thisScope to its own
                  // object before rethrowing.
                  e.thisScope = object;
                  throw e;
                }
              }
              return object;
            }
          }
          // Only one top-level statement can hold the cursor, so the walk stops after the first
          // match.
          break;
        }
      }
    }
    return ts;
  }
  
  /**
   * Constructs an instance by calling the function stored under name in scope. When that property
   * is not a function, it logs a warning and returns null.
   */
  protected JSObject create(JSObject scope, String name) {
    Object slot = scope.getProperty(name);
    if (slot instanceof JSFunction) {
      return ((JSFunction) slot).construct(context, scope, null);
    } else {
      Debug.warn(new StringBuffer().append("The property {").append(name)
                                   .append("} of {").append(scope.getClassName())
                                   .append("} is not function").toString());
    }
    return null;
  }
  
  /**
   * Returns the object in ts's slot of this name, creating the property through ts when the slot
   * holds none yet. Returns null when ts has no such slot.
   */
  protected JSObject get(JSObject scope, JSObject ts, String name) {
    ISlot slot = ts.getSlot(name);
    if (slot != null) {
      JSObject object = slot.getObject();
      if (object == null) {
        object = ts.createProperty(scope, name);
      }
      return object;
    }
    return null;
  }
  
  /**
   * Resolves the object that owns the last member of a member chain. The final name is left out,
   * so `a.b.c` gives the object for a.b and a plain identifier gives ts. A leading `this` starts
   * from ts, and any other leading name is looked up from localScope. out, when given, receives
   * the start of the leftmost name. Returns null when a link cannot be resolved or a link is not
   * an identifier.
   */
  protected JSObject eval(Expression expression, JSObject ts, int[] out) {
    JSObject scope = null;
    JSObject topLevel = Context.getTopLevelScope(localScope);
    if (expression instanceof IdentifierReference) {
      scope = ts;
    } else if (expression instanceof BinaryExpression) {
      List list = new ArrayList();
      BinaryExpression be = (BinaryExpression) expression;
      // For `a.b.c` the loop collects b and then a, so the list is [b, a] and c is never added.
      while (be.left instanceof BinaryExpression) {
        be = (BinaryExpression) be.left;
        list.add(be.right);
      }
      list.add(be.left);
      int left = list.size();
      Expression right = (Expression) list.get(--left);
      if (out != null) {
        out[0] = right.sourceStart;
      }
      // in case of "a.b".
      scope = localScope;
      if (right instanceof ThisReference) {
        // `this` is consumed here, so the loop starts at the next name with ts as the scope.
        left--;
        scope = ts;
      }
      while (left >= 0 && scope != null) {
        right = (Expression) list.get(left--);
        if (right instanceof IdentifierReference) {
          JSObject object = null;
          String name = new String(((IdentifierReference) right).token);
          // A "prototype" link yields an instance: one constructed from the function, or else a
          // new Object whose prototype is the scope's "prototype" property.
          if ("prototype".equals(name)) {
            if (scope instanceof JSFunction) {
              object = ((JSFunction) scope).construct(context, topLevel, null);
            }
            if (object == null) {
              object = create(topLevel, "Object");
              object.setPrototype(scope.getProperty("prototype"));
            }
          } else {
            object = get(topLevel, scope, name);
          }
          scope = object;
        } else {
          scope = null;
          break;
        }
      }
    } else {
      Debug.debug("Should not happend!");
    }
    return scope;
  }

  /**
   * Declares a function's parameters in the local scope. first is the start of the declaration
   * whose JSDoc describes them, and -1 means the function's own start. A start of 0 gives no
   * document.
   */
  protected void visitParameter(String location, 
                                ASTNode block,
                                int first,
                                boolean parameter) {
    Parameter[] parameters = ScriptFunction.getParameters(block);
    if (parameters != null && parameters.length != 0) {
      JSDocImpl document = null;
      if (first == -1) {
        first = block.sourceStart;
      }
      if (first > 0) {
        document = new JSDocImpl(first, lexer);
      }
      ScriptFunction F = new ScriptFunction(location, block, lexer);
      F.setDocument(document);
      F.visitParameter(context, localScope, localScope, parameter);
    }
  }
  
  /**
   * Depth-first search for the function whose body contains location. It returns that function
   * node, the VariableBinding that wraps it, or a synthetic Assignment for a function value in an
   * object initializer. A PositionException is thrown when location is on a parameter or inside an
   * object initializer outside any function body. fNodes records the chain of nodes being
   * descended, and the branches trim it back when a subtree does not contain location.
   */
  protected ASTNode find(ASTNode node, int location, boolean inside) {
    if (node == null) return null;
    if ((node instanceof ExpressionStatement)) {
      node = ((ExpressionStatement) node).expressions[0];
    } 
    if ((node instanceof FunctionExpression) 
        || (node instanceof FunctionDeclaration)) {
      Block body = ScriptFunction.getBody(node);
      if (body != null) {
        // The start is compared strictly, so a cursor exactly at the body's start does not count
        // as inside.
        if (body.sourceStart < location && body.sourceEnd >= location) {
          return node;
        }
      }
      Parameter[] parameters = ScriptFunction.getParameters(node);
      if (parameters != null) {
        for (int i = 0; i < parameters.length; i++) {
          Parameter p = parameters[i];
          if (p.sourceStart <= location
              && (p.sourceEnd + 1) >= location) {
            throw new PositionException(node, i, localScope, inside);
          }
        }
      }
      return null;
    }
    // The node is pushed here. The descending branches keep it, and the initializer and fallback
    // branches pop it at once.
    fNodes.add(node);
    if (node instanceof Assignment) {
      return find(((Assignment) node).expression, location, inside);
    } else if (node instanceof VariableBinding) {
      return find(((VariableBinding) node).initializer, location, inside);
    } else if (node instanceof ReturnStatement) {
      return find(((ReturnStatement) node).expression, location, inside);
    } else if (node instanceof InvokeExpression) {
      // The entries recorded while searching the receiver and each argument are trimmed back to
      // this size after a miss, so the InvokeExpression stays last for resolve.
      int size = fNodes.size();
      InvokeExpression invoke = (InvokeExpression) node;
      ASTNode found = find(invoke.receiver, location, inside);
      if (found == null && invoke.arguments != null) {
        while (fNodes.size() > size) {
          fNodes.remove(fNodes.size() - 1);
        }
        Expression[] arguments = invoke.arguments;
        int i = 0;
        for (; i < arguments.length; i++) {
          found = find(arguments[i], location, inside);
          if (found != null) {
            return found;
          } else {
            while (fNodes.size() > size) {
              fNodes.remove(fNodes.size() - 1);
            }
          }
        }
      }
      return found;
    } else if (node instanceof BinaryExpression) {
      BinaryExpression be = (BinaryExpression) node;
      ASTNode found = find(be.left, location, inside);
      if (found == null) {
        found = find(be.right, location, inside);
      }
      return found;
    } else if (node instanceof ObjectInitializer) {
      // size is the index of the initializer just popped. Trimming to it later also drops
      // everything that a field value's search pushed.
      int size = fNodes.size() - 1;
      fNodes.remove(size);
      ObjectInitializer oi = (ObjectInitializer) node;
      if (oi.sourceStart <= location && oi.sourceEnd >= location) {
        Expression[] expressions = oi.expressions;
        if (expressions != null) {
          for (int i = 0; i < expressions.length; i++) {
            if (expressions[i] instanceof FieldLiteral) {
              FieldLiteral fl = (FieldLiteral) expressions[i];
              Expression field = fl.field;
              if (field.sourceStart <= location && field.sourceEnd >= location) {
                // A cursor on a field name reports that field's index. inside is false here.
                throw new PositionException(oi, i, localScope, false);
              }
              ASTNode found = null;
              try {
                found = find(fl.value, location, inside);
              } catch (PositionException e) {
                // An exception from inside a field value takes the field's start as its
                // declaration start, so JSDoc above the field is used.
                e.offset = field.sourceStart;
                throw e;
              }
              if (found != null) {
                if (found instanceof FunctionExpression) {
                  // A function value is wrapped in an Assignment from the initializer to the
                  // function, starting at the field name. visit relies on this shape to bind
                  // `this`.
                  Assignment assignment = new Assignment((Expression) node, (Expression) found, 0);
                  assignment.sourceStart = field.sourceStart;
                  return assignment;
                }
                return found;
              } else {
                int count = fNodes.size();
                if (count > size) {
                  for (int j = count - 1; j >= size; j--) {
                    fNodes.remove(j);
                  }
                }
              }
            }
          }
        }
        // The cursor is inside the braces but on no field name or function, so index -1 marks
        // white space.
        throw new PositionException(oi, -1, localScope, false); // in white space.
      }
    } else if (node instanceof VariableDeclaration) {
      VariableBinding[] bindings = ((VariableDeclaration) node).bindings;
      if (bindings != null) {
        int size = fNodes.size();
        for (int i = 0; i < bindings.length; i++) {
          VariableBinding vb = bindings[i];
          if (vb.initializer != null) {
            // The binding is pushed before its initializer is searched. When the initializer is
            // itself the function, the binding is returned, so visit gets the start of the var for
            // JSDoc.
            fNodes.add(vb);            
            ASTNode found = find(vb.initializer, location, inside);
            if (found != null) {
            	if (vb.initializer == found) {
            		return vb;
            	} else {
            		return found;
            	}
            } else {
              while (fNodes.size() > size) {
                fNodes.remove(fNodes.size() - 1);
              }
            }
          }
        }
      }
      return null;
    } else {
      fNodes.remove(fNodes.size() - 1);
      // Every other node must span location before its children are searched.
      if (node.sourceStart > location || node.sourceEnd < location) {
        return null;
      }
    }
    if (node instanceof Block) {
      Statement[] statements = ((Block) node).statements;
      if (statements != null) {
        for (int i = 0; i < statements.length; i++) {
          Statement statement = statements[i];
          if (statement.sourceStart > location) {
            return null;
          }
          // A statement whose end or declaration end reaches location may hold it.
          if (statement.sourceEnd >= location
              || statement.getDeclarationEnd() >= location
              || statement.getDeclarationSourceEnd() >= location) {
            ASTNode found = find(statement, location, inside);
            if (found != null) {
              return found;
            }
          }
        }
      }
      return null;
    } else if (node instanceof IfStatement) {
      IfStatement is = (IfStatement) node;
      ASTNode found = findIn(is.thenStatement, location, inside);
      if (found == null) {
        found = findIn(is.elseStatement, location, inside);
      }
      return found;
    } else if (node instanceof ForStatement) {
      return findIn(((ForStatement) node).action, location, inside);
    } else if (node instanceof DoStatement) {
      return findIn(((DoStatement) node).action, location, inside);
    } else if (node instanceof WhileStatement) {
      return findIn(((WhileStatement) node).action, location, inside);
    } else if (node instanceof SwitchStatement) {
      Statement[] statements = ((SwitchStatement) node).statements;
      if (statements != null) {
        for (int i = 0; i < statements.length; i++) {
          Statement statement = statements[i];
          if (statement.sourceStart > location) {
            return null;
          }
          if (statement.sourceEnd >= location) {
            ASTNode found = find(statement, location, inside);
            if (found != null) {
              return found;
            }
          }
        }
      }
      return null;
    } else if (node instanceof WithStatement) {
      return findIn(((WithStatement) node).action, location, inside);      
    } else if (node instanceof TryStatement) {
      ASTNode found = null;
      TryStatement ts = (TryStatement) node;
      found = findIn(ts.tryBlock, location, inside);
      if (found == null) {
        Block[] catchBlocks = ts.catchBlocks;
        if (catchBlocks != null) {
          for (int i = 0; i < catchBlocks.length; i++) {
            Block b = catchBlocks[i];
            found = find(b, location, inside);
            if (found != null) {
              break;
            }
          }
        }
        if (found == null) {
          found = findIn(ts.finallyBlock, location, inside);
        }
      }
      return found;
    }
    return null;
  }
  /**
   * Searches s only when its range covers location. A null statement gives null.
   */
  protected ASTNode findIn(Statement s, int location, boolean inside) {
    if (s != null && s.sourceStart <= location
        && s.sourceEnd >= location) {
      return find(s, location, inside);
    }
    return null;
  }
  /**
   * Finds the function that defines the configs for the object initializer at the cursor. The
   * evaluator's current class wins when it unwraps to a FunctionImpl. Otherwise the innermost call
   * on the node path decides: for `new X({...})` the owner is X. For `NS_Ext.extend` with two or
   * three arguments it is the second-to-last argument. For `NS_Ext.F_create` the owner is the
   * alias named by the first argument. For any other call it is the receiver. Returns null when
   * the owner is not a FunctionImpl.
   */
  protected FunctionImpl resolve(PositionException exception) {
    JSObject object = evaluator.getThisClass();
    if (object instanceof ObjectWrapper) {
      object = ((ObjectWrapper) object).unwrap();
    }
    if (object instanceof FunctionImpl) {
      return (FunctionImpl) object;
    }
    int i = fNodes.size();
    JSObject owner = null;
    if (i > 0) {
      for (i = i - 1; i >= 0; i--) {
        Object obj = fNodes.get(i);
        if (obj instanceof InvokeExpression) {
          boolean helper = true;
          InvokeExpression invoke = (InvokeExpression) obj;
          // Operator NEW: the receiver itself is the owner.
          if (invoke.getOperator() == OperatorIds.NEW) {
            helper = false; 
            owner = evaluator.eval(location, invoke.receiver, lexer, localScope, thisScope);
          } else if (invoke.arguments != null
                     && (invoke.receiver instanceof BinaryExpression)) {
            BinaryExpression lhs = (BinaryExpression) invoke.receiver;
            if (lhs.left instanceof IdentifierReference 
                && lhs.right instanceof IdentifierReference
                && CharOperation.equals(ExtVisitor.NS_Ext,
                                        ((IdentifierReference) lhs.left).token)) {
              char[] F = ((IdentifierReference) lhs.right).token;
              if (CharOperation.equals(JSVisitor.F_extend, F)) {
                helper = false;
                Expression[] arguments = invoke.arguments;
                if (arguments != null
                    && (arguments.length == 2 || arguments.length == 3)) {
                  // With two arguments this is arguments[0], and with three it is arguments[1].
                  owner = evaluator.eval(location, arguments[arguments.length - 2],
                                         lexer, localScope, thisScope);
                }
              } else if (CharOperation.equals(ExtVisitor.F_create, F)) {
                helper = false;
                Expression[] arguments = invoke.arguments;
                if (arguments != null && arguments.length > 0) {
                  String name = ProfileLoader.getString(arguments[0]);
                  if (name != null) {
                    owner = evaluator.getAlias(name);
                  }
                }
              }
            }
          }
          if (helper && owner == null) {
            owner = evaluator.eval(location, invoke.receiver, lexer, localScope, thisScope);
          }
          // Only the closest enclosing call is considered.
          break;
        }
      }
      if (owner instanceof ObjectWrapper) {
        owner = ((ObjectWrapper) owner).unwrap();
      }
      if (owner instanceof FunctionImpl) {
        return (FunctionImpl) owner;
      }
    }
    return null;
  }
  /**
   * Proposes config keys for an object initializer that are not yet written in it. Keys come from
   * the resolved function and its prototype chain. When no level of the chain has any configs, the
   * property parameters that the owner's JSDocEx lists under its documented parameters are used
   * instead. Each proposal is passed to the requestor with a function and a slot.
   */
  protected void collect(PositionException exception, 
                         ICompletionRequestor requestor) {
    
    FunctionImpl F = resolve(exception);
    if (F != null) {
      int i = 0;
      JSObject object;
      FunctionImpl owner = F;
      // Starts with the names already present in the initializer, so they are not proposed again.
      Set existing = new HashSet();
      Expression[] expressions = ((ObjectInitializer) exception.node).expressions;
      if (expressions != null) {
        for (int j = 0; j < expressions.length; j++) {
          if (expressions[j] instanceof FieldLiteral) {
            String name = getFieldName(((FieldLiteral) expressions[j]).field);
            if (name != null) {
              existing.add(name);
            }
          }
        }
      }
      int m = 0;
      // The counter allows at most 21 functions, so a prototype chain that loops back cannot run
      // forever.
      for (; F != null && (i++ <= 20); F = (FunctionImpl) object) {
        Map map = F.getConfigs();
        if (map != null && map.size() > 0) {
          m++;
          for (Iterator itr = map.entrySet().iterator(); itr.hasNext();) {
            Map.Entry entry = (Map.Entry) itr.next();
            String key = (String) entry.getKey();
            // add returns false for a name already seen. A key defined lower in the chain
            // therefore hides the same key further up, and typed keys stay hidden.
            if (existing.add(key)) {
              Object value = entry.getValue();
              if (value instanceof ISlot) {
                requestor.accept(F, key, (ISlot) value);
              }
            }
          }
        }
        object = F.getPrototype();
        if (object instanceof ObjectWrapper) {
          object = ((ObjectWrapper) object).unwrap();
        }
        if (!(object instanceof FunctionImpl)) {
          break;
        }
      }
      // m counts the levels that had configs. Only when there were none is the JSDoc fallback
      // used.
      if (m == 0) {
        JSDoc document = owner.getDocument();
        if (document instanceof JSDocEx) {
          JSDocEx jd = (JSDocEx) document;
          int n = document.getNumberOfParameters();
          if (n > 0) {
            for (i = 0; i < n; i++) {
              JSDoc.Param p = document.getParameter(i);
              if (p != null && p.name != null) {
                JSDocEx.QParam[] qps = jd.getPropertyParameter(p.name);
                if (qps != null) {
                  for (int j = 0; j < qps.length; j++) {
                    JSDocEx.QParam qp = qps[j];
                    String name = qp.name;
                    if (name != null && existing.add(name)) {
                      ISlot slot = new Slot();
                      // Synthesized slots are marked as configs and carry the property's comment
                      // when there is one.
                      slot.setData(ISlot.P_CONFIG, Boolean.TRUE);
                      if (qp.comment != null) {
                        slot.setData(ISlot.P_COMMENT, qp.comment);
                      }
                      requestor.accept(F, name, slot);
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Gives a field name as text. An identifier's token is used as it stands. A string literal drops
   * its opening quote and a matching closing one: `"abc"` gives abc and `'ab` gives ab. A lone
   * quote or an empty source gives null, as does any other kind of expression.
   */
  protected String getFieldName(Expression expression) {
    if (expression instanceof IdentifierReference) {
      return new String(((IdentifierReference) expression).token);
    } else if (expression instanceof StringLiteral) {
      char[] temp = ((StringLiteral) expression).source();
      int first = 0;
      int helper = temp.length;
      if (helper > 0) {
        char quote = temp[0];
        if (quote == '"' || quote == '\'') {
          if (--helper > 0) {
            first++;
            if (temp[helper] == quote) {
              helper--;
            }
          } else {
            first++;
          }
        }  
      }
      if (helper > 0) {
        // helper is the number of characters here, not an end index.
        return new String(temp, first, helper);
      }
    } 
    return null;
  }

  /**
   * Looks up the config for the field at index on F, then on each FunctionImpl reached through
   * prototypes, for at most 21 steps. The nearest definition wins. Returns null when the name
   * cannot be read or no level defines it.
   */
  protected DocInfo find(FunctionImpl F, ObjectInitializer oi, int index) {
    String name = getFieldName(((FieldLiteral) oi.expressions[index]).field);
    if (name != null) {
      int i = 0;
      JSObject object = F;
      while (object != null && (i++ <= 20)) {
        Object obj = F.getConfig(name);
        if (obj instanceof ISlot) {
          return new DocInfo(null, name, (ISlot) obj);
        }
        object = F.getPrototype();
        if (object instanceof ObjectWrapper) {
          object = ((ObjectWrapper) object).unwrap();
        }
        if (object instanceof FunctionImpl) {
          F = (FunctionImpl) object;
        } else {
          break;
        }
      }
    }
    return null;
  }
}
