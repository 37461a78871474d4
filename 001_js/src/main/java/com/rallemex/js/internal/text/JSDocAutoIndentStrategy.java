package com.rallemex.js.internal.text;

import com.rallemex.as.internal.compiler.ast.ASTNode;
import com.rallemex.as.internal.compiler.ast.Assignment;
import com.rallemex.as.internal.compiler.ast.BinaryExpression;
import com.rallemex.as.internal.compiler.ast.Block;
import com.rallemex.as.internal.compiler.ast.BooleanLiteral;
import com.rallemex.as.internal.compiler.ast.CompilationUnitDeclaration;
import com.rallemex.as.internal.compiler.ast.Expression;
import com.rallemex.as.internal.compiler.ast.FieldLiteral;
import com.rallemex.as.internal.compiler.ast.FunctionDeclaration;
import com.rallemex.as.internal.compiler.ast.FunctionExpression;
import com.rallemex.as.internal.compiler.ast.IdentifierReference;
import com.rallemex.as.internal.compiler.ast.InvokeExpression;
import com.rallemex.as.internal.compiler.ast.NumberLiteral;
import com.rallemex.as.internal.compiler.ast.Parameter;
import com.rallemex.as.internal.compiler.ast.RegExpLiteral;
import com.rallemex.as.internal.compiler.ast.ReturnStatement;
import com.rallemex.as.internal.compiler.ast.Statement;
import com.rallemex.as.internal.compiler.ast.StringLiteral;
import com.rallemex.as.internal.compiler.ast.VariableBinding;
import com.rallemex.js.internal.JSPlugin;
import com.rallemex.js.model.ScriptFunction;
import com.rallemex.js.parser.ElementVisitor;
import com.rallemex.js.parser.LexerProvider;
import com.rallemex.js.parser.ReturnFinder;
import com.rallemex.js.profile.ExtVisitor;
import com.rallemex.js.profile.JSVisitor;
import com.rallemex.ui.text.AutoEditStrategy;
import com.rallemex.util.Debug;
import com.rallemex.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextUtilities;

/**
 * Auto indent strategy for JSDoc comments.
 */
public class JSDocAutoIndentStrategy extends AutoEditStrategy {

	/**
	 * Optional source of the reconciled AST; while it is null, indentAfterNewLine never generates
	 * tags.
	 */
	private LexerProvider fProvider;
	/**
	 * Partition types that, when they directly follow the current comment, mean the comment still
	 * needs closing; null with the one-argument constructor, which skips that check.
	 */
	private String[] fStopPartitions;
	
	/**
	 * Returns the JSDoc type name for a literal node, or null for any other node, which callers
	 * treat as an unknown type.
	 */
	private static String getType(ASTNode node) {
		String result = null;
		if(node instanceof StringLiteral) {
			result = "String"; //$NON-NLS-1$
		} else if(node instanceof NumberLiteral) {
			result = "Number"; //$NON-NLS-1$
		} else if(node instanceof BooleanLiteral) {
			result = "Boolean"; //$NON-NLS-1$
		} else if(node instanceof RegExpLiteral) {
			result = "RegExp"; //$NON-NLS-1$
		}
		return result;
	}
	
	/**
	 * Builds a dotted name from an identifier or a left-nested chain of binary expressions. It
	 * walks left, collecting each right operand, until the left side is a plain identifier. For
	 * ((a.b).c) it collects c, b, a and returns "a.b.c". It returns null when a right operand is
	 * not an identifier, when a left side is neither kind, or when e is anything else, including
	 * null.
	 */
	private static String toName(Expression e) {
		if(e instanceof IdentifierReference) {
			return new String(((IdentifierReference)e).token);
		} else if(e instanceof BinaryExpression) {
			List list = new ArrayList();
			Expression left;
			do {
				BinaryExpression be = (BinaryExpression)e;
				left = be.left;
				if(!(be.right instanceof IdentifierReference)) {
					return null;
				}
				list.add(be.right);
				if(left instanceof IdentifierReference) {
					list.add(left);
					break;
				}
				if(!(left instanceof BinaryExpression)) {
					return null;
				}
				e = left;
			} while(true);
			if(list.size() > 0) {
				final StringBuffer buf = new StringBuffer();
				// Walks backwards because the names were collected from right to left.
				for(int i = list.size() - 1; i >= 0; i--) {
					IdentifierReference ref = (IdentifierReference)list.get(i);
					if(buf.length() > 0) {
						buf.append('.');
					}
					buf.append(ref.token);
				}
				return buf.toString();
			}
		}
		return null;
	}
	
