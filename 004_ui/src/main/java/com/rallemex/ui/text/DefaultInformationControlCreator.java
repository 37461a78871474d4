/*
 * Creates a new resizable hover control on each request, showing HTML through HTMLTextPresenter.
 */
package com.rallemex.ui.text;

import com.rallemex.ui.text.html.HTMLTextPresenter;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

/**
 * Creates resizable HTML information controls (the focused form of a hover).
 */
public class DefaultInformationControlCreator implements IInformationControlCreator {

	public IInformationControl createInformationControl(Shell parent) {
		// Passing a tool bar manager selects the resizable form of DefaultInformationControl, with
		// a flat tool bar.
		return new DefaultInformationControl(parent, new ToolBarManager(SWT.FLAT), new HTMLTextPresenter(false));
	}
}
