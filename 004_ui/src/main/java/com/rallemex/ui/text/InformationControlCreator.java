/*
 * Creates, for each parent shell, a default information control that renders HTML text through the
 * presenter with no upper line limit.
 */
package com.rallemex.ui.text;

import com.rallemex.ui.text.html.HTMLTextPresenter;

import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.swt.widgets.Shell;

/**
 * Creates the HTML information controls of an information presenter (Show Info).
 */
public class InformationControlCreator implements IInformationControlCreator {

	public IInformationControl createInformationControl(Shell parent) {
		// The cast selects the constructor taking status field text; null gives the control no
		// status line.
		return new DefaultInformationControl(parent, (String) null, new HTMLTextPresenter(false));
	}
}
