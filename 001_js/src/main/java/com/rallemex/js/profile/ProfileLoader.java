/*
 * Builds a JavaScript object model, a Window, from a profile script. The script is parsed into use
 * and include statements and run in order: each use statement picks a library-specific visitor and
 * optional build targets. Each later include feeds a script, a library folder, or a build
 * descriptor (.jsb XML, .jsb2 or .jsb3 JSON) to that visitor, with the window as scope. Static
 * helpers read those descriptors and resolve package names into ordered file paths. A static
 * namespace-to-loader registry backs getLibraries and custom visitors, and custom profiles are
 * saved to and loaded from profiles.xml in the plugin state location.
 */
package com.rallemex.js.profile;

import com.rallemex.as.core.compiler.CharOperation;
import com.rallemex.as.internal.compiler.CompilationResult;
import com.rallemex.as.internal.compiler.DefaultErrorHandlingPolicies;
import com.rallemex.as.internal.compiler.ast.ArrayInitializer;
import com.rallemex.as.internal.compiler.ast.CompilationUnitDeclaration;
import com.rallemex.as.internal.compiler.ast.Expression;
import com.rallemex.as.internal.compiler.ast.FieldLiteral;
import com.rallemex.as.internal.compiler.ast.IdentifierReference;
import com.rallemex.as.internal.compiler.ast.InclucdeStatement;
import com.rallemex.as.internal.compiler.ast.InvokeExpression;
import com.rallemex.as.internal.compiler.ast.ObjectInitializer;
import com.rallemex.as.internal.compiler.ast.Statement;
import com.rallemex.as.internal.compiler.ast.StringLiteral;
import com.rallemex.as.internal.compiler.ast.UseStatement;
import com.rallemex.as.internal.compiler.impl.CompilerOptions;
import com.rallemex.as.internal.compiler.parser.Scanner;
import com.rallemex.as.internal.compiler.problem.DefaultProblemFactory;
import com.rallemex.as.internal.compiler.problem.ProblemReporter;
import com.rallemex.js.internal.JSPlugin;
import com.rallemex.js.model.Context;
import com.rallemex.js.model.JSFunction;
import com.rallemex.js.model.JSObject;
import com.rallemex.js.model.Profile;
import com.rallemex.js.model.Window;
import com.rallemex.js.parser.AssistParser;
import com.rallemex.util.Debug;
import com.rallemex.util.FileUtils;
import com.rallemex.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Combines static helpers, which share only the gLoaders registry, with instance state limited to
 * the namespaces recorded by load.
 */
public class ProfileLoader {

	/**
	 * These namespace names are registered in the static block and matched case-insensitively
	 * against use statements in load; the gLoaders map itself is keyed by the exact string.
	 */
	public static final String NS_YUI = "YUI";

	public static final String NS_ExtJS = "ExtJS";
	
	public static final String NS_JQUERY = "jQuery";
	
	public static final String NS_QOOXDOO = "qooxdoo";
	
	public static final String NS_PROTOTYPE = "Prototype";
	
	public static final String NS_COMMON = "Common";
	
	public static final String NS_OpenLayers = "OpenLayers";
	
	/**
	 * Filters generic directory listings and is appended to .jsb2 dependency names that lack it.
	 */
	private static final String JS_SUFFIX = ".js";
	
	/**
	 * The include path's suffix picks the descriptor reader in load: .jsb is read as XML targets,
	 * .jsb2 as a "pkgs" JSON list, and .jsb3 as "packages" plus "builds".
	 */
	public static final String JSB_SUFFIX = ".jsb";
	
	public static final String JSB2_SUFFIX = ".jsb2";
	
	public static final String JSB3_SUFFIX = ".jsb3";

	/**
	 * In a YUI module folder each file with this suffix marks a module, but the listed file is its
	 * sibling without "-debug"; for example "dom-debug.js" yields "dom.js".
	 */
	private static final String SUFFIX = "-debug.js";

	private static final String A_id = "id";

	public static final String A_name = "name";

	private static final String T_target = "target";

	private static final String T_include = "include";
	
	private static final String T_profile = "profile";
	
	private static final String T_profiles = "profiles";

	/**
	 * YUI module folders visited first and in this order; the last entry, "container", gets the
	 * special duplicate handling in list(List, File).
	 */
	private static final String[] ORDERS = { "yahoo", "dom", "event",
			"datasource", "element", "dragdrop", "animation", "container" };
	
	/**
	 * Raw map from namespace to JSLoader; registering the same namespace again replaces the
	 * earlier loader and any visitor cached on it.
	 */
	private static Map gLoaders = new HashMap();
	
	static {
		// Built-in entries carry no id and no className, so getLibraries reports them, but list
		// and load never build custom visitors for them.
		ProfileLoader.addLoader(NS_ExtJS);
		ProfileLoader.addLoader("AIR");
		ProfileLoader.addLoader(NS_OpenLayers);
		ProfileLoader.addLoader("MooTools");
		ProfileLoader.addLoader(NS_COMMON);
		ProfileLoader.addLoader(NS_JQUERY);
		ProfileLoader.addLoader(NS_PROTOTYPE);
		ProfileLoader.addLoader(NS_QOOXDOO);
		ProfileLoader.addLoader(NS_YUI);
	}
	
