/*
 * Callbacks from ShellWindows when a browser window registers or is revoked.
 */
package com.rallemex.js.debug.ie;

public interface IShellWindowsListener {

	public void windowRegistered();
	public void windowRevoked();

}
