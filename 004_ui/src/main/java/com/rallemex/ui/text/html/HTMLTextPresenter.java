package com.rallemex.ui.text.html;

/**
 * Presents HTML text in a DefaultInformationControl: tags are turned into styles, the text is
 * wrapped and, with an upper line limit, cut to the control's size.
 */
public class HTMLTextPresenter extends org.eclipse.jface.internal.text.html.HTMLTextPresenter {

	public HTMLTextPresenter(boolean enforceUpperLineLimit) {
		super(enforceUpperLineLimit);
	}

	public HTMLTextPresenter() {
		this(true);
	}
}
