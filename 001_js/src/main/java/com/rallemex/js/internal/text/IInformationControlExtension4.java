package com.rallemex.js.internal.text;

/**
 * Information controls that show a status text, for example the key that makes a hover sticky.
 */
public interface IInformationControlExtension4 {

	void setStatusText(String statusFieldText);
}
