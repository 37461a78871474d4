/*
 * Builds small object graphs by hand and checks how the model resolves members through prototypes.
 * A function read through the editing wrapper finds Function.prototype and Object.prototype
 * through the raw global. A subclass instance sees its own and its superclass's prototype members.
 * A script function constructs from a body the outline parser left unparsed, and a DOM class
 * instance finds members of the interfaces it was given. Each test starts from a fresh ObjectImpl
 * global, and define is shared by the first two tests.
 */
package com.rallemex.js.model;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.rallemex.as.internal.compiler.parser.BufferedScanner;
import com.rallemex.js.parser.ScriptParser;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.junit.Test;

/**
 * The inheritance rules completion rests on.
 */
public class ModelTest {

	/**
	 * Creates a function whose parent scope is global and stores it in global under name through a
	 * new Slot. When member is non-null, an empty slot of that name is added to the function's
	 * "prototype" property. That property is cast to ObjectImpl, so a freshly made FunctionImpl
	 * must already carry one.
	 */
	private static FunctionImpl define(ObjectImpl global, String name, String member) {
		FunctionImpl function = new FunctionImpl(name);
		function.setParentScope(global);
		Slot slot = new Slot();
		slot.setObject(function);
		global.defineProperty(name, slot);
		if (member != null) {
			((ObjectImpl) function.getProperty("prototype")).defineProperty(member, new Slot());
		}
		return function;
	}

	@Test
	public void editViewOfGlobalFindsBaseWithoutRecursion() {
		// Object and Function are defined before Foo so that the wrapped global holds both base
		// prototypes; Foo itself gets no members of its own.
		ObjectImpl global = new ObjectImpl();
		define(global, "Object", "hasOwnProperty");
		define(global, "Function", "apply");
		define(global, "Foo", null);
		// Properties read through this edit view come back wrapped, which the instanceof check on
		// Foo demands.
		ObjectWrapper edit = new ObjectWrapper(global);
		JSObject foo = edit.getProperty("Foo");
		assertTrue(foo instanceof FunctionWrapper);
		// the base of a wrapped function is Function.prototype, read from the raw global
		assertNotNull(foo.getSlot("apply"));
		// Construction goes through the wrapper with edit as the scope; the test asks only for a
		// non-null instance.
		JSObject instance = ((JSFunction) foo).construct(null, edit, null);
		assertNotNull(instance);
		// assertSame checks identity: the object prototype found for the wrapped Foo must be the
		// very object stored in the raw global, not a wrapper around it.
		assertSame(global.getProperty("Object").getProperty("prototype"), Context.getObjectPrototype(foo));
	}

	@Test
	public void subclassInstancesInheritSuperclassMembers() {
		ObjectImpl global = new ObjectImpl();
		FunctionImpl base = define(global, "Base", "run");
		FunctionImpl sub = define(global, "Sub", "stop");
		// Giving Sub the Base function as its prototype links Sub's instances to Base.prototype,
		// so an instance sees run as well as its own stop.
		sub.setPrototype(base);
		JSObject instance = sub.construct(null, global, null);
		assertNotNull(instance.getSlot("run"));
		assertNotNull(instance.getSlot("stop"));
		// The link runs one way only: a Base instance does not see stop.
		assertNull(base.construct(null, global, null).getSlot("stop"));
		// a prototype that is not a function links nothing
		FunctionImpl other = define(global, "Other", null);
		other.setPrototype(new ObjectImpl());
		assertNull(other.getClassPrototype().getPrototype());
	}

	@Test
	public void scriptFunctionConstructsWithoutContext() {
		// Each scanner here is filled with setSource and then prepare before a parser reads it.
		BufferedScanner lexer = new BufferedScanner(Context.JS_1_6);
		lexer.setSource("function Foo() {\n  this.alpha = 1;\n}\n".toCharArray());
		lexer.prepare();
		ScriptParser parser = new ScriptParser();
		parser.setLexer(lexer);
		// the outline parser leaves the body unparsed; a JSDoc type constructs it with no context
		JSObject instance = new ScriptFunction(null, parser.parse()[0], lexer).construct(null, new ObjectImpl(), null);
		// alpha exists only through the this.alpha assignment in the body, so construct has to
		// read that body itself.
		assertNotNull(instance.getSlot("alpha"));
	}

	@Test
	public void domInstancesFindInterfaceMembers() {
		ObjectImpl global = new ObjectImpl();
		DOMClass node = new DOMClass("Node");
		((ObjectImpl) node.getProperty("prototype")).defineProperty("appendChild", new Slot());
		DOMClass element = new DOMClass("Element");
		// The interfaces array holds a null entry after Node; construction and member lookup still
		// have to reach appendChild.
		element.setInterfaces(new JSObject[] {node, null});
		JSObject instance = element.construct(null, global, null);
		assertNotNull(instance.getSlot("appendChild"));
		final Set names = new HashSet();
		// The requestor accepts every owner and records each name it is offered; the other
		// callbacks do nothing, so only names passed to accept reach the set.
		instance.codeComplete(new ICompletionRequestor() {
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
		});
		// The set is the failure message, so a missing name shows what was offered instead.
		assertTrue(names.toString(), names.contains("appendChild"));
	}
}
