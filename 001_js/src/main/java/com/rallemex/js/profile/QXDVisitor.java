/*
 * Builds a model of class definitions written as namespace.Kind.define(name, map) calls by walking
 * the .js files under a directory, or one file, and registering each defined type under its dotted
 * name in the global scope. The InvokeExpression visitor recognizes the define call, traverses the
 * map argument so the superclass pushes an object for it, then pops that object and hands it to
 * defineClass or createObject. Classes then receive statics, prototype members, the members of
 * included mixins and generated property accessors. When a dotted reference such as a superclass
 * or mixin cannot be resolved, the BinaryExpression visitor maps it to a file under basePath,
 * parses that file first and resolves the reference again; the parsed map lets each file load at
 * most once.
 */
package com.rallemex.js.profile;

import com.rallemex.as.core.compiler.CharOperation;
import com.rallemex.as.internal.compiler.ast.ArrayInitializer;
import com.rallemex.as.internal.compiler.ast.BinaryExpression;
import com.rallemex.as.internal.compiler.ast.Expression;
import com.rallemex.as.internal.compiler.ast.FieldLiteral;
import com.rallemex.as.internal.compiler.ast.IdentifierReference;
import com.rallemex.as.internal.compiler.ast.InvokeExpression;
import com.rallemex.as.internal.compiler.ast.ObjectInitializer;
import com.rallemex.as.internal.compiler.ast.OperatorIds;
import com.rallemex.as.internal.compiler.ast.StringLiteral;
import com.rallemex.as.internal.compiler.lookup.Frame;
import com.rallemex.as.internal.compiler.parser.BufferedScanner;
import com.rallemex.js.internal.JSPlugin;
import com.rallemex.js.model.FunctionImpl;
import com.rallemex.js.model.ISlot;
import com.rallemex.js.model.JSDoc;
import com.rallemex.js.model.JSFunction;
import com.rallemex.js.model.JSObject;
import com.rallemex.js.model.JSObjectExt;
import com.rallemex.js.model.NativeFunction;
import com.rallemex.js.model.ObjectImpl;
import com.rallemex.js.model.Param;
import com.rallemex.js.model.Slot;
import com.rallemex.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.swt.graphics.Point;

public class QXDVisitor extends JSVisitor {
	/**
	 * Method name that marks a definition call; it is compared against the right-most member of
	 * the call's receiver.
	 */
	public static final char[] F_define = "define".toCharArray();

	/**
	 * Kinds of definition recognized between the namespace and define; visit(InvokeExpression)
	 * dispatches on their first letter.
	 */
	public static final char[] CLS_List = "List".toCharArray();
	public static final char[] CLS_Class = "Class".toCharArray();
	public static final char[] CLS_Mixin = "Mixin".toCharArray();
	public static final char[] CLS_Theme = "Theme".toCharArray();
	public static final char[] CLS_Interface = "Interface".toCharArray();
	public static final char[] CLS_Bootstrap = "Bootstrap".toCharArray();

	/**
	 * Keys read from a definition map. The include and group keys are also handled while the map
	 * is being built, in visit(ObjectInitializer).
	 */
	public static final String P_events = "events";
	public static final String P_extend = "extend";
	public static final String P_include = "include";
	public static final String P_members = "members";
	public static final String P_statics = "statics";
	public static final String P_construct = "construct";
	public static final String P_properties = "properties";
	public static final String P_group = "group";
	public static final String P_check = "check";
	public static final String P_refine = "refine";

	private static final String EXT_JS = "js";
	private static final char[] NS_QX = "qx".toCharArray();
	/**
	 * Written with backslashes; visit replaces them with the platform separator before use.
	 */
	private static final String SRC_DIR = "framework\\source\\class\\qx";

	/**
	 * Subdirectory looked for under a given directory; when present it becomes the root of the
	 * walk and sets isFramework.
	 */
	protected String getFrameworkDir() {
		return SRC_DIR;
	}