	public JSDocAutoIndentStrategy(String partitioning) {
		super(partitioning);
	}

	public JSDocAutoIndentStrategy(String partitioning, String[] stopPartitions) {
		super(partitioning);
		fStopPartitions = stopPartitions;
	}
	
	public void setLexerProvider(LexerProvider provider) {
		fProvider = provider;
	}
	
	private void indentAfterCommentEnd(IDocument document, DocumentCommand command) {
		if (command.offset < 2 || document.getLength() == 0)
			return;
		try {			
			if ("* ".equals(document.get(command.offset - 2, 2))) {//$NON-NLS-1$
				command.length++;
				command.offset--;
			}
		} catch (BadLocationException e) {
		}
	}
	
	/**
	 * Decides whether the comment at offset has no closing of its own and so should be closed. It
	 * returns false when the comment partition ends before the next line starts, and on any bad
	 * location. It returns true when the line is the document's last, when the partition reaches
	 * the document end, or when the next partition is the default type or a stop type.
	 */
	private boolean isNewComment(IDocument document, int offset) {
		try {
			
			int line= document.getLineOfOffset(offset);
			int nextLine = line + 1;
			if (nextLine >= document.getNumberOfLines()) {
				return true;
			}

			IRegion nextRegion = document.getLineInformation(nextLine);
			ITypedRegion partition= TextUtilities.getPartition(document, fPartitioning, offset, false);
			int partitionEnd = partition.getOffset() + partition.getLength();
			int nextLineStart = nextRegion.getOffset();
			
			if (nextLineStart >= partitionEnd)
				return false;
			if (document.getLength() == partitionEnd)
				return true;
			{
				if (fStopPartitions != null && fStopPartitions.length > 0) {
					ITypedRegion nextPartition = TextUtilities.getPartition(document, fPartitioning, partitionEnd, false);
					if (nextPartition == null)
						return true;
					String type = nextPartition.getType();
					if (IDocument.DEFAULT_CONTENT_TYPE.equals(type))
						return true;
					for (int i = 0; i < fStopPartitions.length; i++) {
						if(fStopPartitions[i].equals(type)) {
							return true;
						}
					}
				}
				String end = document.get(partition.getOffset(), partition.getLength());
				if (end.indexOf("/*",2) != -1) {
					return true;
				}
			}
			
			return false;
			
		} catch (BadLocationException e) {
			return false;
		}															
	}
	
	/**
	 * Returns the span from the line start over leading whitespace and, if present, one '*' and
	 * the spaces after it; for "   * foo" its length is 5.
	 */
	private IRegion findPrefixRange(IDocument document, IRegion line) throws BadLocationException {
		int lineOffset= line.getOffset();
		int lineEnd= lineOffset + line.getLength();
		
		int indentEnd= findEndOfWhiteSpace(document, lineOffset, lineEnd);
		if (indentEnd < lineEnd && document.getChar(indentEnd) == '*') {
			indentEnd++;
			while (indentEnd < lineEnd && document.getChar(indentEnd) == ' ')
				indentEnd++;
		}	
		return new Region(lineOffset, indentEnd - lineOffset);
	}
    
