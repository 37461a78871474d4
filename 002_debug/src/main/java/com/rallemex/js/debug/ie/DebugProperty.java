/*
 * Wraps a COM debug property, reading its name, type, value and attribute bits once at
 * construction. The attribute bits drive the readonly, valid and expandable checks. Children are
 * enumerated lazily on the first getMembers call and wrapped as further properties built from the
 * enumerator's data. Setting a value writes a string back and refreshes the type, value and bits.
 * dispose releases the children before this property.
 */
package com.rallemex.js.debug.ie;

import com.rallemex.internal.win32.Lib;
import com.rallemex.util.Debug;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;

public class DebugProperty extends Unknown {

	/** Property info fields  */
	public static final int DBGPROP_INFO_NAME = 0x01;
	public static final int DBGPROP_INFO_TYPE = 0x02;
	public static final int DBGPROP_INFO_VALUE = 0x04;
	public static final int DBGPROP_INFO_FULLNAME = 0x20;
	public static final int DBGPROP_INFO_ATTRIBUTES = 0x08;
	public static final int DBGPROP_INFO_DEBUGPROP = 0x10;
	public static final int DBGPROP_INFO_AUTOEXPAND = 0x8000000;// 134,217,728
	/** Property attribute constants  */
	public static final int DBGPROP_ATTRIB_NO_ATTRIB = 0x0;
	public static final int DBGPROP_ATTRIB_VALUE_IS_INVALID = 0x8;
	public static final int DBGPROP_ATTRIB_VALUE_IS_EXPANDABLE = 0x10;
	public static final int DBGPROP_ATTRIB_VALUE_READONLY = 0x800;
	/** Access attributes */
	public static final int DBGPROP_ATTRIB_ACCESS_PUBLIC = 0x1000;
	public static final int DBGPROP_ATTRIB_ACCESS_PRIVATE = 0x2000;
	public static final int DBGPROP_ATTRIB_ACCESS_PROTECTED = 0x4000;
	public static final int DBGPROP_ATTRIB_ACCESS_FINAL = 0x8000;
	/** Storage attributes */
	public static final int DBGPROP_ATTRIB_STORAGE_GLOBAL = 0x10000;
	public static final int DBGPROP_ATTRIB_STORAGE_STATIC = 0x20000;
	public static final int DBGPROP_ATTRIB_STORAGE_FIELD = 0x40000;
	public static final int DBGPROP_ATTRIB_STORAGE_VIRTUAL = 0x80000;
	/** Type attributes */
	public static final int DBGPROP_ATTRIB_TYPE_IS_CONSTANT = 0x100000;
	public static final int DBGPROP_ATTRIB_TYPE_IS_SYNCHRONIZED = 0x200000;
	public static final int DBGPROP_ATTRIB_TYPE_IS_VOLATILE = 0x400000;
	/** Extended attributes */
	public static final int DBGPROP_ATTRIB_HAS_EXTENDED_ATTRIBS = 0x800000;
	/** Pre-defined enums */
	public static final GUID IDebugPropertyEnumType_LocalsPlusArgs = new GUID();
	static {
		COM.IIDFromString("{51973C58-CB0C-11d0-B5C9-00A0244A0E7A}\0".toCharArray(), IDebugPropertyEnumType_LocalsPlusArgs);
	}

	/** State fields  */
	private int state;
	private String name;
	private String type;
	private String value;
	private DebugProperty[] members;

	private static final DebugProperty[] NO_PROPERTIES = new DebugProperty[0];

	public DebugProperty(int address) {
		super(address);
		int[] l = new int[7];
		// Field mask 15 asks for name, type, value and attributes (0x01|0x02|0x04|0x08), and the
		// info comes back in l, with strings at indexes 1 to 3 and attribute bits at 5. On failure
		// all four fields keep their defaults.
		if (COM.S_OK == COM.VtblCall(3 /* GetPropertyInfo */, address, 15, 10, l)) {
			state = l[5];
			name = ActiveDBG.toString(l[1]);
			type = ActiveDBG.toString(l[2]);
			value = ActiveDBG.toString(l[3]);
		}
	}

