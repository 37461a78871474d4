/*
 * Loads a profile script from a bundle's config directory, parses it, and walks the syntax tree to
 * build model objects under a global object. load stores the global object and the bundle and
 * picks a fallback bundle for includes. parse then reads the URL, scans and parses the text, and
 * traverses the unit with this visitor. A type declaration sets the shared field current, and the
 * function and variable visitors that run while its body is traversed add slots to current or to
 * its prototype through addSlot. An include calls parse recursively and restores lexer afterwards,
 * because doc comments are created against the scanner of the file being traversed.
 */
package com.rallemex.js.profile;

import com.rallemex.as.core.compiler.CharOperation;
import com.rallemex.as.internal.compiler.CompilationResult;
import com.rallemex.as.internal.compiler.DefaultErrorHandlingPolicies;
import com.rallemex.as.internal.compiler.ast.ASTNode;
import com.rallemex.as.internal.compiler.ast.AttributeStatement;
import com.rallemex.as.internal.compiler.ast.CompilationUnitDeclaration;
import com.rallemex.as.internal.compiler.ast.Expression;
import com.rallemex.as.internal.compiler.ast.FunctionDeclaration;
import com.rallemex.as.internal.compiler.ast.IdentifierReference;
import com.rallemex.as.internal.compiler.ast.InclucdeStatement;
import com.rallemex.as.internal.compiler.ast.InvokeExpression;
import com.rallemex.as.internal.compiler.ast.OperatorIds;
import com.rallemex.as.internal.compiler.ast.Parameter;
import com.rallemex.as.internal.compiler.ast.TypeDeclaration;
import com.rallemex.as.internal.compiler.ast.VariableBinding;
import com.rallemex.as.internal.compiler.ast.VariableDeclaration;
import com.rallemex.as.internal.compiler.impl.CompilerOptions;
import com.rallemex.as.internal.compiler.lookup.Frame;
import com.rallemex.as.internal.compiler.parser.BufferedScanner;
import com.rallemex.as.internal.compiler.problem.AbortCompilation;
import com.rallemex.as.internal.compiler.problem.DefaultProblemFactory;
import com.rallemex.as.internal.compiler.problem.ProblemReporter;
import com.rallemex.js.internal.JSPlugin;
import com.rallemex.js.model.DOMClass;
import com.rallemex.js.model.Flags;
import com.rallemex.js.model.FunctionImpl;
import com.rallemex.js.model.ISlot;
import com.rallemex.js.model.JSDoc;
import com.rallemex.js.model.JSDocImpl;
import com.rallemex.js.model.JSObject;
import com.rallemex.js.model.NativeFunction;
import com.rallemex.js.model.ObjectImpl;
import com.rallemex.js.model.Slot;
import com.rallemex.js.parser.ScriptVisitor;
import com.rallemex.util.Debug;
import com.rallemex.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.osgi.framework.Bundle;

/**
 * Loads a JavaScript profile from the config directory of a bundle
 * 
 */
public class CoreVisitor extends ScriptVisitor {
	
	/**
	 * Compared as char arrays against identifier tokens, so no String is built for each check.
	 */
	private static final char[] VOID = "void".toCharArray();
	private static final char[] STATIC = "static".toCharArray();
	private static final String DEFAULT_LIBRARY = "library.js";
	private static final String CONFIG_DIR = "config/";

	/**
	 * global receives every top-level class, current is the object that members are added to, and
	 * lexer is the scanner of the file being traversed.
	 */
	private ObjectImpl global;
	private ObjectImpl current;
	protected BufferedScanner lexer;
	
	/**
	 * core is the plugin bundle used as the fallback for includes; it is assigned only when the
	 * loaded bundle is active and is a different bundle.
	 */
	private Bundle core;
	private Bundle bundle;
	private FileUtils fu = new FileUtils();
	
	/**
	 * Set by visit(VariableDeclaration) and read by visit(VariableBinding) for each binding of
	 * that declaration.
	 */
	private boolean isStatic;

