package com.rallemex.js.parser;

import static org.junit.Assert.assertTrue;

import com.rallemex.js.model.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Set;

import org.junit.Test;

/**
 * A saved (custom) profile that uses a library and includes the library's folder, as the Profiles
 * preference page writes it; completion then goes through CompletionEngine2.
 */
public class LibraryProfileTest {

	@Test
	public void libraryFolderProfile() throws IOException {
		File folder = File.createTempFile("jquery-lib", "");
		folder.delete();
		folder.mkdir();
		File library = new File(folder, "jquery.js");
		FileWriter writer = new FileWriter(library);
		writer.write("(function(window) {\n"
			+ "var jQuery = function(selector) { return new jQuery.fn.init(selector); };\n"
			+ "jQuery.fn = jQuery.prototype = { init: function(selector) { return this; } };\n"
			+ "jQuery.extend = jQuery.fn.extend = function() { return this; };\n"
			+ "jQuery.extend({\n"
			+ "  /** Loads a URL. */\n"
			+ "  ajax: function(url) {}\n"
			+ "});\n"
			+ "window.jQuery = window.$ = jQuery;\n"
			+ "})(window);\n");
		writer.close();
		try {
			String profile = "use jQuery;\ninclude \"" + folder.getAbsolutePath().replace('\\', '/') + "\";\n";
			Context context = new CodeAssistTest.TestContext(profile, true);
			Set names = CodeAssistTest.complete(context, "$.");
			assertTrue(names.toString(), names.contains("ajax"));
		} finally {
			library.delete();
			folder.delete();
		}
	}
}