	private void indentAfterNewLine(IDocument document, DocumentCommand command) {
		
		if (command.offset == -1 || document.getLength() == 0)
			return;	
			
		// At the document end, the previous character is used so the line lookup still lands on
		// the typed line.
		int p= (command.offset == document.getLength() ? command.offset  - 1 : command.offset);
		try {
			
			IRegion info= document.getLineInformationOfOffset(p);
			int start= info.getOffset();
		
			// find white spaces
			int end= findEndOfWhiteSpace(document, start, command.offset);
			
			Debug.assertTrue(end >= start, "indentation must not be negative");
			
			StringBuffer buf= new StringBuffer(command.text);
		
			IRegion range= findPrefixRange(document, info);
			String spaces= document.get(range.getOffset(), range.getLength());				
			// Copies only the part of the prefix before the caret, so a newline typed inside "   *
			// " keeps just the characters to its left.
			int len= Math.min(command.offset - range.getOffset(), range.getLength());
			buf.append(spaces.substring(0, len));						
			
			if (end < command.offset && document.getChar(end) == '/') {
				buf.append(" * ");//$NON-NLS-1$
				IPreferenceStore preferences= JSPlugin.getDefault().getPreferenceStore();
				boolean closeJSDocs = preferences.getBoolean("closeJSDocs");
				if (closeJSDocs && isNewComment(document, command.offset)) {
					// The caret is placed right after the new " * ", before any closing text.
					// shiftsCaret is turned off so that position is honored.
					int prevLength = buf.length();
					command.shiftsCaret= false;
					command.caretOffset= command.offset + prevLength;
					String lineDelim = TextUtilities.getDefaultLineDelimiter(document);
					buf.append(lineDelim);
					buf.append(spaces).append(" */");
					boolean addJSDocTags = preferences.getBoolean("addJSDocTags");
					if(addJSDocTags && fProvider != null) {
						document.replace(command.offset, 0, buf.substring(prevLength, buf.length()));
						buf.setLength(prevLength);
						fProvider.forceReconcile();
						CompilationUnitDeclaration unit = fProvider.getCompilationUnitDeclaration();
						if(unit != null) {
							createTags(unit, command.offset, buf, spaces, lineDelim);
						}
					}					
				}
			}
			// When the newline splits the prefix, the caret offset is moved by the count of prefix
			// characters that were not copied.
			if (len < range.getLength()) {
				int delta = range.getLength() - len;
				command.caretOffset= command.offset + delta;
			}
			command.text= buf.toString();
		
		} catch (BadLocationException excp) {
			// stop work
		}
	}

	/*
	 * @see IAutoEditStrategy#customizeDocumentCommand(IDocument, DocumentCommand)
	 */
	public void customizeDocumentCommand(IDocument document, DocumentCommand command) {
		// A command whose text is exactly one legal delimiter and replaces nothing gets newline
		// handling. Text that only ends in a delimiter returns unchanged. A single typed '/' gets
		// comment-end handling.
		if (isSmartMode()) {
			if (command.text != null) {
				if (command.length == 0) {
					String[] legalDelimiters= document.getLegalLineDelimiters();
					int index= TextUtilities.endsWith(legalDelimiters, command.text); 
					if (index > -1) {
						if (legalDelimiters[index].equals(command.text))
							indentAfterNewLine(document, command);
						return;
					}
				}
                if (command.text.length() == 1 && command.text.charAt(0) == '/') {
                	indentAfterCommentEnd(document, command);
                }
			}
		}
	}
	