	/**
	 * Directory that qualified names resolve against: the parent of the folder being scanned, so
	 * for a folder ending in qx the reference qx.ui.Foo maps to basePath/qx/ui/Foo.js. While it is
	 * null, on-demand loading in visit(BinaryExpression) is off.
	 */
	private String basePath;
	/**
	 * True while dotted references may trigger loading the file that defines them; it is set for
	 * the duration of each file parse and around include processing.
	 */
	private boolean loadFile;
	private boolean isFramework;
	/**
	 * Absolute paths of .js files already taken up, each mapped to Boolean.TRUE, so a file reached
	 * again, for example through mutual references, is not parsed twice.
	 */
	private Map parsed = new HashMap();

	public void visit(String path) {
		// Reset on every call so that a directory without the framework subfolder does not inherit
		// the legacy-folder rule from an earlier visit.
		isFramework = false;//set to false first.
		File file = new File(path);
		if (file.exists()) {
			if (file.isDirectory()) {
				String dir = getFrameworkDir();
				// On platforms whose separator is '/', the backslashes in the framework path
				// become '/'.
				if (File.separatorChar != '\\')
					dir = dir.replace('\\', File.separatorChar);
				File folder = new File(file, dir);
				if (folder.exists() && folder.isDirectory()) {
					file = folder;
					isFramework = true;
				}
				// For a chosen folder ending in class/qx this yields the class directory, so
				// qualified names starting with qx map onto the folder tree.
				basePath = file.getParent();
				parseAll(file);
			} else if (file.isFile()) {
				// A single file leaves basePath as it is, so on-demand loading uses the directory
				// of an earlier directory visit, if any.
				parse(file);
			}
		}
	}

	protected void consumeComments() {
		// do not consume comment
	}

	/**
	 * Every function the superclass creates becomes a QXDFunction; the tag name is passed on and
	 * the create flag is not used.
	 */
	protected FunctionImpl createFunction(String tagName, boolean create) {
		return new QXDFunction(tagName);
	}

