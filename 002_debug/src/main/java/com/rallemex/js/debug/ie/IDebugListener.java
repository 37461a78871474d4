/*
 * Receives debug events, where eventType is one of the single-bit constants below.
 */
package com.rallemex.js.debug.ie;

import java.util.EventListener;

public interface IDebugListener extends EventListener{
	public static final int ADDED = 0x00000001;
	public static final int REMOVED = 0x00000002;
	public static final int CONTENT = 0x00000004;
	
	void handle(int eventType, Object src, Object data);
}
