/*
 * Binds each public static String field below to the entry with the same key in the messages
 * resource bundle through NLS. The binding happens once, in the static initializer, against the
 * Class object that is loaded by name and cached in jsMessagesClass.
 */
package com.rallemex.js.internal;

import org.eclipse.osgi.util.NLS;

public class JSMessages extends NLS {
    private static final String BUNDLE_NAME = "com.rallemex.js.internal.messages"; //$NON-NLS-1$
	/**
	 * Stays null until the static initializer fills it through loadClass; later reads reuse the
	 * cached Class.
	 */
	static Class jsMessagesClass;

    static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME,
	    		(jsMessagesClass==null)? 
		    			jsMessagesClass = loadClass("com.rallemex.js.internal.JSMessages"): 
		    				jsMessagesClass);
	}

	public static String JSOutline_Sort_label;
	public static String JSOutline_Sort_tooltip;
	public static String JSOutline_Sort_description;
	public static String JSOutline_Local_label;
	public static String JSOutline_Local_tooltip;
	public static String JSOutline_Local_description;
	public static String OpenAction_error_title;
	public static String OpenAction_error_message;
	public static String TextHover_makeStickyHint;
	public static String JSDoc_author_section;
	public static String JSDoc_parameters_section;
	public static String JSDoc_returns_section;
	public static String JSDoc_see_section;
	public static String JSDoc_since_section;
	public static String JSDoc_throws_section;
	public static String PV_loading;
	public static String PV_Layout_text;
	public static String PV_Layout_tooltip;
    private JSMessages() {
	}

	/**
	 * A ClassNotFoundException becomes a NoClassDefFoundError with the original as its cause. Any
	 * other Throwable is passed through rethrow unchanged.
	 */
	static Class loadClass(String className) {
		try {
			try { 
				return Class.forName(className);
			} catch(ClassNotFoundException ex) {
				throw new NoClassDefFoundError().initCause(ex);
			}		
		} catch (Throwable t1) {throw rethrow(t1);}
	}

    /**
     * The cast to the inferred type parameter lets any Throwable, checked or not, leave without a
     * throws clause. The erased cast does nothing at runtime, so the original throwable propagates
     * and no RuntimeException is ever returned.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }
}