	/**
	 * Appends the absolute paths of a YUI module folder's non-debug scripts to result, keeping a
	 * script only when both the debug file and its plain sibling exist as files. Order follows
	 * File.list, which is unsorted; missing or non-directory folders add nothing.
	 */
	private static void list(List result, File file) {
		if(file.exists() && file.isDirectory()) {
			String[] names = file.list();
			if(names != null && names.length > 0) {
				int index = -1, core = -1;
				// Only the "container" folder is checked: the position of container_core-debug.js
				// is recorded so it can be skipped when container-debug.js is also present.
				if(ORDERS[ORDERS.length - 1].equals(file.getName())) {
					for(int i = 0; i < names.length; i++) {
						String name = names[i];
						if("container-debug.js".equals(name)) {
							core = i;
						} else if("container_core-debug.js".equals(name)) {
							index = i;
						}
					}
					// Without container-debug.js the core file is not skipped, so that folder
					// still yields a module.
					if(core == -1) {
						index = -1;
					}
				}
				for(int i = 0; i < names.length; i++) {
					if(i == index) continue;
					String name = names[i];
					if(name.endsWith(SUFFIX)) {
						File src = new File(file, name);
						if(src.isFile()) {
							// Example: "event-debug.js" minus the nine-character suffix plus ".js"
							// gives "event.js", which is added only if it exists.
							String temp = name.substring(0, name.length() - SUFFIX.length()) + JS_SUFFIX;
							src = new File(file, temp);
							if(src.exists() && src.isFile()) {
								result.add(src.getAbsolutePath());
							}
						}
					}
				}
			}
		}
	}

	public static void addLoader(String namespace) {
		ProfileLoader.addLoader(null, namespace, null);
	}

	/**
	 * A fresh JSLoader is created on every call, so a visitor cached by list or load on a previous
	 * loader for this namespace is discarded.
	 */
	public static void addLoader(String id, String namespace, String className) {
		JSLoader loader = new JSLoader();
		loader.id = id;
		loader.name = namespace;
		loader.className = className;
		gLoaders.put(namespace, loader);
	}
	
	/**
	 * Key order comes from the HashMap, not registration order; an empty registry gives the shared
	 * empty array rather than null.
	 */
	public static String[] getLibraries() {
		if(gLoaders.size() > 0) {
			String[] result = new String[gLoaders.size()];
			gLoaders.keySet().toArray(result);
			return result;
		}
		return StringUtils.EMPTY_STRINGS;
	}
	
	/**
	 * Returns script paths for a library folder, or null when path is not a directory or nothing
	 * matches. A YUI result that turns out empty falls through to the generic handling below.
	 */
	public static String[] list(String namespace, String path) {
		if(NS_YUI.equalsIgnoreCase(namespace)) {
			File lib = new File(path);
			if(lib.exists() && lib.isDirectory()) {
				String[] names = lib.list();
				List list = new ArrayList();
				if(names != null && names.length > 0) {
					for(int i = 0; i < ORDERS.length; i++) {
						// ORDERS folders come first so their modules precede the other YUI modules
						// in the result.
						ProfileLoader.list(list, new File(lib, ORDERS[i]));
					}
					List lists = new ArrayList();
					lists.addAll(Arrays.asList(names));
					
					// Removing the ORDERS names keeps those folders from being listed twice; plain
					// files left in the list add nothing, because list(List, File) needs a
					// directory.
					lists.removeAll(Arrays.asList(ORDERS));
					for(int i = 0; i < lists.size(); i++) {
						ProfileLoader.list(list, new File(lib, (String) lists.get(i)));
					}
				}
				if(list.size() > 0) {
					String[] result = new String[list.size()];
					list.toArray(result);
					return result;
				}
			}
		} 
		
		File lib = new File(path);
		if(lib.exists() && lib.isDirectory()) {
			// For qooxdoo the folder itself is the single result; the exact equals here, unlike
			// the YUI test, is case-sensitive.
			if(NS_QOOXDOO.equals(namespace)) {
				String[] result = new String[1];
				result[0] = lib.getAbsolutePath();
				return result;
			}
			// A custom loader's visitor is created once from its id and then cached; only a
			// ProfileVisitorExt handles directories. Its result, even null, is returned as is,
			// while any Throwable is logged and the generic listing is used instead.
			JSLoader loader = (JSLoader) gLoaders.get(namespace);
			if(loader != null && loader.className != null) {
				try {
					if(loader.visitor == null) {
						loader.visitor = Context.createVisitor(loader.id);
					}
					if(loader.visitor instanceof ProfileVisitorExt) {
						return ((ProfileVisitorExt) loader.visitor).handleDirectory(lib.getAbsolutePath());
					}
				} catch (Throwable e) {
					JSPlugin.log(e);
				}
			}
			
			// Generic case: top-level .js files only, sorted by name so the visit order is stable.
			String[] names = lib.list();
			if(names != null && names.length > 0) {
				Arrays.sort(names);
				List list = new ArrayList(names.length);
				for(int i = 0; i < names.length; i++) {
					String name = names[i];
					if(name.endsWith(JS_SUFFIX)) {
						File file = new File(lib, name);
						if(file.isFile()) {
							list.add(file.getAbsolutePath());
						}
					}
				}
				if(list.size() > 0) {
					String[] result = new String[list.size()];
					list.toArray(result);
					return result;
				}
			}
		}
		
		return null;
	}

