package com.rallemex.ui.text;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.templates.DocumentTemplateContext;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateBuffer;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.TemplateException;

/**
 * A document template context that can insert its templates encoded: when escaping is on, the
 * literal text of the pattern is written with XML entities (&amp;, &lt;, &gt;, &quot;), as needed
 * for script embedded in markup. Variables are left alone.
 */
public class EncodedTemplateContext extends DocumentTemplateContext {

	private boolean fEscaping;

	public EncodedTemplateContext(TemplateContextType type, IDocument document, Position position) {
		super(type, document, position);
	}

	public void setEscaping(boolean escaping) {
		fEscaping = escaping;
	}

	public TemplateBuffer evaluate(Template template) throws BadLocationException, TemplateException {
		if (fEscaping) {
			template = new Template(template.getName(), template.getDescription(), template.getContextTypeId(),
					encode(template.getPattern()), template.isAutoInsertable());
		}
		return super.evaluate(template);
	}

	/**
	 * Encodes the text outside <code>${...}</code> variables.
	 */
	public static String encode(String pattern) {
		StringBuffer buf = new StringBuffer(pattern.length());
		int i = 0;
		int n = pattern.length();
		while (i < n) {
			char c = pattern.charAt(i);
			if (c == '$' && i + 1 < n) {
				char next = pattern.charAt(i + 1);
				if (next == '$') {
					buf.append("$$");
					i += 2;
					continue;
				}
				if (next == '{') {
					int end = pattern.indexOf('}', i);
					if (end != -1) {
						buf.append(pattern, i, end + 1);
						i = end + 1;
						continue;
					}
				}
			}
			switch (c) {
			case '&':
				buf.append("&amp;");
				break;
			case '<':
				buf.append("&lt;");
				break;
			case '>':
				buf.append("&gt;");
				break;
			case '"':
				buf.append("&quot;");
				break;
			default:
				buf.append(c);
			}
			i++;
		}
		return buf.toString();
	}
}