	public DebugProperty(int address, int st, String p, String t, String m) {
		super(address);
		state = st;
		name = p;
		type = t;
		value = m;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public boolean isReadonly() {
		return (state & (DBGPROP_ATTRIB_TYPE_IS_CONSTANT | DBGPROP_ATTRIB_ACCESS_FINAL | DBGPROP_ATTRIB_VALUE_READONLY)) != 0;
	}

	public boolean isValid() {
		return (state & (DBGPROP_ATTRIB_VALUE_IS_INVALID)) == 0;
	}

	public boolean hasMembers() {
		return (state & (DBGPROP_ATTRIB_VALUE_IS_EXPANDABLE)) != 0;
	}

	public DebugProperty[] getMembersSafe() {
		// Returns the cached children without querying, or null if getMembers has not run.
		return members;
	}

	public DebugProperty[] getMembers() {
		if (members == null) {
			if (hasMembers()) {
				checkHanlde();
				int[] l = new int[1];
				// Mask 31 adds DBGPROP_INFO_DEBUGPROP to the usual 15, so each enumerated entry
				// also carries the member's own interface address at index 6.
				if (COM.S_OK == Lib.VtblCall(6 /* EnumMembers */, getAddress(), 31, 10, IDebugPropertyEnumType_LocalsPlusArgs, l)) {
					int count = 0;
					int pEnum = l[0];
					if (COM.S_OK == COM.VtblCall(7 /* GetCount */, pEnum, l)) {
						int mm = l[0];
						int[] ll = new int[7];
						members = new DebugProperty[mm];
						count = 0;

						while (COM.S_OK == Lib.VtblCall(3 /* Next */, pEnum, 1, ll, l)) {
							int address = ll[6];
							int st = ll[5];
							String p = ActiveDBG.toString(ll[1]);
							String t = ActiveDBG.toString(ll[2]);
							String m = ActiveDBG.toString(ll[3]);
							// grow if the enumerator returns more than its count
							if (count == members.length) {
								Debug.warn("Out Of Bounds");
								// For example, a count of 3 followed by a fourth entry grows the
								// array to 7, and the trim below cuts it back to 4.
								DebugProperty[] dd = new DebugProperty[members.length * 2 + 1];
								System.arraycopy(members, 0, dd, 0, count);
								members = dd;
							}
							members[count++] = new DebugProperty(address, st, p, t, m);
						}
					}
					// release the enumerator
					ActiveDBG.Release(pEnum);
					// Trims to the entries actually returned, whether Next stopped early or the
					// array grew.
					if (members != null && count < members.length) {
						DebugProperty[] dd = new DebugProperty[count];
						System.arraycopy(members, 0, dd, 0, count);
						members = dd;
					}
				}
			}
			if (members == null) {
				// A property that is not expandable, a failed enumeration or a failed count all
				// end as the shared empty array, so later calls don't retry.
				members = NO_PROPERTIES;
			}
		}
		return members;
	}

	public boolean setValueAsString(String text) {
		return setValueAsString(text, 10);
	}

	public boolean setValueAsString(String text, int radix) {
		checkHanlde();
		if (text == null || text.length() == 0) {
			// Empty or null input is written as the literal text undefined.
			text = "undefined";
		}
		// An unchanged value skips the COM call and reports false, the same as a failure.
		if (text.equals(value)) {
			return false;
		}
		// The extra char leaves a terminating zero for SysAllocString.
		char[] arr = new char[text.length() + 1];
		text.getChars(0, text.length(), arr, 0);
		int bstr = COM.SysAllocString(arr);
		if (bstr == 0) {
			return false;
		}

		int rc = COM.VtblCall(5 /* SetValueAsString */, getAddress(), bstr, radix);
		if (bstr != 0) {
			COM.SysFreeString(bstr);
		}
		if (rc == COM.S_OK) {
			int[] l = new int[7];
			// Mask 14 refreshes type, value and attributes but not the name, and success is
			// reported even if this refresh fails.
			if (COM.S_OK == COM.VtblCall(3 /* GetPropertyInfo */, getAddress(), 14, 10, l)) {
				state = l[5];
				type = ActiveDBG.toString(l[2]);
				value = ActiveDBG.toString(l[3]);
			}
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see Unknown#dispose()
	 */
	public void dispose() {
		if (members != null) {
			// Children are disposed first, and each releases its own children in turn.
			for (int i = 0; i < members.length; i++) {
				members[i].dispose();
			}
			members = null;
		}
		super.dispose();
	}
}
