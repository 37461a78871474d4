/*
 * Formats the parameter hint for a function call as text such as "a:String|Number, b". Names and
 * types come from the function's declared parameters, with the JSDoc filling in missing ones. The
 * processor sets the hint's position after building it.
 */
package com.rallemex.js.internal.text;

import com.rallemex.js.model.JSDoc;
import com.rallemex.js.model.JSFunction;
import com.rallemex.js.model.Param;

import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationExtension;
import org.eclipse.swt.graphics.Image;

public class JSContextInformation implements IContextInformation,
		IContextInformationExtension {
	/**
	 * Stays -1 until the processor calls setContextInformationPosition.
	 */
	private int fPosition = -1;
	private String fInformationDisplayString;

	/**
	 * Iterates up to the larger of the function's and the doc's parameter counts. If a declared
	 * parameter lacks a name or types, the doc entry found by name, else by index, replaces both.
	 * Indices that still have no name are skipped. E.g. function(a) with doc entries a (String,
	 * Number) and b (no types) gives "a:String|Number, b".
	 */
	public JSContextInformation(JSDoc doc, JSFunction func) {
		StringBuffer sb = new StringBuffer(64);
		int n = func.getNumberOfParameters();
		if (doc != null) {
			n = Math.max(n, doc.getNumberOfParameters());
		}
		if (n > 0) {
			Param[] params = func.getParameters();
			for (int i = 0; i < n; i++) {
				String name = null;
				String[] type = null;
				if (params != null && i < params.length) {
					Param item = params[i];
					name = item.getName();
					type = item.getTypes();
				}
                if (name == null || type == null || type.length == 0) {
                    if (doc != null) {
                        JSDoc.Param p = null;
                        if (name != null) {
                            p = doc.getParameter(name);
                        }
                        if (p == null) {
                            p = doc.getParameter(i);
                        }
                        if (p != null) {
                        	name = p.name;
                        	type = p.types;
                        }
                    }
                }

				if (name != null) {
					if (sb.length() > 0) {
						sb.append(',');
						sb.append(' ');
					}
					sb.append(name);
					if (type != null && type.length > 0) {
						sb.append(':');
						for (int j = 0; j < type.length; j++) {
							if (j > 0) {
								sb.append('|');
							}
							sb.append(type[j]);
						}
					}
				}
			}
		}
		fInformationDisplayString = sb.toString();
	}

	public Image getImage() {
		return null;
	}

	/**
	 * Both display strings return the same formatted parameter list.
	 */
	public String getContextDisplayString() {
		return fInformationDisplayString;
	}

	public String getInformationDisplayString() {
		return fInformationDisplayString;
	}

	public int getContextInformationPosition() {
		return fPosition;
	}

	public void setContextInformationPosition(int position) {
		fPosition = position;
	}
}