	/**
	 * Get the type from a name expression
	 * @param exp
	 * @return
	 */
	private static final String getType(Expression exp) {
		/*
		 * void -> null
		 * Name -> {Name}
		 * Name[] -> {Name[]}
		 */
		if (exp instanceof IdentifierReference) {
			// For example, the identifier Number gives "Number", while void gives null.
			char[] id = ((IdentifierReference)exp).token;
			if (CharOperation.equals(VOID, id))
				return null;
			return new String(id);
		} else if (exp instanceof InvokeExpression) {
			// Only an index expression with no arguments on a plain identifier counts as an array
			// type: Node[] gives "Node[]", and any other invoke form falls through to null.
			InvokeExpression invo = (InvokeExpression)exp;
			if (invo.getOperator() == OperatorIds.INDEX
				&& invo.arguments == null
				&& invo.receiver instanceof IdentifierReference)
			{
				StringBuffer buf = new StringBuffer();
				buf.append(((IdentifierReference)invo.receiver).token);
				buf.append("[]");
				return buf.toString();
			}
		} else if (exp != null) System.err.println(exp);
		// Any other expression kind is printed to standard error and treated as having no type.
		return null;
	}
	
	/**
	 * Get the parameter's type
	 * @param param
	 * @return
	 */
	private static final int getParameterType(Parameter param) {
		// Without an initializer, the result is P_REST when the rest bit is set and 0 for a plain
		// parameter.
		if (param.initializer == null) {
			// An initializer always gives Flags.P_OPTIONAL, whatever the bits hold.
			return (param.bits & ASTNode.IsRestParameter) == 0 ? 0 : Flags.P_REST;
		}
		return Flags.P_OPTIONAL;
	}
	
