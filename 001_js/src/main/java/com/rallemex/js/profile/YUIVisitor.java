/*
 * getNamespace finds an @namespace tag in the comments before the first token and caches it per
 * parse, and parse clears that cache first. visit models a call whose receiver is an F_extend
 * member access on an object accepted by isNamespace for YAHOO and lang. The first argument's
 * prototype is linked to the second, and the third argument's members are copied into the first's
 * "prototype" property. Other calls go to the superclass.
 */
package com.rallemex.js.profile;

import com.rallemex.as.core.compiler.CharOperation;
import com.rallemex.as.internal.compiler.ast.BinaryExpression;
import com.rallemex.as.internal.compiler.ast.Expression;
import com.rallemex.as.internal.compiler.ast.IdentifierReference;
import com.rallemex.as.internal.compiler.ast.InvokeExpression;
import com.rallemex.as.internal.compiler.lookup.Frame;
import com.rallemex.js.model.ISlot;
import com.rallemex.js.model.JSFunction;
import com.rallemex.js.model.JSNamespace;
import com.rallemex.js.model.JSObject;
import com.rallemex.js.model.ObjectImpl;
import com.rallemex.util.StringUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class YUIVisitor extends JSVisitor {

	public static final char[] NS_YUI = "YAHOO".toCharArray();
	public static final char[] NS_lang = "lang".toCharArray();
	
	/**
	 * Sentinel meaning "searched, nothing found", kept apart from null, which means "not searched
	 * yet", so the comments are scanned once per parse.
	 */
	private static final YUINamespace NS_NONE = new YUINamespace(StringUtils.EMPTY_STRINGS);

	private YUINamespace fNamespace;

	/**
	 * @see com.rallemex.js.profile.JSVisitor#parse(java.lang.String)
	 */
	protected void parse(String contents) throws IOException {
		fNamespace = null;
		super.parse(contents);
	}

	private String[] findNamespace(char[] source, int start, int end) {
		int index = start;
		try {
			while (index < end) {
				// A partial match has already advanced index past the first mismatching character,
				// so scanning resumes after it.
				if (source[index++] == '@' && source[index++] == 'n' && source[index++] == 'a'
						&& source[index++] == 'm' && source[index++] == 'e'
						&& source[index++] == 's' && source[index++] == 'p'
						&& source[index++] == 'a' && source[index++] == 'c'
						&& source[index++] == 'e') {
					// The tag must be followed directly by a whitespace character that isn't a
					// line break; any other follower ends the whole search with null rather than
					// looking further.
					char ch = source[index];
					if (ch == '\n' || ch == '\r') {
						return null;
					}
					if (Character.isWhitespace(ch)) {
						// true at the start and right after a '.'
						boolean expectIdent = true;
						StringBuffer nsBuf = new StringBuffer();
						while (index < end) {
							ch = source[index++];
							if (ch == '\n' || ch == '\r') {
								break;
							}
							// A dot is accepted only after some text, so a path starting with a
							// dot is rejected.
							if (ch == '.') {
								if (nsBuf.length() > 0) {
									nsBuf.append(ch);
									expectIdent = true;
									continue;
								}
								System.out.println("should not happend");
								return null;
							}
							if (Character.isJavaIdentifierStart(ch)
									|| Character.isJavaIdentifierPart(ch)) {
								nsBuf.append(ch);
								expectIdent = false;
							} else if (Character.isWhitespace(ch)) {
								if (!expectIdent) {
									System.out.println("should not happend");
									return null;
								}
							} else {
								return null;
							}
						}
						if (nsBuf.length() > 0) {
							String[] nss = StringUtils.split(nsBuf.toString(), '.', false);
							if (nss.length > 0) {
								return nss;
							}
						}
						return null;
					}
					return null;
				}
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
			//ignore
		}
		return null;
	}

	/**
	 * @see com.rallemex.js.profile.JSVisitor#getNamespace()
	 */
	protected JSNamespace getNamespace() {
		if (fNamespace == null) {
			int maxcnt = lexer.commentPtr + 1;
			if (maxcnt > 0 && lexer.getSize() > 0) {
				int exprs = lexer.getTokenStart(0);
				// A first token at offset 0 leaves no room for a leading comment, so the scan is
				// skipped.
				if (exprs > 0) {
					for (int i = 0; i < maxcnt; i++) {
						int cend = lexer.commentStops[i];
						// Stops at the first comment ending past the start of the first token; the
						// first earlier comment that yields a namespace wins.
						if (cend > 0 && cend > exprs) {
							break;
						}
						int cs = lexer.commentTagStarts[i];
						if (cs > 0 && cend > cs) {
							String[] nss = findNamespace(lexer.source, cs -1, cend);
							if (nss != null) {
								fNamespace = new YUINamespace(nss);
								break;
							}
						}
					}
				}
			}
			if (fNamespace == null) {
				fNamespace = NS_NONE;
			}
		}
		// Callers see null, not the sentinel, when no tag was found.
		return fNamespace == NS_NONE ? null : fNamespace;
	}

	public boolean visit(InvokeExpression expr, Frame frame) {
		if (expr.arguments != null && expr.receiver instanceof BinaryExpression) {
			Expression func = ((BinaryExpression) expr.receiver).left;
			Expression name = ((BinaryExpression) expr.receiver).right;
			if (name instanceof IdentifierReference) {
				char[] extend = ((IdentifierReference) name).token;
				if (CharOperation.equals(F_extend, extend)) {
					if (isNamespace(func, NS_YUI, NS_lang)) {
						Expression[] argus = expr.arguments;
						if (argus.length == 2 || argus.length == 3) {
							// The size taken here is passed to each pop below to take the object
							// produced by traversing one argument.
							int size = size();
							argus[0].traverse(this, frame);
							JSObject obj0 = pop(size);
							// A first argument that isn't an ObjectImpl leaves the call
							// unmodelled; a second that isn't a JSFunction only prints a message.
							if (obj0 instanceof ObjectImpl) {
								argus[1].traverse(this, frame);
								JSObject obje = pop(size);
								if (obje instanceof JSFunction) {
									((ObjectImpl)obj0).setPrototype(obje);
									if (argus.length == 3) {
										//copy members 
										argus[2].traverse(this, frame);
										JSObject objp = pop(size);
										if (objp instanceof ObjectImpl) {
											Map slots = ((ObjectImpl)objp).getSlots();
											if (slots != null && slots.size() > 0) {
												//copy to protoype property
												ObjectImpl protoObj = null;
												JSObject proto = obj0.getProperty("prototype");
												// A missing prototype property is created; one that
												// exists but isn't an ObjectImpl gets nothing
												// copied.
												if (proto == null) {
													protoObj = new ObjectImpl();
													obj0.setProperty("prototype",protoObj);
												} else if (proto instanceof ObjectImpl) {
													protoObj = (ObjectImpl) proto;
												}
												if (protoObj == null) {
													System.err.println("Something wrong with prototype");
												} else {
													for (Iterator it = slots.entrySet().iterator(); it.hasNext();) {
														Map.Entry me = (Map.Entry)it.next();
														protoObj.defineProperty((String)me.getKey(),(ISlot)me.getValue());
													}	
												}
											}											
										}
									}
								} else {
									System.err.println("superc is not function");
								}
							}
						} else {
							System.err.println("Illegal Argument for extend");
						}
						// Returning false skips the default traversal of this call whether or not
						// the extend was modelled, including the wrong-arity case.
						return false;
					}
				}
			}
		}
		return super.visit(expr, frame);
	}
}