	/**
	 * Accepts both "use X" and "use X(...)": for a call, the callee is examined. Example: use
	 * YUI("dom") gives "YUI". Any other shape, or an empty identifier, gives null.
	 */
	public static String getNamespace(Expression receiver) {
		if(receiver instanceof InvokeExpression) {
			receiver = ((InvokeExpression)receiver).receiver;
		}
		if(receiver instanceof IdentifierReference) {
			char[] token = ((IdentifierReference) receiver).token;
			if(token != null && token.length > 0) {
				return new String(token);
			}
		}
		return null;
	}

	/**
	 * Parses profile source into a compilation unit.
	 * 
	 * @param source
	 * @return CompilationUnitDeclaration
	 */
	public static CompilationUnitDeclaration parse(char[] source) {
		// Null or empty source gives null. With proceedWithAllProblems the parser keeps going past
		// syntax problems, so a partly broken profile still yields the statements it can parse.
		if(source != null && source.length > 0) {
			Scanner scanner = new Scanner(5139);
			scanner.setSource(source);
			CompilerOptions compilerOptions = new CompilerOptions();
	        compilerOptions.sourceLevel = scanner.sourceLevel;
	        DefaultProblemFactory problemFactory = new DefaultProblemFactory();
	        ProblemReporter problemReporter =
					new ProblemReporter(
							DefaultErrorHandlingPolicies.proceedWithAllProblems(),
							compilerOptions,
							problemFactory);
	        ProfileParser parser = new ProfileParser(problemReporter, scanner);
            return parser.parseProgram();
		}
		return null;
	}

	/**
	 * Keeps only non-empty string literal arguments, with escapes decoded. Example: ("a", x, "b")
	 * fills two slots, so index is 2 and the array is trimmed to ["a","b"]. No literals gives
	 * null.
	 */
	public static String[] getTargets(Expression[] arguments) {
		String[] result = null;
		if(arguments != null && arguments.length > 0) {
			int index = 0;
			result = new String[arguments.length];
			for(int i = 0; i < arguments.length; i++) {
				if(arguments[i] instanceof StringLiteral) {
					char[] token = ((StringLiteral) arguments[i]).source();
					if(token != null && token.length > 0) {
						result[index++] = decode(token);
					}
				}
			}
			// The array was sized for all arguments, so it is either dropped or shrunk to the
			// filled prefix.
			if(index == 0) {
				result = null;
			} else if(index < arguments.length) {
				String[] temp = new String[index];
				System.arraycopy(result, 0, temp, 0, index);
				result = temp;
			}
		}
		return result;
	}

	/**
	 * Reads the whole file and parses it as one expression, used for .jsb2 and .jsb3 descriptors.
	 * An empty file gives null, and with syntax error reporting turned off a malformed file gives
	 * whatever partial expression the parser returns.
	 */
	public static Expression getJson(String filename) throws IOException {
		char[] source = new FileUtils().getContents(filename);
		if(source != null && source.length > 0) {
			Scanner scanner = new Scanner(6);
			scanner.setSource(source);
			CompilerOptions compilerOptions = new CompilerOptions();
	        compilerOptions.sourceLevel = scanner.sourceLevel;
	        DefaultProblemFactory problemFactory = new DefaultProblemFactory();
	        ProblemReporter problemReporter =
					new ProblemReporter(
							DefaultErrorHandlingPolicies.proceedWithAllProblems(),
							compilerOptions,
							problemFactory);
	        AssistParser parser = new AssistParser(problemReporter);
	        parser.reportSyntaxErrorIsRequired = false;
            return parser.parseExpression(scanner, new CompilationResult(CharOperation.NO_CHAR, 1, 1, compilerOptions.maxProblemsPerUnit));
		}
		return null;
	}

	public static ObjectInitializer[] getPackages(Expression json) {
		return ProfileLoader.getList(json, "pkgs");
	}

	/**
	 * Concatenates the "packages" and "builds" lists, packages first, so a build can name packages
	 * that appear earlier; either list alone is returned when the other is missing.
	 */
	public static ObjectInitializer[] getPackages3(Expression json) {
		ObjectInitializer[] result = ProfileLoader.getList(json, "packages");
		ObjectInitializer[] builds = ProfileLoader.getList(json, "builds");
		if(builds == null) {
			return result;
		}
		if(result != null) {
			ObjectInitializer[] args = new ObjectInitializer[result.length + builds.length];
			System.arraycopy(result, 0, args, 0, result.length);
			System.arraycopy(builds, 0, args, result.length, builds.length);
			return args;
		}
		
		return builds;
	}

