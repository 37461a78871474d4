package com.rallemex.js.model;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Receives the members found by JSObject.codeComplete.
 */
public interface ICompletionRequestor {
	/**
	 * Asked once per object; false skips its own members.
	 */
	public boolean accept(JSObject owner);

	public void accept(JSObject owner, String name, ISlot slot);

	public ICompletionProposal[] getCompletionProposals();

	public void setPrefix(char[] prefix);

	public void setOffset(int dotOffset);

	public void setNewExpression(boolean newExpression);
}
