/*
 * Drives the editor's code assist the way the editor does. A TestContext loads dhtml.js plus
 * optional profile text from the module folder through a Bundle proxy. provider binds a new
 * Document to that context in a LexerProvider, and engine picks CompletionEngine2 for a custom
 * context and CompletionEngine otherwise. complete runs codeComplete right after the source's last
 * character and returns the offered names sorted; select feeds hover and open declaration. BROWSER
 * is one non-custom context shared by several tests, while tests needing a custom context or extra
 * profile text build their own.
 */
package com.rallemex.js.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.rallemex.js.internal.text.hover.JSTextHover;
import com.rallemex.js.model.Context;
import com.rallemex.js.model.ICompletionRequestor;
import com.rallemex.js.model.ISlot;
import com.rallemex.js.model.JSObject;
import com.rallemex.js.model.ObjectWrapper;
import com.rallemex.js.profile.ProfileLoader;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.swt.graphics.Point;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * Content assist, hover and open declaration as the editor drives them: a LexerProvider over the
 * document, a context whose classes come from the bundle's config files, and an engine.
 */
public class CodeAssistTest {

	/**
	 * The module folder stands in for the bundle: getEntry reads its config files.
	 */
	static Bundle moduleBundle() {
		// root is the working directory, which must be the module folder for getEntry to find the
		// config files.
		final File root = new File(System.getProperty("user.dir"));
		return (Bundle) Proxy.newProxyInstance(CodeAssistTest.class.getClassLoader(), new Class[] {Bundle.class},
			new InvocationHandler() {
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					// getEntry resolves its path argument against root and answers a file URL, or
					// null when no regular file is there.
					if ("getEntry".equals(method.getName())) {
						File file = new File(root, (String) args[0]);
						return file.isFile() ? file.toURI().toURL() : null;
					}
					// getState answers RESOLVED; every other method answers null.
					if ("getState".equals(method.getName())) {
						return Integer.valueOf(Bundle.RESOLVED);
					}
					return null;
				}
			});
	}

	/**
	 * A context loading the browser profile plus the given profile text, as a custom profile does.
	 */
	static class TestContext extends Context {
		/**
		 * profile is the extra profile text, custom is what isCustom reports, and global is the
		 * object loadClasses builds.
		 */
		private String profile;
		private boolean custom;
		private JSObject global;

		TestContext(String profile, boolean custom) {
			this.profile = profile;
			this.custom = custom;
			// The fields are assigned before initialize so anything it calls can already read
			// them.
			initialize();
		}

		protected void loadClasses() throws IOException {
			// dhtml.js is loaded together with the profile text; BROWSER passes an empty profile
			// and so gets only the browser classes.
			global = new ProfileLoader().load(profile, moduleBundle(), "dhtml.js", false);
		}

		public JSObject getGlobal() {
			return global;
		}

		public JSObject getGlobalForEdit() {
			// Each call makes a new ObjectWrapper over the same global object.
			return new ObjectWrapper(global);
		}

		public boolean isCustom() {
			return custom;
		}
	}

	/**
	 * Collects every offered member name in a TreeSet, so comparisons and failure messages see the
	 * names in sorted order.
	 */
	static class Names implements ICompletionRequestor {
		Set names = new TreeSet();

		public boolean accept(JSObject owner) {
			return true;
		}

		public void accept(JSObject owner, String name, ISlot slot) {
			names.add(name);
		}

		public ICompletionProposal[] getCompletionProposals() {
			return null;
		}

		public void setPrefix(char[] prefix) {
		}

		public void setOffset(int dotOffset) {
		}

		public void setNewExpression(boolean newExpression) {
		}
	}

	/**
	 * Shared by the tests that need only the browser profile and the non-custom engine.
	 */
	private static final Context BROWSER = new TestContext("", false);

	static LexerProvider provider(Context context, String source) {
		// Each call gets a new Document, so every source is analysed on its own.
		LexerProvider provider = new LexerProvider();
		provider.setContext(context);
		provider.setDocument(new Document(source));
		return provider;
	}

	static Engine engine(LexerProvider provider) {
		// The cast gives both branches of the conditional the type Engine; only a context whose
		// isCustom is true gets CompletionEngine2.
		Engine engine = provider.getContext().isCustom() ? (Engine) new CompletionEngine2(provider) : new CompletionEngine(provider);
		// The engine works on the lexer the provider built for its document.
		engine.setLexer(provider.getLexer());
		return engine;
	}

	/**
	 * Member names offered at the end of the source.
	 */
	static Set complete(Context context, String source) {
		Names names = new Names();
		// The offset is source.length(), so for "document." completion happens right after the dot
		// at offset 9.
		engine(provider(context, source)).codeComplete(names, source.length());
		return names.names;
	}

	@Test
	public void stringMembersThroughVariable() {
		// s has no declared type; String members can come only from its string initializer.
		Set names = complete(BROWSER, "var s = \"abc\";\ns.");
		assertTrue(names.toString(), names.contains("charAt") && names.contains("substring") && names.contains("length"));
		// inherited from Object.prototype through String.prototype
		assertTrue(names.toString(), names.contains("hasOwnProperty"));
	}

	@Test
	public void documentMembers() {
		Set names = complete(BROWSER, "document.");
		// own, then inherited through the DOM interfaces
		assertTrue(names.toString(), names.contains("body") && names.contains("getElementById") && names.contains("appendChild")
			&& names.contains("addEventListener"));
	}

	@Test
	public void docTypesDriveResult() {
		// day's body returns only null, so getFullYear can come only from the @return {Date} tag.
		String source = "/**\n * @param {String} s the text\n * @return {Date} the day\n */\nfunction day(s) {\n  return null;\n}\nday('x').";
		Set names = complete(BROWSER, source);
		assertTrue(names.toString(), names.contains("getFullYear"));
		// the documented parameter type inside the body
		String inside = "/**\n * @param {String} s the text\n */\nfunction f(s) {\n  s.";
		names = complete(BROWSER, inside);
		assertTrue(names.toString(), names.contains("toUpperCase"));
	}

	@Test
	public void callResultsOfLiteralAndExtApply() {
		Context custom = new TestContext("", true);
		// f holds the function that the called literal returns, not that function's result
		Set names = complete(custom, "var f = function() {\n  return function() { return \"abc\"; };\n}();\nf.");
		assertTrue(names.toString(), names.contains("apply") && !names.contains("charAt"));
		// Ext.apply returns its target, with the config and the defaults
		names = complete(custom, "var o = Ext.apply({}, {alpha: 1}, {beta: 2});\no.");
		assertTrue(names.toString(), names.contains("alpha") && names.contains("beta"));
	}

	@Test
	public void hoverShowsDocumentation() {
		String source = "var s = \"abc\";\ns.charAt(0);";
		// The offset lands two characters into charAt, inside the name rather than at its start.
		DocInfo info = engine(provider(BROWSER, source)).select(source.indexOf("charAt") + 2);
		assertNotNull(info);
		String html = JSTextHover.getHoverInfo(info);
		// The hover HTML must carry the profile's description of charAt.
		assertTrue(html, html.indexOf("Returns the character at the given index") != -1);
	}

	@Test
	public void openDeclarationFindsUserFunction() {
		String source = "var x = 1;\nfunction greet(name) {\n  return name;\n}\ngreet('a');";
		// use is the call site; the declaration is the first greet in the source.
		int use = source.lastIndexOf("greet");
		DocInfo info = engine(provider(BROWSER, source)).select(use + 1);
		assertNotNull(info);
		// range is the declaration's extent stored under P_RANGE; x and y are compared as its
		// start and end.
		Point range = (Point) info.getSlot().getData(ISlot.P_RANGE);
		assertNotNull(range);
		int declaration = source.indexOf("greet");
		// The range must cover the declaring name and end before the call, so it cannot be the
		// call itself.
		assertTrue(range.x + ".." + range.y, range.x <= declaration && declaration <= range.y && range.y < use);
	}

	@Test
	public void jQueryProfile() throws IOException {
		// The library goes into a temporary file that the profile's include names by absolute
		// path.
		File library = File.createTempFile("jquery-like", ".js");
		library.deleteOnExit();
		FileWriter writer = new FileWriter(library);
		writer.write("(function(window) {\n"
			+ "var jQuery = function(selector) { return new jQuery.fn.init(selector); };\n"
			+ "jQuery.fn = jQuery.prototype = {\n"
			+ "  /** Sets up the set. */\n"
			+ "  init: function(selector) { return this; },\n"
			+ "  /** Number of elements. */\n"
			+ "  size: function() { return 0; }\n"
			+ "};\n"
			+ "jQuery.extend = jQuery.fn.extend = function() { return this; };\n"
			+ "jQuery.extend({\n"
			+ "  /** Loads a URL. */\n"
			+ "  ajax: function(url) {}\n"
			+ "});\n"
			+ "jQuery.fn.extend({\n"
			+ "  /** Adds a class to each element. */\n"
			+ "  addClass: function(value) { return this; }\n"
			+ "});\n"
			+ "window.jQuery = window.$ = jQuery;\n"
			+ "})(window);\n");
		writer.close();
		// Backslashes are turned into slashes before the path goes into the profile text.
		String profile = "use jQuery;\ninclude \"" + library.getAbsolutePath().replace('\\', '/') + "\";\n";
		Context context = new TestContext(profile, false);
		// $ and jQuery.fn get their members only from the window.$ assignment, the prototype
		// literal and the two extend calls in the library.
		Set names = complete(context, "$.");
		assertTrue(names.toString(), names.contains("ajax"));
		names = complete(context, "jQuery.fn.");
		assertTrue(names.toString(), names.contains("addClass") && names.contains("size"));
		// a call is typed jQuery by the profile's documentation
		names = complete(context, "$('p').");
		assertTrue(names.toString(), names.contains("addClass"));
	}

	@Test
	public void bothEnginesAnswer() {
		// Runs both engines on one provider and expects the same sorted name set, so
		// CompletionEngine2 must neither lose nor add names for an object literal.
		Context custom = new TestContext("", true);
		String source = "var o = {a:1, f:function(){}};\no.";
		LexerProvider provider = provider(custom, source);
		Engine engine = engine(provider);
		assertTrue(engine instanceof CompletionEngine2);
		Names names = new Names();
		engine.codeComplete(names, source.length());
		Names first = new Names();
		CompletionEngine old = new CompletionEngine(provider);
		// The old engine needs its lexer set just as engine does for the new one.
		old.setLexer(provider.getLexer());
		old.codeComplete(first, source.length());
		assertTrue(names.names.toString(), names.names.contains("a") && names.names.contains("f"));
		assertEquals(first.names, names.names);
	}
}
