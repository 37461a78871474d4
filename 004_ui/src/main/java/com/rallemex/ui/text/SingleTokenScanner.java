package com.rallemex.ui.text;

import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * A scanner that returns one token, styled by one key, for the whole range.
 */
public class SingleTokenScanner extends ConfigurableScanner {

	private String[] fProperty;

	public SingleTokenScanner(IColorManager manager, IPreferenceStore store, String property) {
		super(manager, store);
		fProperty = new String[] { property };
		initialize();
	}

	protected String[] getTokenProperties() {
		return fProperty;
	}

	protected List createRules() {
		setDefaultReturnToken(getToken(fProperty[0]));
		return null;
	}
}
