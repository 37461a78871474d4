package com.rallemex.ui.text;

/**
 * An information control creator that hands out one control per shell and reuses it.
 */
public abstract class AbstractReusableInformationControlCreator extends
		org.eclipse.jface.text.AbstractReusableInformationControlCreator {
}
