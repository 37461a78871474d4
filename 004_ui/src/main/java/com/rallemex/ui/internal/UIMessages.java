package com.rallemex.ui.internal;

import org.eclipse.osgi.util.NLS;

public class UIMessages extends NLS {

	private static final String BUNDLE_NAME = "com.rallemex.ui.internal.messages";

	public static String OpenAction_text;
	public static String ShowInfo_text;
	public static String DocView_empty;
	public static String Folding_menu;

	static {
		NLS.initializeMessages(BUNDLE_NAME, UIMessages.class);
	}

	private UIMessages() {
	}
}
