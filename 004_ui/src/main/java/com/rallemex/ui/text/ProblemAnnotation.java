package com.rallemex.ui.text;

import org.eclipse.jface.text.source.Annotation;

/**
 * A syntax problem reported by the reconciler. Uses the platform's error and warning annotation
 * types, so the standard presentation applies.
 */
public class ProblemAnnotation extends Annotation {

	public static final String ERROR_ANNOTATION_TYPE = "org.eclipse.ui.workbench.texteditor.error";
	public static final String WARNING_ANNOTATION_TYPE = "org.eclipse.ui.workbench.texteditor.warning";

	private int fId;

	public ProblemAnnotation(String message, boolean error) {
		this(error ? ERROR_ANNOTATION_TYPE : WARNING_ANNOTATION_TYPE, message, -1);
	}

	public ProblemAnnotation(String type, String message, int id) {
		super(type, false, message);
		fId = id;
	}

	public boolean isError() {
		return ERROR_ANNOTATION_TYPE.equals(getType());
	}

	public boolean isWarning() {
		return WARNING_ANNOTATION_TYPE.equals(getType());
	}

	/**
	 * Returns the problem id, or -1.
	 */
	public int getId() {
		return fId;
	}
}