	private int createTags(CompilationUnitDeclaration unit, int offset, StringBuffer buf, String indent, String lineDelim) {		
		int result = -1;
		ElementVisitor visitor = new ElementVisitor();
		ASTNode node = visitor.getElement(unit, offset);
		if(node != null) {
			Expression param1 = null;
			if(node instanceof Assignment) {
				Assignment assign = (Assignment)node;
				param1 = assign.lhs;
				node = assign.expression;
			} else if(node instanceof FieldLiteral) {
				node = ((FieldLiteral)node).value;
			} else if(node instanceof VariableBinding) {
				node = ((VariableBinding)node).initializer;
			}
			if(node instanceof FunctionExpression || node instanceof FunctionDeclaration) {
				Parameter[] parameters = ScriptFunction.getParameters(node);
				if(parameters != null) {
					for(int i = 0; i < parameters.length; i++) {
						Parameter param = parameters[i];
						buf.append(lineDelim);
						buf.append(indent);
						buf.append(" * ");//$NON-NLS-1$
						buf.append("@param {} ");//$NON-NLS-1$
						buf.append(param.name);
					}
				}
				// Scans top-level statements, using ReturnFinder to look inside non-return ones. A
				// literal return fixes the type and stops. A non-literal return records "" and
				// keeps scanning, so "return x; return 5;" yields "Number". A return without a
				// value stops and keeps what was found so far. With no return found, no @return
				// line is written.
				String returnType = null;
				Block body = ScriptFunction.getBody(node);
				if(body != null) {
					Statement[] statements = body.statements;
					if(statements != null) {
						ReturnFinder finder = null;
						for(int i = 0; i < statements.length; i++) {
							Statement statement = statements[i];
							ReturnStatement ret = null;
							if(statement instanceof ReturnStatement) {
								ret = (ReturnStatement)statement;
							} else {
								if(finder == null) {
									finder = new ReturnFinder();
								}
								ret = finder.find(statement);
							}
							if(ret != null) {
								Expression exp = ret.expression;
								if(exp == null) {
									break;
								}
								returnType = getType(exp);
								if(returnType != null) {
									break;
								} else {
									returnType = StringUtils.EMPTY_STRING;
								}
							}
						}
					}
				}
				if(returnType != null) {
					buf.append(lineDelim);
					buf.append(indent);
					buf.append(" * ");//$NON-NLS-1$
					buf.append("@return {").append(returnType).append('}'); //$NON-NLS-1$
				}
			} else if(node instanceof InvokeExpression) {
				InvokeExpression exp = (InvokeExpression)node;
				Expression[] arguments = exp.arguments;
				if(arguments != null && exp.receiver instanceof BinaryExpression) {
					BinaryExpression be = (BinaryExpression)exp.receiver;
					if(JSVisitor.isNamespace(be,ExtVisitor.NS_Ext,ExtVisitor.F_extend)) {
						// With three arguments, the first names the class and the second the
						// superclass. With two, the first is the superclass and the name comes
						// from the assignment's left side; that is null if the node was not an
						// assignment, leaving a bare "@class".
						if(arguments.length == 2 || arguments.length == 3) {
							Expression param3 = arguments[0];
							Expression param2 = null;
							if(arguments.length == 3) {
								param1 = param3;
								param2 = arguments[1];
							} else {
								param2 = param3;
							}
							buf.append(lineDelim).append(indent);
							buf.append(" * ").append("@class"); //$NON-NLS-1$ //$NON-NLS-2$
							String className = toName(param1);
							if(className != null) {
								buf.append(' ').append(className);
							}
							String superName = null;
							if(param2 != null) {
								superName = toName(param2);
							}
							if(superName != null)
							{
								buf.append(lineDelim).append(indent);
								buf.append(" * ").append("@extends"); //$NON-NLS-1$ //$NON-NLS-2$
								buf.append(' ').append(superName);
							}
						}
					}
				}
			} else {
				// Any other node gets "@type", followed by its literal type name when getType
				// knows it; otherwise it is left blank for the caller to fill.
				buf.append(lineDelim);
				buf.append(indent);
				buf.append(" * "); //$NON-NLS-1$
				buf.append("@type ");
				String type = getType(node);
				if(type == null) {
					result = buf.length();
				} else {
					buf.append(type);					
				}
			}
		}
		return result;
	}
	
}
