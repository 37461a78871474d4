package com.rallemex.js.internal.template;

import org.eclipse.jface.text.templates.GlobalTemplateVariables;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.TemplateVariableResolver;

/**
 * Context type of the templates offered in script code. Besides the global variables it resolves
 * ${selection} and ${project}, which the content assist processor sets on the context.
 */
public class JavaScriptContextType extends TemplateContextType {

	public static final String ID = "JavaScript";

	public JavaScriptContextType() {
		super(ID, "JavaScript");
		addGlobalResolvers(this);
		addResolver(new ContextVariableResolver("selection", "The selected text"));
		addResolver(new ContextVariableResolver("project", "The name of the project"));
	}

	static void addGlobalResolvers(TemplateContextType type) {
		type.addResolver(new GlobalTemplateVariables.Cursor());
		type.addResolver(new GlobalTemplateVariables.WordSelection());
		type.addResolver(new GlobalTemplateVariables.LineSelection());
		type.addResolver(new GlobalTemplateVariables.Dollar());
		type.addResolver(new GlobalTemplateVariables.Date());
		type.addResolver(new GlobalTemplateVariables.Year());
		type.addResolver(new GlobalTemplateVariables.Time());
		type.addResolver(new GlobalTemplateVariables.User());
	}

	/**
	 * Resolves a variable to the value the context holds for it, or to nothing.
	 */
	static class ContextVariableResolver extends TemplateVariableResolver {

		ContextVariableResolver(String type, String description) {
			super(type, description);
		}

		protected String resolve(org.eclipse.jface.text.templates.TemplateContext context) {
			String value = context.getVariable(getType());
			return value == null ? "" : value;
		}
	}
}