	/**
	 * Returns only the object elements of the array under the given key. The result is null when
	 * json is not an object, the key is absent or not an array, or no element is an object.
	 */
	public static ObjectInitializer[] getList(Expression json, String packages) {
		if(json instanceof ObjectInitializer) {
			Expression value = getItem((ObjectInitializer) json, packages);
			if(value instanceof ArrayInitializer) {
				Expression[] expressions = ((ArrayInitializer) value).expressions;
				if(expressions != null && expressions.length > 0) {
					List all = new ArrayList(expressions.length);
					for(int i = 0; i < expressions.length; i++) {
						Expression expression = expressions[i];
						if(expression instanceof ObjectInitializer) {
							all.add(expression);
						}
					}
					if(all.size() > 0) {
						ObjectInitializer[] result = new ObjectInitializer[all.size()];
						all.toArray(result);
						return result;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Field names and values may be written as bare identifiers or quoted strings, so both are
	 * accepted. The raw source text is returned without escape decoding; any other expression
	 * gives null.
	 */
	public static String getString(Expression der) {
		if(der instanceof IdentifierReference) {
			return new String(((IdentifierReference)der).token);
		} else if(der instanceof StringLiteral) {
			return new String(((StringLiteral) der).source());
		}
		return null;
	}

	/**
	 * Unlike most helpers here, this one returns the shared empty array rather than null. A single
	 * identifier or string becomes a one-element array, and non-string array elements are skipped.
	 */
	public static String[] getStrings(Expression value) {
		if(value instanceof ArrayInitializer) {
			Expression[] array = ((ArrayInitializer)value).expressions;
			if(array != null && array.length > 0) {
				List list = new ArrayList(array.length);
				for(int i = 0; i < array.length; i++) {
					String string = ProfileLoader.getString(array[i]);
					if(string != null) {
						list.add(string);
					}
				}
				if(list.size() > 0) {
					String[] result = new String[list.size()];
					list.toArray(result);
					return result;
				}
			}
		} else {
			String string = ProfileLoader.getString(value);
			if(string != null) {
				return new String[] { string };
			}
		}
		
		return StringUtils.EMPTY_STRINGS;
	}

	/**
	 * Linear scan of the object's fields: the first field whose name equals id wins, so later
	 * duplicates are ignored. Entries that are not field literals are skipped, and id must not be
	 * null.
	 */
	public static Expression getItem(ObjectInitializer json, String id) {
		if(json != null && json.expressions != null) {
			Expression[] expressions = json.expressions;
			for(int i = 0; i < expressions.length; i++) {
				Expression expression = expressions[i];
				if(expression instanceof FieldLiteral) {
					if(id.equals(ProfileLoader.getString(((FieldLiteral) expression).field))) {
						return ((FieldLiteral) expression).value;
					}
				}
			}
		}
		return null;
	}

	public static String getPackageName(ObjectInitializer pkg) {
		return ProfileLoader.getString(ProfileLoader.getItem(pkg, "name"));
	}

	/**
	 * Parse and return a Document
	 * 
	 * @param filename
	 * @return Document
	 * @throws SAXException
	 * @throws IOException
	 */
	public static Document getDocument(String filename) throws SAXException, IOException {
		// External general and parameter entities and external DTD loading are turned off before
		// parsing. If the factory rejects any of these features, the configuration exception is
		// absorbed and null is returned, which getTargets(Document) treats as having no targets.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder documentBuilder = factory.newDocumentBuilder();
			return documentBuilder.parse(new File(filename));
		} catch (ParserConfigurationException e) {
			// Assume the parser is available.
		}
		return null;
	}

	/**
	 * Traversal the documentElement and return all target elements
	 * 
	 * @see Document, Element
	 * @param document
	 * @return Element[] those are target elements
	 */
	public static Element[] getTargets(Document document) {
		// Only direct children of the root are examined, and a target without a non-empty name
		// attribute is left out. The result is null when nothing qualifies.
		if(document != null) {
			// Extract the root element.
			Element root = document.getDocumentElement();

			if(root != null && root.hasChildNodes()) {
				NodeList children = root.getChildNodes();
				List list = new ArrayList(children.getLength());
				for(int i = 0; i < children.getLength(); i++) {
					Node child = children.item(i);
					if(Node.ELEMENT_NODE == child.getNodeType() && ProfileLoader.T_target.equals(child.getNodeName())) {
						Element element = (Element)child;
						String name = element.getAttribute(ProfileLoader.A_name);
						if(name != null && name.length() > 0) {
							list.add(element);
						}
					}
				}
				if(list.size() > 0) {
					Element[] result = new Element[list.size()];
					list.toArray(result);
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * Traversal the target Element and return all include elements
	 * 
	 * @see Document, Element
	 * @param target
	 * @return String[] those are include elements
	 */
	public static String[] getIncludes(Element target) {
		// Collects the name attributes of direct include children in document order; unnamed
		// includes are skipped, and no match gives null.
		if(target.hasChildNodes()) {
			NodeList children = target.getChildNodes();
			List list = new ArrayList(children.getLength());
			for(int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				if(Node.ELEMENT_NODE == child.getNodeType() && ProfileLoader.T_include.equals(child.getNodeName())) {
					String name = ((Element) child).getAttribute(ProfileLoader.A_name);
					if(name != null && name.length() > 0) {
						list.add(name);
					}
				}
			}
			if(list.size() > 0) {
				String[] result = new String[list.size()];
				list.toArray(result);
				return result;
			}
		}
		return null;
	}
	
	/**
	 * Character-escape-sequers normalization
	 * 
	 * @param token
	 * @return String
	 */
	public static String decode(char[] token) {
		int index = 0;
		StringBuffer sb = new StringBuffer(token.length);
		try {
			while(index < token.length) {
				char ch = token[index++];
				if(ch == '\\') {
					ch = token[index++];
					switch (ch) {
					case 'b': // backspace U+0008
						sb.append('\b');
						break;

					case 'f': // form feed U+000C
						sb.append('\f');
						break;
					
					case 'n': // line feed U+000A
						sb.append('\n');
						break;
						
					case 'r': // carriage return U+000D
						sb.append('\r');
						break;
						
					case 't': // tab U+0009
						sb.append('\t');
						break;
						
					default: // value
						sb.append(ch);
					}
				} else {
					sb.append(ch);
				}
			}
		} catch (IndexOutOfBoundsException e) {
			Debug.debug(e);
		}
		return sb.toString();
	}

	/**
	 * Prefixes each occurrence of con and of backslash with a backslash. Example: escape("it's",
	 * '\'') gives "it\'s". When nothing was added the lengths match and the original string
	 * instance is returned.
	 */
	public static String escape(String str, char con) {
		StringBuffer sb = new StringBuffer(str.length() + 10);
		for(int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if(ch == con || ch == '\\') {
				sb.append('\\');
			}
			sb.append(ch);
		}
		if(sb.length() != str.length()) {
			return sb.toString();
		}
		return str;
	}
	
	private static IFileStore getProfileStore() {
		IPath path = JSPlugin.getDefault()
				.getStateLocation().append("profiles.xml");
		return EFS.getLocalFileSystem().getStore(path);
	}
	
	/**
	 * Joins the direct text and CDATA children with newlines; text inside nested elements is not
	 * included.
	 */
	private static String getContent(Node element) {
		StringBuffer sb = new StringBuffer();
		if(element.hasChildNodes()) {
			NodeList list = element.getChildNodes();
			for(int i = 0; i < list.getLength(); i++) {
				Node child = list.item(i);
				if(Node.TEXT_NODE == child.getNodeType() || Node.CDATA_SECTION_NODE == child.getNodeType()) {
					if(sb.length() > 0) sb.append('\n');
					sb.append(child.getNodeValue());
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Each profile element becomes a custom Profile whose context wraps its text content. The
	 * result is null when the file is missing, is a directory, or has no profile elements. Parse,
	 * configuration and I/O failures are rethrown as CoreException with the plugin id, and the
	 * stream is closed in every case.
	 */
	public static Profile[] loadProfiles() throws CoreException {
		IFileStore profile = getProfileStore();
		IFileInfo info = profile.fetchInfo();
		if(info.exists() && !info.isDirectory()) {
			InputStream input = profile.openInputStream(EFS.NONE, null);
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setValidating(false);
				// The same feature settings as getDocument, but here an unsupported feature
				// surfaces as a CoreException instead of a null result.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(input);
				if(document != null) {
					// Extract the root element.
					Element root = document.getDocumentElement();

					if(root != null && root.hasChildNodes()) {
						NodeList children = root.getChildNodes();
						List list = new ArrayList(children.getLength());
						for(int i = 0; i < children.getLength(); i++) {
							Node child = children.item(i);
							if(Node.ELEMENT_NODE == child.getNodeType() && ProfileLoader.T_profile.equals(child.getNodeName())) {
								Element element = (Element)child;
								Profile p = new Profile();
								p.setCustom(true);
								p.setId(element.getAttribute(ProfileLoader.A_id));
								p.setName(element.getAttribute(ProfileLoader.A_name));
								p.setContext(new ProfileContext(getContent(element), false));
								list.add(p);
							}
						}
						if(list.size() > 0) {
							Profile[] result = new Profile[list.size()];
							list.toArray(result);
							return result;
						}
					}
				}
			} catch (SAXException e) {
				throw new CoreException(new Status(IStatus.ERROR,
						"com.rallemex.js",
						IStatus.ERROR,
						e.getLocalizedMessage(),
						e));
			} catch (ParserConfigurationException e) {
				throw new CoreException(new Status(IStatus.ERROR,
						"com.rallemex.js",
						IStatus.ERROR,
						e.getLocalizedMessage(),
						e));
			} catch (IOException e) {
				throw new CoreException(new Status(IStatus.ERROR,
						"com.rallemex.js",
						IStatus.ERROR,
						e.getLocalizedMessage(),
						e));
			} finally {
				if(input != null) {
					try {
						input.close();
					} catch (IOException e) {
						// Ignore
					}
				}
			}
		}
		return null;
	}

	/**
	 * names and contents are read in parallel with profiles by index, so each list needs at least
	 * profiles.length entries. The saved name comes from names, not from the Profile. A null or
	 * empty array deletes the store instead of writing an empty file.
	 */
	public static void saveProfiles(Profile[] profiles, List names, List contents) throws CoreException {
		OutputStream out = null;
		IFileStore profile = getProfileStore();
		try {
			if(profiles != null && profiles.length != 0) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setValidating(false);
				Document document = factory.newDocumentBuilder().newDocument();
				Element root = document.createElement(T_profiles);
				for(int i = 0; i < profiles.length; i++) {
					Profile p = profiles[i];
					Element element = document.createElement(T_profile);
					element.setAttribute(A_id, p.getId());
					element.setAttribute(A_name, (String) names.get(i));
					element.appendChild(document.createTextNode((String) contents.get(i)));
					root.appendChild(element);
				}
				document.appendChild(root);

				// The output stream is opened only after the whole DOM has been built, so a
				// failure while building the document leaves the existing file untouched.
				out = profile.openOutputStream(2, null);
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				transformer.setOutputProperty(OutputKeys.METHOD, "xml");
				transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.transform(new DOMSource(document), new StreamResult(out));
			} else {
				profile.delete(EFS.NONE, null);
			}
		} catch (ParserConfigurationException e) {
			// Assume the parser is available.
			throw new CoreException(new Status(IStatus.ERROR,
					"com.rallemex.js",
					IStatus.ERROR,
					e.getLocalizedMessage(),
					e));
		} catch (TransformerFactoryConfigurationError e) {
			throw new CoreException(new Status(IStatus.ERROR,
					"com.rallemex.js",
					IStatus.ERROR,
					e.getLocalizedMessage(),
					e));
		} catch (TransformerException e) {
			throw new CoreException(new Status(IStatus.ERROR,
					"com.rallemex.js",
					IStatus.ERROR,
					e.getLocalizedMessage(),
					e));
		} finally {
			if(out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}
	}
	
	/**
	 * Collects every namespace named by a use statement across all load calls on this instance;
	 * contains queries it.
	 */
	private Set namespaces;
	
	public ProfileLoader() {
		this.namespaces = new HashSet();
	}
	
	public boolean contains(String namespace) {
		return namespaces.contains(namespace);
	}

	/**
	 * Uses the plugin's own bundle and its "dhtml.js" resource as the core model.
	 */
	public JSObject load(String profile, boolean filename) throws IOException {
		return this.load(profile, JSPlugin.getDefault().getBundle(), "dhtml.js", filename);
	}
	
	/**
	 * Builds the core window model first, then runs the profile statements in order against it.
	 * The window is returned even when the source is empty or does not parse.
	 */
	public JSObject load(String profile, Bundle bundle, String dhtml, boolean filename) throws IOException {
		Window window = new Window();
		CoreVisitor coreVisitor = new CoreVisitor();
		
		coreVisitor.load(window, bundle, dhtml);
		
		// When the core model defines a Window function, its prototype becomes the window's
		// prototype, so the window inherits its members.
		JSObject win = window.getProperty("Window");
		if(win instanceof JSFunction) {
			window.setPrototype(win.getProperty("prototype"));
		}
		
		char[] source;
		FileUtils fileUtils = new FileUtils();
		// When filename is true, profile is a path: both separators are normalized to the platform
		// one before reading. Otherwise profile is itself the script text.
		if(filename) {
			if('/' != File.separatorChar) {
				profile = profile.replace('/', File.separatorChar);
			}
			if('\\' != File.separatorChar) {
				profile = profile.replace('\\', File.separatorChar);
			}
			source = fileUtils.getContents(profile);
		} else {
			source = profile.toCharArray();
		}
		if(source != null && source.length > 0) {
			
			CompilationUnitDeclaration cud = parse(source);
			if(cud != null && cud.statements != null && cud.statements.length > 0) {
				Statement[] statements = cud.statements;
				String[] targets = null;
				String library = null;
				ProfileVisitor visitor = null;
				// Each use statement sets library, visitor and targets for the includes that
				// follow it; includes before any use statement get a fresh plain JSVisitor.
				for(int index = 0; index < statements.length; index++) {
					Statement statement = statements[index];
					if(statement instanceof InclucdeStatement) {
						JSVisitor in;
						if(visitor == null) {
							in = new JSVisitor();
						} else if(visitor instanceof JSVisitor) {
							in = (JSVisitor) visitor;
						} else {
							// An include is skipped when the active visitor is not a JSVisitor.
							continue;
						}
						InclucdeStatement includeStatement = (InclucdeStatement)statement;
						if(includeStatement.filename != null && includeStatement.filename.length > 0) {
							String filepath = ProfileLoader.decode(includeStatement.filename);
							// Relative include paths are resolved against the profile file only
							// when loading from a file; inline text keeps them as written.
							if(filename) {
								filepath = fileUtils.resolve(profile, filepath, true);
							}
							in.setScope(window);
							boolean jsb = filepath.endsWith(JSB_SUFFIX);
							boolean jsb2 = filepath.endsWith(JSB2_SUFFIX);
							boolean jsb3 = filepath.endsWith(JSB3_SUFFIX);
							if(jsb || jsb2 || jsb3) {
								String[] files;
								if(jsb) {
									try {
										files = getIncludes(filepath, targets);
									} catch (SAXException e) {
										IOException ioe = new IOException(e.getLocalizedMessage());
										ioe.initCause(e);
										throw ioe;
									}
								} else if(jsb2) {
									files = ProfileLoader.getFiles(filepath, targets);
								} else {
									files = ProfileLoader.getFiles3(filepath, targets);
								}
								if(files != null) {
									StringBuffer sb = new StringBuffer();
									String platform = "../platform/";
									for(int i = 0; i < files.length; i++) {
										// The scope is reset to the window before each file, so
										// each script starts from the global scope.
										in.setScope(window);
										String file = files[i];
										String jsfile = fileUtils.resolve(filepath, file, true);
										File temp = new File(jsfile);
										if(!temp.exists() || !temp.isFile()) {
											// Fall back to the path without "../platform/", then to "src/"
											int start = file.indexOf(platform);
											if(start != -1) {
												sb.setLength(0);
												if(start > 0) {
													sb.append(file.substring(0, start));
												}
												String name = file.substring(start + platform.length());
												sb.append(name);
												
												jsfile = fileUtils.resolve(filepath, sb.toString(), true);
												temp = new File(jsfile);
												if(!temp.exists() || !temp.isFile()) {
													sb.setLength(start);
													sb.append("src/");
													sb.append(name);
													jsfile = fileUtils.resolve(filepath, sb.toString(), true);
												}
											}
										}
										in.visit(jsfile);
									}
								}
							} else if(new File(filepath).isDirectory()) {
								// A library folder gives the scripts that list finds for the library in use.
								String[] files = ProfileLoader.list(library, filepath);
								for(int i = 0; files != null && i < files.length; i++) {
									in.setScope(window);
									in.visit(files[i]);
								}
							} else {
								in.visit(filepath);
							}
						}
					} else if(statement instanceof UseStatement) {
						// Targets are cleared first, so "use X" without arguments never inherits
						// targets from an earlier use statement.
						targets = null;
						Expression arguments = ((UseStatement)statement).namespaces;
						String namespace = ProfileLoader.getNamespace(arguments);
						if(namespace != null) {
							this.namespaces.add(namespace);
							library = namespace;
							if(NS_ExtJS.equalsIgnoreCase(namespace)) {
								visitor = new ExtVisitor();
							} else if(NS_YUI.equalsIgnoreCase(namespace)) {
								visitor = new YUIVisitor();
							} else if(NS_JQUERY.equalsIgnoreCase(namespace)) {
								visitor = new JQueryVisitor();
							} else if(NS_PROTOTYPE.equalsIgnoreCase(namespace)) {
								visitor = new PrototypeVisitor();
							} else if(NS_QOOXDOO.equalsIgnoreCase(namespace)) {
								visitor = new QXDVisitor();
							} else if("MooTools".equalsIgnoreCase(namespace)) {
								visitor = new MootoolsVisitor();
							} else if(NS_COMMON.equalsIgnoreCase(namespace)) {
								visitor = new CommonVisitor();
							} else if(NS_OpenLayers.equalsIgnoreCase(namespace)) {
								visitor = new OpenLayersVisitor();
							} else if("AIR".equalsIgnoreCase(namespace)) {
								// The AIR visitor is run once right away, with a null file,
								// against the window scope.
								AIRVisitor air = new AIRVisitor();
								visitor = air;
								air.setScope(window);
								air.visit(null);
							} else {
								// Names not matched above fall back to a registered custom loader,
								// getting a new visitor on each use statement; only the first is
								// cached on the loader for list to reuse. Without such a loader,
								// visitor keeps the value the previous use statement set.
								JSLoader jsLoader = (JSLoader) gLoaders.get(namespace);
								if(jsLoader != null && jsLoader.className != null) {
									visitor = Context.createVisitor(jsLoader.id);
									if(visitor != null && jsLoader.visitor == null) {
										jsLoader.visitor = visitor;
									}
								}
							}
							// Targets come only from the call form, for example use ExtJS("core")
							// gives ["core"].
							if(arguments instanceof InvokeExpression) {
								Expression[] args = ((InvokeExpression)arguments).arguments;
								if(args != null && args.length > 0) {
									targets = ProfileLoader.getTargets(args);
								}
							}
						}
					}
				} 
			}
		}
		
		return window;
	}

	/**
	 * {@link ProfileLoader#getDocument(String)}
	 * 
	 * @see ProfileLoader#getDocument(String),
	 *      ProfileLoader#getTargets(Document),
	 *      ProfileLoader#getIncludes(Element)
	 * 
	 * @param filename
	 * @param targets
	 * @return
	 * @throws SAXException
	 * @throws IOException
	 */
	public static String[] getIncludes(String filename, String[] targets) throws SAXException, IOException {
		List list = new ArrayList();
		Element[] elements = getTargets(getDocument(filename));
		for(int i = 0; targets != null && i < targets.length; i++) {
			String target = targets[i];
			boolean found = false;
			for(int index = 0; elements != null && index < elements.length; index++) {
				Element element = elements[index];
				if(target.equals(element.getAttribute(ProfileLoader.A_name))) {
					found = true;
					if(element.hasChildNodes()) {
						String[] result = ProfileLoader.getIncludes(element);
						if(result != null && result.length > 0) {
							list.addAll(Arrays.asList(result));
						}
					}
					break;
				}
			}
			if(!found) {
				throw new IOException(new StringBuffer()
						.append("Target '").append(target).append("' not found!")
						.toString());
			}
		}
		if(list.size() > 0) {
			String[] result = new String[list.size()];
			list.toArray(result);
			return result;
		}
		return null;
	}

	/**
	 * Resolves a .jsb3 package into "path + name" entries. Top-level lookups match the "name"
	 * field and nested references match "id". A package with a "packages" array recurses into
	 * those ids, otherwise its "files" are added. pkgs records every visited name, so repeats and
	 * cycles stop early; every package matching name contributes, not just the first.
	 */
	private static void getFiles3(ObjectInitializer[] packages, String name, Set result, Set pkgs, boolean p) {
		if(pkgs != null) {
			if(pkgs.contains(name)) {
				return;
			}
			pkgs.add(name);
		}
		for(int i = 0; i < packages.length; i++) {
			ObjectInitializer pkg = packages[i];
			String key = p ? ProfileLoader.A_name : ProfileLoader.A_id;
			if(name.equals(ProfileLoader.getString(ProfileLoader.getItem(pkg, key)))) {
				Expression pkgs1 = ProfileLoader.getItem(pkg, "packages");
				if(pkgs1 == null) {
					Expression value = ProfileLoader.getItem(pkg, "files");
					if(value instanceof ArrayInitializer) {
						Expression[] array = ((ArrayInitializer)value).expressions;
						if(array != null && array.length > 0) {
							for(int j = 0; j < array.length; j++) {
								Expression expression = array[j];
								if(expression instanceof ObjectInitializer) {
									key = ProfileLoader.getString(ProfileLoader.getItem((ObjectInitializer) expression, "name"));
									if(key != null) {
										String path = ProfileLoader.getString(ProfileLoader.getItem((ObjectInitializer) expression, "path"));
										if(path != null) {
											// Example: {name: "Ext.js", path: "src/"} adds
											// "src/Ext.js".
											result.add(new StringBuffer().append(path).append(key).toString());
										}
									}
								}
							}
						}
					}
				} else if(pkgs1 instanceof ArrayInitializer) {
					Expression[] array = ((ArrayInitializer)pkgs1).expressions;
					if(array != null && array.length > 0) {
						for(int j = 0; j < array.length; j++) {
							String key1 = ProfileLoader.getString(array[j]);
							if(key1 != null) {
								ProfileLoader.getFiles3(packages, key1, result, pkgs, false);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Resolves a .jsb2 package: top-level targets match the package name, while dependencies match
	 * a "file" field that ends with the name on a path boundary. Dependencies are resolved before
	 * the package's own files, so in the ordered set they come first. Only the first match is
	 * used; no match logs an error.
	 */
	private static void getFiles(ObjectInitializer[] packages, String name, Set result, boolean p) {
		for(int i = 0; i < packages.length; i++) {
			boolean matched = false;
			ObjectInitializer pkg = packages[i];
			if(p) {
				matched = name.equals(ProfileLoader.getPackageName(pkg));
			} else {
				String file = ProfileLoader.getString(ProfileLoader.getItem(pkg, "file"));
				// Example: name "core.js" matches "pkgs/core.js" because the preceding character
				// is '/', but not "pkgs/ext-core.js", where it is '-'.
				if(file != null && file.endsWith(name)) {
					if(file.length() > name.length()) {
						char ch = file.charAt(file.length() - name.length() - 1);
						matched = ch == '\\' || ch == '/';
					} else {
						matched = true;
					}
				}
			}
			if(matched) {
				Expression pkgDeps = ProfileLoader.getItem(pkg, "pkgDeps");
				if(pkgDeps == null) {
					pkgDeps = ProfileLoader.getItem(pkg, "pkgs");
				}
				if(pkgDeps instanceof ArrayInitializer) {
					Expression[] array = ((ArrayInitializer)pkgDeps).expressions;
					if(array != null && array.length > 0) {
						for(int j = 0; j < array.length; j++) {
							String key = ProfileLoader.getString(array[j]);
							if(key != null) {
								// Dependency names are compared with file fields, so "core"
								// becomes "core.js" before the suffix match.
								if(!key.endsWith(JS_SUFFIX)) {
									key = new StringBuffer().append(key).append(JS_SUFFIX).toString();
								}
								ProfileLoader.getFiles(packages, key, result, false);
							}
						}
					}
				}
				Expression fileIncludes = ProfileLoader.getItem(pkg, "fileIncludes");
				if(fileIncludes instanceof ArrayInitializer) {
					Expression[] array = ((ArrayInitializer)fileIncludes).expressions;
					if(array != null && array.length > 0) {
						for(int j = 0; j < array.length; j++) {
							Expression expression = array[j];
							if(expression instanceof ObjectInitializer) {
								String key = ProfileLoader.getString(ProfileLoader.getItem((ObjectInitializer) expression, "text"));
								if(key != null) {
									String path = ProfileLoader.getString(ProfileLoader.getItem((ObjectInitializer) expression, "path"));
									if(path != null) {
										result.add(new StringBuffer().append(path).append(key).toString());
									}
								}
							}
						}
					}
				}
				return;
			}
		}
		Debug.error(new StringBuffer()
				.append("Error: ").append(name).toString());
	}
	
	/**
	 * {@link #getPackages(Expression), #getFiles(ObjectInitializer[], String, Set, boolean)}
	 * @param filename
	 * @param targets
	 * @return String[]
	 * @throws IOException
	 */
	public static String[] getFiles(String filename, String[] targets) throws IOException {
		ObjectInitializer[] packages = getPackages(getJson(filename));
		if(packages != null && packages.length > 0) {
			Set result = new LinkedHashSet();
			for(int i = 0; targets != null && i < targets.length; i++) {
				ProfileLoader.getFiles(packages, targets[i], result, true);
			}
			if(result.size() > 0) {
				String[] files = new String[result.size()];
				result.toArray(files);
				return files;
			}
		}
		return null;
	}

	/**
	 * {@link #getPackages3(Expression), #getFiles3(ObjectInitializer[], String, Set, Set, boolean)}
	 * 
	 * @param filename
	 * @param targets
	 * @return
	 * @throws IOException
	 */
	public static String[] getFiles3(String filename, String[] targets) throws IOException {
		ObjectInitializer[] packages = ProfileLoader.getPackages3(ProfileLoader.getJson(filename));
		if(packages != null && packages.length > 0) {
			Set pkgs = new HashSet();
			Set result = new LinkedHashSet();
			for(int i = 0; targets != null && i < targets.length; i++) {
				ProfileLoader.getFiles3(packages, targets[i], result, pkgs, true);
			}
			if(result.size() > 0) {
				String[] files = new String[result.size()];
				result.toArray(files);
				return files;
			}
		}
		return null;
	}
	
}
