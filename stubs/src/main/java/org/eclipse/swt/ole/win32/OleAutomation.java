/* Stand-in for SWT's win32 OleAutomation: invokes the emulated browser directly, no DISPPARAMS. */
package org.eclipse.swt.ole.win32;

import com.rallemex.internal.win32.Host;

public class OleAutomation {
	private int address;

	OleAutomation(int address) {
		this.address = address;
	}

	public int[] getIDsOfNames(String[] names) {
		int[] ids = new int[names.length];
		for (int i = 0; i < names.length; i++)
			ids[i] = Host.dispId(names[i]);
		return ids;
	}

	/**
	 * Ignores named IDs; success returns an empty Variant, not SWT's actual result.
	 */
	public Variant invoke(int dispIdMember, Variant[] rgvarg, int[] rgdispidNamedArgs) {
		String[] args = new String[rgvarg.length];
		for (int i = 0; i < args.length; i++)
			args[i] = rgvarg[i].getString();
		return Host.invoke(address, dispIdMember, args) ? new Variant() : null;
	}

	public void dispose() {
		address = 0;
	}
}
