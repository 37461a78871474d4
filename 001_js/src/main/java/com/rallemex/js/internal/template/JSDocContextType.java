package com.rallemex.js.internal.template;

import org.eclipse.jface.text.templates.TemplateContextType;

/**
 * Context type of the templates offered inside doc comments.
 */
public class JSDocContextType extends TemplateContextType {

	public static final String ID = "JSDoc";

	public JSDocContextType() {
		super(ID, "JSDoc");
		JavaScriptContextType.addGlobalResolvers(this);
	}
}