	/**
	 * Returns true, when this declaration is static
	 * @param attr
	 * @return
	 */
	public static boolean isStatic(AttributeStatement attr) {
		// Only identifier attributes are compared with "static"; a null attribute list yields
		// false.
		Expression[] mods = attr.attributes;
		if (mods != null) {
			for (int i=0; i < mods.length; i++) {
				Expression exp = mods[i];
				if (exp instanceof IdentifierReference) {
					IdentifierReference ref = (IdentifierReference)exp;
					if (CharOperation.equals(ref.token, STATIC))
						return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Load all JavaScript profiles
	 * 
	 * @param global
	 * @param bundle
	 */
	public void load(ObjectImpl global, Bundle bundle) {
		// Uses the default library file name in the config directory.
		load(global, bundle, DEFAULT_LIBRARY);
	}
	
	/**
	 * Load all JavaScript profiles
	 * 
	 * @param global
	 * @param bundle
	 * @param filename
	 */
	public void load(ObjectImpl global, Bundle bundle, String filename) {
		this.global = global;
		this.bundle = bundle;
		// When the bundle is not active, core keeps whatever it held before.
		if (bundle.getState() == Bundle.ACTIVE) {
			// Includes missing in the bundle fall back to the core plugin
			core = JSPlugin.getDefault().getBundle();
			if (bundle == core)
				core = null;
		}
		try {
			parse(bundle.getEntry(CONFIG_DIR + filename));
		} catch(AbortCompilation abort) {
			// A failed read or parse is logged: first the file name when known, then the wrapped
			// exception, or the abort itself when none is wrapped.
			CompilationResult result = abort.compilationResult;
			if (result != null && result.fileName != null)
				JSPlugin.logErrorMessage(new String(result.fileName));
			if (abort.exception == null) {
				JSPlugin.log(abort);
			} else {
				JSPlugin.log(abort.exception);
			}
		}
	}
	
	/**
	 * Parse a JavaScript profile
	 */
	protected void parse(URL url) {
		char[] contents = null;
		InputStream inputStream = null;
		// On success the stream is closed and nulled, so the finally block closes it only when
		// reading failed.
		try {
            /* Read compilation unit */
            inputStream = url.openStream();
			contents = fu.getContents(inputStream, null);
            inputStream.close();            
            inputStream = null;
		} catch (IOException e) {
			// The IOException is wrapped with the file name so that load can report which profile
			// failed.
			throw new AbortCompilation(
				new CompilationResult(url.getFile().toCharArray(), 0, 0, 0), e);
		} finally {
			if (inputStream != null) try {
				inputStream.close();
			} catch (IOException e) {
				Debug.warn(e);
			}
		}
		// Content that is empty or could not be read is skipped without parsing.
		if (contents != null && contents.length > 0) {
			ProblemReporter problemReporter = new ProblemReporter(
				DefaultErrorHandlingPolicies.proceedWithAllProblems(),
				new CompilerOptions(),
				new DefaultProblemFactory());
			problemReporter.options.sourceLevel = 5139;
	        lexer = new BufferedScanner(problemReporter.options.sourceLevel);
	        lexer.setSource(contents);
			ProfileParser parser = new ProfileParser(problemReporter, lexer);
	        // Comment positions recorded by prepare are copied before parsing (commentPtr + 1
	        // entries, none when commentPtr is -1), so they can be put back if parseProgram
	        // changes commentPtr.
	        lexer.prepare();
	        int commentPtr = lexer.commentPtr;
        	int[] commentStarts = null;
        	int[] commentStops = null;
        	int[] commentTagStarts = null;
        	if (commentPtr != -1) {
        		commentStarts = new int[commentPtr + 1];
        		commentStops = new int[commentPtr + 1];
        		commentTagStarts = new int[commentPtr + 1];
        		System.arraycopy(lexer.commentStarts, 0, commentStarts, 0, commentPtr + 1);
        		System.arraycopy(lexer.commentStops, 0, commentStops, 0, commentPtr + 1);
        		System.arraycopy(lexer.commentTagStarts, 0, commentTagStarts, 0, commentPtr + 1);
        	}
        	CompilationUnitDeclaration unit = parser.parseProgram();
        	if (unit != null) {
				/* Restore previous comment information */
				if (commentPtr != lexer.commentPtr) {
					lexer.commentPtr = commentPtr;
	        		lexer.commentStarts = commentStarts;
	        		lexer.commentStops = commentStops;
	        		lexer.commentTagStarts = commentTagStarts;
				}
        		// The comment arrays must be restored first, because the visitors look up doc
        		// comments by position through lexer.
        		unit.traverse(this, null);
        	}
		}
	}

	/**
	 * Parse the included profile from the bundle or the core plugin
	 */
	public boolean visit(InclucdeStatement include, Frame frame) {
        // The include is looked up in the bundle's config directory first and only then in the
        // core bundle.
        String file = new String(include.filename);
        URL inclu = bundle.getEntry(CONFIG_DIR + file);
        if (inclu == null && core != null)
        	inclu = core.getEntry(CONFIG_DIR + file);
        /*
         * Parsing the include replaces the scanner
         */
        BufferedScanner temp = lexer;
        // parse replaces the lexer field with a new scanner; restoring it keeps later doc comments
        // of the including file pointing at its own comment positions. Returning false stops any
        // further descent into the include.
        parse(inclu);
        lexer = temp;
        return false;
	}
	
	/**
	 * 
	 */
	public boolean visit(TypeDeclaration decl, Frame frame) {
		/* Create a new class */
		String name = new String(decl.name);
		// Members of a class named Global are added directly to the global object.
		if ("Global".equals(name)) {
			current = global;
		} else {
			// An existing object of the same name is reused, so a later declaration adds members
			// to it instead of replacing it.
			JSObject superClass = global.getProperty(name);
			if (superClass instanceof ObjectImpl) {
				current = (ObjectImpl)superClass;
			} else {
				Slot slot = new Slot();
				JSDoc comment = createDoc(decl.sourceStart, lexer);
				slot.setData(ISlot.P_COMMENT, comment);
				// An interface becomes a DOMClass whose super interfaces are looked up by name in
				// global. The loop stops at the first name that is not found, prints the class
				// name and leaves the remaining entries null.
				if (decl.isInterface) {
					current = new DOMClass(name);
					Expression[] intfs = decl.superInterfaces;
					if (intfs != null) {
						JSObject[] object = new JSObject[intfs.length];
						for (int i=0; i < object.length; i++) {
							object[i] = global.getProperty(getType(intfs[i]));
							if (object[i] == null) {
								System.out.println(name);
								break;
							}
						}
						((DOMClass)current).setInterfaces(object);
					}
				} else {
					// A class becomes a FunctionImpl whose prototype is set to the named
					// superclass when global has it; otherwise the superclass name is printed and
					// no prototype is set.
					current = new FunctionImpl(name);
					if (decl.superclass != null) {
						String superclass = getType(decl.superclass);
						superClass = global.getProperty(superclass);
						if (superClass == null) {
							System.out.println(superclass);
						} else {
							current.setPrototype(superClass);
						}
					}
				}
				current.setParentScope(global);
				slot.setObject(current);
				global.defineProperty(name, slot);
			}
		}
		// The body is traversed here while current is set, and false is returned so the visitor
		// does not descend into it a second time.
		if (decl.body != null) 
			decl.body.traverse(this, frame);
		return false;
	}

	/**
	 * 
	 */
	public boolean visit(FunctionDeclaration decl, Frame frame) {
		/*
		 * If the function name is equal to the class name 
		 * then keep the function in the class scope.
		 */
		String name = new String(decl.name);
		FunctionImpl func;
		// A function named like the class acts as its constructor: the class object itself takes
		// the document and the parameters, and is also added as a slot under that name.
		if (name.equals(current.getClassName())) {
			func = (FunctionImpl)current;
		} else {
			NativeFunction nf = new NativeFunction(name);
			func = nf;
	        // The result type string is stored as the value; a void or missing type stores null.
	        func.setValue(getType(decl.resultType));
		}
		JSDoc comment = createDoc(decl.sourceStart, lexer);
        func.setDocument(comment);
		ISlot prop = new Slot();
		boolean isStatic = isStatic(decl);
		// Static functions get flag 16 on the slot before addSlot checks Flags.isStatic on the
		// slot's flags.
		if (isStatic)
			prop.setFlag(16, true);
		func.setParentScope(global);
		prop.setObject(func);
		prop.setData(ISlot.P_COMMENT, comment);
        /*
         * Params
         */
		if (decl.parameters != null) {
	        // Parameters are added in declaration order with their name, type string (null when
	        // absent) and the flag from getParameterType.
	        for (int i=0; i < decl.parameters.length; i++) {
	        	Parameter param = decl.parameters[i];
	        	func.addParameter(new String(param.name), getType(param.type), getParameterType(param));
	        }
		}
		addSlot(name, prop);
		return false;
	}
	
	/**
	 * 
	 */
	public boolean visit(VariableBinding decl, Frame frame) {
		ISlot prop = new Slot();
		String name = new String(decl.name);
		if (isStatic)
			prop.setFlag(16, true);
		// The type is stored only when one could be resolved.
		String type = getType(decl.type);
		if (type != null)
			prop.setData(ISlot.P_TYPE, type);
		JSDoc comment = createDoc(decl.sourceStart, lexer);
		prop.setData(ISlot.P_COMMENT, comment);
		addSlot(name, prop);
		return false;
	}
	
	/**
	 */
	public boolean visit(VariableDeclaration decl, Frame frame) {
		// A static attribute marks the bindings of this declaration static;
		// visit(VariableBinding) reads this field during super.visit.
		isStatic = isStatic(decl);
		return super.visit(decl, frame);
	}
	
	/**
	 * Overridable so that subclasses can supply a different JSDoc implementation for the same
	 * offset and scanner.
	 */
	protected JSDoc createDoc(int offset, BufferedScanner lexer) {
		return new JSDocImpl(offset, lexer);
	}
	
	protected void addSlot(String name, ISlot prop) {
		// Flag 2097152 is set on every slot this visitor adds.
		prop.setFlag(2097152, true);
		// Members of Global and static members go onto current itself. For example, a non-static
		// function add in class Foo is defined on Foo's prototype property instead.
		if (current == global || Flags.isStatic(prop.getFlags())) {
			current.defineProperty(name, prop);
		} else {
			// Instance members go to the class prototype
			ObjectImpl proto = (ObjectImpl)current.getProperty("prototype");
			proto.defineProperty(name, prop);
		}
	}
}
