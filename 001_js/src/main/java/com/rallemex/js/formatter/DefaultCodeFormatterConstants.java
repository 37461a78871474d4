package com.rallemex.js.formatter;

import com.rallemex.js.internal.formatter.DefaultCodeFormatterOptions;

import java.util.Map;

/**
 * Constants and default settings of the JavaScript code formatter.
 */
public class DefaultCodeFormatterConstants {

	/**
	 * Returns the default JavaScript formatter settings (key to string value).
	 */
	public static Map getJavaScriptSettings() {
		return DefaultCodeFormatterOptions.getDefaultSettings().getMap();
	}
}
