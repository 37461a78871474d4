/*
 * Loads localized action labels: when the class initializes, NLS fills each public static field
 * from the bundle named after this class.
 */
package com.rallemex.js.debug.ui.actions;

import org.eclipse.osgi.util.NLS;

public class ActionMessages extends NLS {
    public static String JSBreakpointPropertiesRulerAction_Breakpoint__Properties_1;

    private static final String BUNDLE_NAME = ActionMessages.class.getName();
    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, ActionMessages.class);
    }
}
