/*
 * Writes small libraries to temporary folders and builds a custom profile that names a library
 * with use and includes a folder or a .jsb3 build file. It then checks the names
 * CodeAssistTest.complete offers after "$." or "Ext.". The helpers create a file together with its
 * parent folders, make an empty temporary folder, and give a slash-separated absolute path for the
 * profile text. Each test deletes what it wrote in a finally block, files before their folders,
 * because File.delete removes a folder only once it is empty.
 */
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
		// createTempFile reserves a unique name; the file is deleted and a folder made under that
		// name.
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
			// include gets the folder's path, not the path of jquery.js inside it.
			String profile = "use jQuery;\ninclude \"" + folder.getAbsolutePath().replace('\\', '/') + "\";\n";
			// true makes the context custom, so completion goes through CompletionEngine2.
			Context context = new CodeAssistTest.TestContext(profile, true);
			Set names = CodeAssistTest.complete(context, "$.");
			assertTrue(names.toString(), names.contains("ajax"));
		} finally {
			library.delete();
			folder.delete();
		}
	}

	private static File write(File folder, String name, String text) throws IOException {
		File file = new File(folder, name);
		// mkdirs creates folders such as src for nested names like "src/core.js".
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
		return file;
	}

	private static File tempFolder() throws IOException {
		File folder = File.createTempFile("ext-lib", "");
		folder.delete();
		folder.mkdir();
		return folder;
	}

	private static String path(File file) {
		return file.getAbsolutePath().replace('\\', '/');
	}

	@Test
	public void extApplyWithDefaults() throws IOException {
		File folder = tempFolder();
		File library = write(folder, "ext.js", "Ext = {};\n"
			+ "Ext.apply(Ext, {isReady: false}, {version: '3'});\n");
		try {
			String profile = "use ExtJS;\ninclude \"" + path(folder) + "\";\n";
			Set names = CodeAssistTest.complete(new CodeAssistTest.TestContext(profile, true), "Ext.");
			assertTrue(names.toString(), names.contains("isReady") && names.contains("version"));
		} finally {
			library.delete();
			folder.delete();
		}
	}

	@Test
	public void jsb3Builds() throws IOException {
		File folder = tempFolder();
		File source = write(folder, "src/core.js", "Ext = {};\nExt.isReady = false;\n");
		// builds.jsb3 lists core.js directly under its Core build with no packages array, while
		// packages.jsb3 reaches the same file through the core package.
		File builds = write(folder, "builds.jsb3",
			"{\"builds\": [{\"name\": \"Core\", \"files\": [{\"path\": \"src/\", \"name\": \"core.js\"}]}]}");
		File packages = write(folder, "packages.jsb3",
			"{\"packages\": [{\"id\": \"core\", \"files\": [{\"path\": \"src/\", \"name\": \"core.js\"}]}],\n"
			+ " \"builds\": [{\"name\": \"Core\", \"packages\": [\"core\"]}]}");
		try {
			// a .jsb3 with builds and no packages array
			String profile = "use ExtJS(\"Core\");\ninclude \"" + path(builds) + "\";\n";
			Set names = CodeAssistTest.complete(new CodeAssistTest.TestContext(profile, true), "Ext.");
			assertTrue(names.toString(), names.contains("isReady"));
			// a .jsb3 included before any use statement, and again after one
			profile = "include \"" + path(packages) + "\";\nuse ExtJS(\"Core\");\ninclude \"" + path(packages) + "\";\n";
			names = CodeAssistTest.complete(new CodeAssistTest.TestContext(profile, true), "Ext.");
			assertTrue(names.toString(), names.contains("isReady"));
		} finally {
			source.delete();
			// source's parent is the src folder, removed after its file and before the top folder.
			source.getParentFile().delete();
			builds.delete();
			packages.delete();
			folder.delete();
		}
	}
}