	/**
	 * Depth-first walk: the files of a folder are parsed before any of its subfolders is entered.
	 */
	protected void parseAll(File folder) {
		String lastName = folder.getName();
		if (lastName.length() > 0 && lastName.charAt(0) == '.') {
			// skip hidden directories
			return;
		} else if (isFramework && basePath != null &&
				"legacy".equals(lastName) && folder.getAbsolutePath().startsWith(basePath)) {
			// Under a framework root, folders named legacy below basePath are skipped together
			// with everything inside them.
			return;
		}
		File[] files = folder.listFiles();
		// listFiles returns null for an unreadable folder or an I/O error; that case and an empty
		// folder both end the walk here.
		if (files != null && files.length > 0) {
			int i;
			for (i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isFile()) {
					parse(file);
				}
			}
			for (i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory()) {
					parseAll(file);
				}
			}
		}
	}

	/**
	 * Returns true when the path names a .js file, even if reading it failed and the error was
	 * only logged; false for other files and for paths parsed before.
	 */
	protected boolean parse(File file) {
		boolean parsed = false;
		String path = file.getAbsolutePath();
		int pos = path.lastIndexOf('.');
		// The last dot must be followed by exactly two characters: for "/a/Foo.js", of length 9,
		// the dot is at 6 = 9 - 2 - 1, while "Foo.json" fails here.
		if (pos == path.length() - EXT_JS.length() - 1) {
			String ext = path.substring(pos + 1);
			if (EXT_JS.equalsIgnoreCase(ext)) {
				if (this.parsed.containsKey(path)) {
					return parsed;
				}
				// Marked before parsing, so a reference back to this file during its own parse
				// finds it taken and does not load it again.
				this.parsed.put(path, Boolean.TRUE);
				// Saved and restored in finally so that a load nested in another file's parse
				// hands that file its own loadFile state back.
				boolean old = loadFile;
				loadFile = true;
				try {
					parse(path);
				} catch (IOException e) {
					JSPlugin.log(e);
				} finally {
					loadFile = old;
				}
				parsed = true;
			}
		}
		return parsed;
	}

	/**
	 * Turns a member chain into a file under basePath, building the path from the right-most name
	 * leftwards. For qx.ui.Foo, parsed as ((qx . ui) . Foo), the first pass gives "Foo", the
	 * second inserts "ui" and a separator giving "ui/Foo", and reaching the identifier qx gives
	 * "qx/ui/Foo" before ".js" is appended. Returns null when that file does not exist, when the
	 * operator is not member access, or when the leftmost part is neither an identifier nor a
	 * further member access.
	 */
	private File getFile(BinaryExpression expr) {
		StringBuffer buf = null;
		Expression left = expr.left;
		// walk a qualified name such as qx.ui.Foo
		while (expr.getOperator() == OperatorIds.MEMBER) {
			left = expr.left;
			if (expr.right instanceof IdentifierReference) {
				IdentifierReference ref = (IdentifierReference) expr.right;
				char[] token = ref.token;
				if (buf == null) {
					buf = new StringBuffer();
					buf.append(token);
				} else {
					// The new segment goes in front, and the separator right after it, ahead of
					// the path built so far.
					buf.insert(0, token);
					buf.insert(token.length, File.separatorChar);
				}
			}
			if (left instanceof IdentifierReference) {
				IdentifierReference ref = (IdentifierReference) left;
				char[] token = ref.token;
				if (buf == null) {
					buf = new StringBuffer();
					buf.append(token);
				} else {
					buf.insert(0, token);
					buf.insert(token.length, File.separatorChar);
				}
				File file = null;
				if (buf != null) {
					buf.append('.').append(EXT_JS);
					file = new File(basePath, buf.toString());
					if (!file.exists() || !file.isFile())
						file = null;
				}
				return file;
			} else if (!(left instanceof BinaryExpression)) {
				break;
			} else {
				expr = (BinaryExpression) left;
			}
		}
		return null;
	}

	/**
	 * Registers object under a dotted name given as a string literal, creating missing namespace
	 * objects from globalScope downwards. For "qx.ui.Foo", qx and ui are created as ObjectImpl
	 * when absent, and Foo becomes both the class name of object and the slot name inside ui. Any
	 * other kind of name expression registers nothing and yields null.
	 */
	private ISlot createObject(Expression qualifiedName, JSObject object) {
		ISlot slot = null;
		if (qualifiedName instanceof StringLiteral) {
			StringLiteral sLiteral = (StringLiteral) qualifiedName;
			char[][] cls = CharOperation.splitOn('.', sLiteral.source());
			if (cls.length > 0) {
				int length = cls.length;
				JSObject current = globalScope;
				int i = 0;
				for (; i < length - 1; i++) {
					String name = new String(cls[i]);
					JSObject child = current.getProperty(name);
					if (child == null) {
						child = new ObjectImpl();
						current.setProperty(name, child);
					}
					current = child;
				}
				String name = new String(cls[length - 1]);
				object.setClassName(name);
				object.setParentScope(globalScope);
				// An existing slot for the name is reused; its object, source and range are
				// overwritten below.
				slot = current.getLocalSlot(name);
				if (slot == null) {
					// Containers supporting defineProperty get a fresh Slot; others get the object
					// stored directly and its slot looked up, which may be null, in which case
					// nothing further is recorded.
					if (current instanceof JSObjectExt) {
						slot = new Slot();
						((JSObjectExt) current).defineProperty(name, slot);
					} else {
						current.setProperty(name, object);
						slot = current.getSlot(name);
					}
				}
				if (slot != null) {
					slot.setObject(object);
					// The source file and the start and end offsets of the name literal let users
					// of the model locate the definition.
					slot.setData(ISlot.P_SOURCE, this.fileName);
					slot.setData(ISlot.P_RANGE,
							new Point(qualifiedName.sourceStart, qualifiedName.sourceEnd));
				}
			}
		}
		return slot;
	}

	private ISlot createType(Expression qualifiedName, boolean createClass) {
		JSObject object = null;
		if (createClass) {
			// A class gets a QXDClass; anything else, such as a bootstrap definition without
			// members, gets a plain ObjectImpl.
			object = new QXDClass(null);
		} else {
			object = new ObjectImpl();
		}
		return createObject(qualifiedName, object);
	}

	/**
	 * Copies each slot of source into destination, or into its prototype when prototype is true;
	 * the same slot objects are defined there, not copies. A source that is null, not a
	 * JSObjectExt or without slots changes nothing.
	 */
	private void applyTo(JSObjectExt destination, JSObject source,
			boolean prototype) {
		if (destination == null)
			return;
		if (source instanceof JSObjectExt) {
			Map map = ((JSObjectExt) source).getSlots();
			if (map != null && map.size() > 0) {
				// The prototype is looked up only once there is something to copy, so an empty
				// members map creates no prototype.
				if (prototype) {
					destination = getPrototype(destination);
					if (destination == null)
						return;
				}
				Entry entry;
				for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
					entry = (Entry) it.next();
					String key = (String) entry.getKey();
					destination.defineProperty(key, entry.getValue());
				}
			}
		}
	}

	/**
	 * Returns the existing prototype property or creates one named after the object's class;
	 * returns null when the existing one is not a JSObjectExt, and callers then skip the copy.
	 */
	private JSObjectExt getPrototype(JSObject object) {
		JSObject prototype = object.getProperty("prototype");
		if (prototype == null) {
			prototype = new ObjectImpl(object.getClassName());
			object.setProperty("prototype", prototype);
		}
		if (prototype instanceof JSObjectExt) {
			return (JSObjectExt) prototype;
		}
		return null;
	}

	/**
	 * Stores the non-empty string entries of a group array on slot as a String[], in order. For
	 * ["left", 3, "top"] the array starts with three places, i ends at 2 and it is trimmed to
	 * {"left", "top"}. Nothing is stored when no entry qualifies.
	 */
	private void setGroup(ISlot slot, Expression group) {
		if (group instanceof ArrayInitializer) {
			ArrayInitializer array = (ArrayInitializer) group;
			Expression[] expressions = array.expressions;
			if (expressions != null && expressions.length > 0) {
				int i = 0;
				String[] values = new String[expressions.length];
				for (int j = 0; j < expressions.length; j++) {
					Expression temp = expressions[j];
					if (temp instanceof StringLiteral) {
						StringLiteral literal = (StringLiteral) temp;
						char[] source = literal.source();
						if (source != null && source.length > 0)
							values[i++] = new String(source);
					}
				}
				if (i > 0) {
					if (i < values.length) {
						String[] temp = new String[i];
						System.arraycopy(values, 0, temp, 0, i);
						values = temp;
					}
					slot.setData(ISlot.P_VALUE, values);
				}
			}
		}
	}

	/**
	 * Resolves one mixin reference, or an array of them, to the objects they denote and stores
	 * those on slot as a JSObject[]. Each reference is traversed with loadFile set, so an
	 * unresolved name can load its file, and the object it pushes is popped back down to the stack
	 * size saved at entry.
	 */
	private void setInclude(ISlot slot, Expression include) {
		int old = this.size();
		// The caller's flag is kept in this local and restored below, because the traversals leave
		// the field set to true.
		boolean loadFile = this.loadFile;
		List list = new ArrayList();
		if (include instanceof BinaryExpression) {
			this.loadFile = true;
			include.traverse(this, null);
			JSObject object = pop(old);
			if (object != null) {
				list.add(object);
			}
		} else if (include instanceof ArrayInitializer) {
			ArrayInitializer array = (ArrayInitializer) include;
			Expression[] expressions = array.expressions;
			if (expressions != null && expressions.length > 0) {
				for (int i = 0; i < expressions.length; i++) {
					Expression expression = expressions[i];
					// Entries that are not member chains, such as string literals, are skipped.
					if (expression instanceof BinaryExpression) {
						this.loadFile = true;
						expression.traverse(this, null);
						JSObject object = pop(old);
						if (object != null) {
							list.add(object);
						}
					}
				}
			}
		}
		this.loadFile = loadFile;
		if (list.size() > 0) {
			JSObject[] values = new JSObject[list.size()];
			list.toArray(values);
			slot.setData(ISlot.P_VALUE, values);
		}
	}

	/**
	 * Reads the value of the object held in the own slot named property; null when the slot or its
	 * object is missing.
	 */
	private Object getValue(JSObject object, String property) {
		ISlot slot = object.getLocalSlot(property);
		if (slot != null) {
			JSObject value = slot.getObject();
			if (value != null) {
				return value.getValue();
			}
		}
		return null;
	}

	private String getValueAsString(JSObject object, String property) {
		Object temp = getValue(object, property);
		if (temp != null) {
			return temp.toString();
		}
		return null;
	}

	/**
	 * Returns the names setGroup stored on the property's group key, or null.
	 */
	private String[] getGroup(JSObject property) {
		String[] group = null;
		ISlot slot = property.getLocalSlot(P_group);
		if (slot != null) {
			Object value = slot.getData(ISlot.P_VALUE);
			if (value instanceof String[]) {
				group = (String[]) value;
			}
		}
		return group;
	}

	/**
	 * Adds accessor functions to def for one entry of a properties map, each a NativeFunction
	 * carrying the entry's source, range and comment; entries with a refine key get none. For
	 * "visible" with check "Boolean" it defines setVisible(visible: Boolean), resetVisible,
	 * getVisible returning Boolean, toggleVisible and isVisible. An entry with a group gets only
	 * set and reset, and set takes one parameter per group name.
	 */
	private void createProperty(JSObjectExt def, JSObject root,
			String propertyName, ISlot temp) {
		JSObject property = temp.getObject();
		if (property != null) {
			if (property.getLocalSlot(P_refine) != null)
				return;
			String type = getValueAsString(property, P_check);
			char[] nameChars = propertyName.toCharArray();
			// Only the first letter is upper-cased: "visible" gives "Visible".
			nameChars[0] = Character.toUpperCase(nameChars[0]);
			String name = new String(nameChars);
			Object comment = temp.getData(ISlot.P_COMMENT);
			String[] group = getGroup(property);
			String methodName = "set" + name;
			ISlot slot = new Slot();
			NativeFunction function = new NativeFunction(methodName);
			function.setParentScope(globalScope);
			slot.setObject(function);
			if (group == null) {
				function.addParameter(propertyName, type);
			} else {
				for (int i = 0; i < group.length; i++) {
					String paramName = group[i];
					String paramType = null;
					// root is the whole properties map, so each group name is looked up as a
					// sibling property to take its check as the parameter type.
					JSObject obj = root.getProperty(paramName);
					if (obj != null) {
						paramType = getValueAsString(obj, P_check);
					}
					function.addParameter(paramName, paramType);
				}
			}
			slot.setData(ISlot.P_SOURCE, temp.getData(ISlot.P_SOURCE));
			slot.setData(ISlot.P_RANGE, temp.getData(ISlot.P_RANGE));
			slot.setData(ISlot.P_COMMENT, comment);
			def.defineProperty(methodName, slot);
			methodName = "reset" + name;
			slot = new Slot();
			function = new NativeFunction(methodName);
			function.setParentScope(globalScope);
			slot.setObject(function);
			slot.setData(ISlot.P_SOURCE, temp.getData(ISlot.P_SOURCE));
			slot.setData(ISlot.P_RANGE, temp.getData(ISlot.P_RANGE));
			slot.setData(ISlot.P_COMMENT, comment);
			def.defineProperty(methodName, slot);
			// Group properties end here, without a getter or the Boolean accessors.
			if (group != null) {
				return;
			}
			methodName = "get" + name;
			slot = new Slot();
			function = new NativeFunction(methodName);
			function.setParentScope(globalScope);
			slot.setObject(function);
			if (type != null) {
				function.setValue(type);
				slot.setData(ISlot.P_TYPE, type);
			}
			slot.setData(ISlot.P_SOURCE, temp.getData(ISlot.P_SOURCE));
			slot.setData(ISlot.P_RANGE, temp.getData(ISlot.P_RANGE));
			slot.setData(ISlot.P_COMMENT, comment);
			def.defineProperty(methodName, slot);
			// Only a check value of exactly "Boolean" adds the toggle and is methods.
			if ("Boolean".equals(type)) {
				methodName = "toggle" + name;
				slot = new Slot();
				function = new NativeFunction(methodName);
				function.setParentScope(globalScope);
				slot.setObject(function);
				slot.setData(ISlot.P_SOURCE, temp.getData(ISlot.P_SOURCE));
				slot.setData(ISlot.P_RANGE, temp.getData(ISlot.P_RANGE));
				slot.setData(ISlot.P_COMMENT, comment);
				def.defineProperty(methodName, slot);
				methodName = "is" + name;
				slot = new Slot();
				function = new NativeFunction(methodName);
				function.setParentScope(globalScope);
				slot.setObject(function);
				if (type != null) {
					function.setValue(type);
					slot.setData(ISlot.P_TYPE, type);
				}
				slot.setData(ISlot.P_SOURCE, temp.getData(ISlot.P_SOURCE));
				slot.setData(ISlot.P_RANGE, temp.getData(ISlot.P_RANGE));
				slot.setData(ISlot.P_COMMENT, comment);
				def.defineProperty(methodName, slot);
			}
		}
	}

	/**
	 * Generates accessors for every entry of a properties map on def's prototype; holder is also
	 * passed as root so group entries can find their siblings. A missing or empty map leaves the
	 * prototype untouched.
	 */
	private void addProperties(JSObjectExt def, JSObjectExt holder) {
		if (holder == null)
			return;
		Map map = holder.getSlots();
		if (map == null || map.isEmpty())
			return;
		def = getPrototype(def);
		if (def == null) {
			return;
		}
		Entry entry;
		for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
			entry = (Entry) it.next();
			String propertyName = (String) entry.getKey();
			ISlot temp = (ISlot) entry.getValue();
			createProperty(def, holder, propertyName, temp);
		}
	}

	/**
	 * Applies a definition map to destination: included mixins first, recursively, then the map's
	 * statics onto destination itself, its members onto the prototype and accessors for its
	 * properties. Because includes come first, same-named slots of the definition itself are
	 * defined after those of its mixins.
	 */
	private void applyMixin(JSObjectExt destination, JSObject source) {
		ISlot slot = source.getLocalSlot(P_include);
		if (slot != null) {
			// The included objects were stored here by setInclude while the map was being built.
			Object temp = slot.getData(ISlot.P_VALUE);
			if (temp instanceof JSObject[]) {
				JSObject[] objects = (JSObject[]) temp;
				for (int i = 0; i < objects.length; i++) {
					applyMixin(destination, objects[i]);
				}
			}
		}
		applyTo(destination, source.getProperty(P_statics), false);
		applyTo(destination, source.getProperty(P_members), true);
		if (source.getProperty(P_events) != null) {
			// events are not handled
		}
		JSObject property = source.getProperty(P_properties);
		if (property instanceof JSObjectExt)
			addProperties(destination, (JSObjectExt) property);
	}

	/**
	 * Traverses the map argument first so its object can be popped, registers the type, then
	 * applies extend, mixins and properties. For classes the constructor's parameters and a valid
	 * doc comment are copied onto the class function.
	 */
	private ISlot defineClass(Expression qualifiedName, Expression members,
			boolean bootstrap) {
		boolean isClass = true;
		JSObject definition = null;
		if (members != null) {
			int old = this.size();
			members.traverse(this, null);
			definition = pop(old);
		}
		// A bootstrap definition counts as a class only when it has members; otherwise it is
		// registered as a plain ObjectImpl.
		if (bootstrap) {
			if (definition == null
					|| definition.getProperty(P_members) == null)
				isClass = false;
		}
		ISlot slot = createType(qualifiedName, isClass);
		JSObject object = null;
		if (slot != null) {
			object = slot.getObject();
		}
		if (definition != null && object instanceof JSObjectExt) {
			JSObjectExt classObject = (JSObjectExt) object;
			// extend is ignored for bootstrap definitions.
			if (!bootstrap) {
				JSObject parent = definition.getProperty(P_extend);
				if (parent != null) {
					classObject.setPrototype(parent);// extend
				}
			}
			applyMixin(classObject, definition);
			if (isClass && classObject instanceof FunctionImpl) {
				JSObject constructor = definition.getProperty(P_construct);
				if (constructor instanceof JSFunction) {
					FunctionImpl func = (FunctionImpl) classObject;
					JSFunction ctor = (JSFunction) constructor;
					// The constructor's parameters are appended in order, so the class function
					// shows the constructor's signature.
					int n = ctor.getNumberOfParameters();
					if (n > 0) {
						Param[] params = ctor.getParameters();
						for (int i = 0; i < n; i++) {
							func.addParameter(params[i]);
						}
					}
					if (constructor instanceof FunctionImpl) {
						JSDoc doc = ((FunctionImpl) constructor).getDocument();
						if (doc != null && doc.isValid()) {
							func.setDocument(doc);
							// visit(InvokeExpression) may later replace this with the doc comment
							// found before the define call.
							slot.setData(ISlot.P_COMMENT, doc);
						}
					}
				}
			}
		}
		return slot;
	}

	/**
	 * When loadFile is set, turns an unresolved member chain into a file load. The flag is cleared
	 * while visiting so member chains nested in this one do not start loads of their own. If the
	 * first visit pushed nothing and basePath is known, the file named by the chain is parsed and
	 * the expression visited again so the now-defined name resolves. Returns false so the caller
	 * does not visit the children again.
	 */
	public boolean visit(BinaryExpression expression, Frame scope) {
		if (loadFile) {
			loadFile = false;
			int old = this.size();
			super.visit(expression, scope);
			// An unchanged stack size means the superclass pushed nothing, so the name was not
			// found in the model.
			if (old == size() && basePath != null) {
				File file = getFile(expression);
				if (file != null) {
					// The scanner is saved and restored around the nested parse because createDoc
					// later reads the current file's comments through this.lexer.
					BufferedScanner scanner = this.lexer;
					boolean parsed = parse(file);
					this.lexer = scanner;
					// A file parsed before returns false, so no second visit happens and the name
					// stays as first resolved.
					if (parsed) {
						super.visit(expression, scope);
					}
				}
			}
			// The flag was true on entry, so this returns it to the caller's state.
			loadFile = true;
		} else {
			super.visit(expression, scope);
		}
		return false;
	}

	/**
	 * Namespace expected as the leftmost identifier of a define call.
	 */
	protected char[] getFrameworkNamespace() {
		return NS_QX;
	}

	/**
	 * Recognizes calls shaped ns.Kind.define(name, map), that is receiver ((ns . Kind) . define),
	 * with at least one argument and ns equal to getFrameworkNamespace(). Each kind builds the
	 * model for the name in the first argument from the map in the second, then the doc comment
	 * before the call goes on the resulting slot. Other calls, including define with an unknown
	 * kind, are ignored, and returning false keeps their arguments from being visited.
	 */
	public boolean visit(InvokeExpression expression, Frame scope) {
		Expression[] arguments = expression.arguments;
		if (arguments != null && arguments.length >= 1
				&& expression.receiver instanceof BinaryExpression) {
			BinaryExpression receiver = (BinaryExpression) expression.receiver;
			if (receiver.right instanceof IdentifierReference
					&& receiver.left instanceof BinaryExpression) {
				BinaryExpression literal = (BinaryExpression) receiver.left;
				if (literal.left instanceof IdentifierReference
						&& literal.right instanceof IdentifierReference) {
					char[] frameworkName = ((IdentifierReference) literal.left).token;
					if (CharOperation.equals(getFrameworkNamespace(),
							frameworkName)) {
						char[] identifier = ((IdentifierReference) receiver.right).token;
						if (CharOperation.equals(F_define, identifier)) {
							char[] classType = ((IdentifierReference) literal.right).token;
							// List, at four characters, is the shortest kind, so shorter
							// identifiers cannot match anything below.
							if (classType.length >= 4) {
								ISlot slot = null;
								Expression qualifiedName = arguments[0];
								Expression members = null;
								int old = 0;
								if (arguments.length > 1)
									members = arguments[1];
								// Dispatch on the first letter, then confirm the whole name;
								// "Class" reaches case 'C' and must equal CLS_Class.
								switch (classType[0]) {
								case 'C':
									if (CharOperation.equals(CLS_Class,
											classType)) {
										slot = defineClass(qualifiedName,
												members, false);
									}
									break;
								case 'B':
									if (CharOperation.equals(CLS_Bootstrap,
											classType)) {
										slot = defineClass(qualifiedName,
												members, true);
									}
									break;
								case 'M':
									if (CharOperation.equals(CLS_Mixin,
											classType)) {
										// A mixin is stored as its raw definition map, or an empty
										// object without one; its statics, members and properties
										// are applied only when a class includes it.
										JSObject definition = null;
										if (members != null) {
											old = this.size();
											members.traverse(this, scope);
											definition = this.pop(old);
										}
										if (definition == null)
											definition = new ObjectImpl();
										slot = createObject(qualifiedName,
												definition);
									}
									break;
								case 'T':
									if (CharOperation.equals(CLS_Theme,
											classType)) {
										JSObject definition = null;
										if (members != null) {
											old = this.size();
											members.traverse(this, scope);
											definition = this.pop(old);
										}
										if (definition == null)
											definition = new ObjectImpl();
										slot = createObject(qualifiedName,
												definition);
									}
									break;
								case 'L':
									if (CharOperation.equals(CLS_List,
											classType)) {
										// A list type is a function whose prototype is the object
										// create returns for "Array", or an empty object if that
										// is null; statics go onto the function and members onto
										// that prototype, with no include or properties handling.
										FunctionImpl def = new FunctionImpl(
												null);
										JSObject prototypeDef = create("Array",
												null);
										if (prototypeDef == null)
											prototypeDef = new ObjectImpl();
										def.setProperty("prototype",
												prototypeDef);
										slot = createObject(qualifiedName, def);
										if (members != null) {
											old = this.size();
											members.traverse(this, scope);
											JSObject definition = this.pop(old);
											if (definition != null) {
												applyTo(
														def,
														definition
																.getProperty(P_statics),
														false);
												applyTo(
														def,
														definition
																.getProperty(P_members),
														true);
											}
										}
									}
									break;
								case 'I':
									if (CharOperation.equals(CLS_Interface,
											classType)) {
										JSObject object = null;
										if (members != null) {
											old = this.size();
											members.traverse(this, scope);
											object = this.pop(old);
										}
										if (object == null) {
											object = new ObjectImpl();
										}
										slot = createObject(qualifiedName,
												object);
									}
									break;
								default:
									break;
								}
								if (slot != null) {
									// The comment is looked up through the current lexer from the
									// start offset of the whole call.
									JSDoc doc = createDoc(
											expression.sourceStart, this.lexer);
									if (doc != null && doc.isValid()) {
										slot
												.setData(ISlot.P_COMMENT, doc);
									}
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Post-processes each object literal after the superclass builds it; the result is only
	 * peeked, so it stays on the stack for the caller. If the object has an include key, its
	 * expression is resolved through setInclude; otherwise a group key's array is recorded through
	 * setGroup, in both cases on that key's slot. Underscore-prefixed keys are then flagged.
	 */
	public boolean visit(ObjectInitializer expression, Frame scope) {
		int old = this.size();
		super.visit(expression, scope);
		JSObject ret = peek(old);
		if (ret != null) {
			boolean refine = false;
			ISlot slot = ret.getLocalSlot(P_include);
			if (slot == null) {
				slot = ret.getLocalSlot(P_group);
				refine = true;
			}
			if (slot != null) {
				Expression[] expressions = expression.expressions;
				// The fields are searched for the matching key, named by identifier or string
				// literal, and the search stops at the first match.
				for (int i = 0; i < expressions.length; i++) {
					if (expressions[i] instanceof FieldLiteral) {
						char[] name = null;
						FieldLiteral literal = (FieldLiteral) expressions[i];
						Expression property = literal.field;
						if (property instanceof IdentifierReference) {
							name = ((IdentifierReference) property).token;
						} else if (property instanceof StringLiteral) {
							name = ((StringLiteral) property).source();
						}
						if (name != null) {
							if (!refine && StringUtils.equals(P_include, name,
									true)) {
								setInclude(slot, literal.value);
								break;
							} else if (refine && StringUtils.equals(P_group,
									name, true)) {
								setGroup(slot, literal.value);
								break;
							}
						}
					}
				}
			}
			if (ret instanceof JSObjectExt) {
				Map slots = ((JSObjectExt) ret).getSlots();
				if (slots != null && slots.size() > 0) {
					Entry entry;
					for (Iterator it = slots.entrySet().iterator(); it
							.hasNext();) {
						entry = (Entry) it.next();
						String name = (String) entry.getKey();
						// Keys starting with two underscores, such as "__cache", get flag 8; those
						// with one, such as "_cache", and "_" alone get flag 32.
						if (name.length() > 0 && name.charAt(0) == '_') {
							boolean duplicate = false;
							ISlot member = (ISlot) entry.getValue();
							if (name.length() > 1 && name.charAt(1) == '_')
								duplicate = true;
							if (duplicate) {
								member.setFlag(8, true);
							} else {
								member.setFlag(32, true);
							}
						}
					}
				}
			}
		}
		return false;
	}
}
