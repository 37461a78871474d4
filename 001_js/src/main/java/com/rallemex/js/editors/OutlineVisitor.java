package com.rallemex.js.editors;

import com.rallemex.as.internal.compiler.ASTVisitor;
import com.rallemex.as.internal.compiler.ast.ASTNode;
import com.rallemex.as.internal.compiler.ast.ArrayInitializer;
import com.rallemex.as.internal.compiler.ast.Assignment;
import com.rallemex.as.internal.compiler.ast.BinaryExpression;
import com.rallemex.as.internal.compiler.ast.Expression;
import com.rallemex.as.internal.compiler.ast.FieldLiteral;
import com.rallemex.as.internal.compiler.ast.FunctionDeclaration;
import com.rallemex.as.internal.compiler.ast.FunctionExpression;
import com.rallemex.as.internal.compiler.ast.IdentifierReference;
import com.rallemex.as.internal.compiler.ast.NumberLiteral;
import com.rallemex.as.internal.compiler.ast.ObjectInitializer;
import com.rallemex.as.internal.compiler.ast.StringLiteral;
import com.rallemex.as.internal.compiler.ast.ThisReference;
import com.rallemex.as.internal.compiler.ast.VariableBinding;
import com.rallemex.as.internal.compiler.ast.VariableDeclaration;
import com.rallemex.as.internal.compiler.lookup.Frame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.Point;

/**
 * Builds the outline tree from a unit: global functions and variables, the members assigned to
 * them ("a.b.c = ...", "this.x = ..." in a constructor), and the fields of object literals. The
 * locals of a function go into its "{...}" scope item; local variables only when showLocalVariable
 * is set. The traversal stops soon after cancel().
 */
public class OutlineVisitor extends ASTVisitor {

	private static final int MEMBER_ACCESS = 44;

	boolean showLocalVariable;

	private JSItem fRoot;
	private volatile boolean fCancelled;
	/** The scope items of the enclosing functions; the innermost is last. */
	private List fScopes = new ArrayList();
	/** The function items matching fScopes, for "this"; null for anonymous functions. */
	private List fFunctions = new ArrayList();
	/** Function expressions and object literals whose item is already known. */
	private Map fOwners = new HashMap();

	public OutlineVisitor(JSItem root) {
		reset(root);
	}

	public void reset(JSItem root) {
		fRoot = root;
		fCancelled = false;
		fScopes.clear();
		fFunctions.clear();
		fOwners.clear();
		if (root != null) {
			fScopes.add(root);
			fFunctions.add(null);
		}
	}

	public void cancel() {
		fCancelled = true;
	}

	private JSItem currentScope() {
		return (JSItem) fScopes.get(fScopes.size() - 1);
	}

	private boolean isGlobal() {
		return fScopes.size() == 1;
	}

	public boolean visit(FunctionDeclaration fd, Frame frame) {
		if (fCancelled)
			return false;
		JSItem item = null;
		if (fd.name != null) {
			item = declare(new String(fd.name));
			item.type |= Item.F_FUNCTION;
			item.range = new Point(fd.sourceStart, fd.sourceStart + fd.name.length - 1);
		}
		enterFunction(item);
		return true;
	}

	public void endVisit(FunctionDeclaration fd, Frame frame) {
		leaveFunction();
	}

	public boolean visit(FunctionExpression fe, Frame frame) {
		if (fCancelled)
			return false;
		enterFunction((JSItem) fOwners.remove(fe));
		return true;
	}

	public void endVisit(FunctionExpression fe, Frame frame) {
		leaveFunction();
	}

	private void enterFunction(JSItem item) {
		JSItem scope = new JSItem(currentScope());
		scope.setName(JSItem.SCOPE);
		scope.type = Item.F_OBJECT;
		if (item != null)
			scope.range = item.range;
		fScopes.add(scope);
		fFunctions.add(item);
	}

	private void leaveFunction() {
		if (fScopes.size() <= 1)
			return;
		JSItem scope = (JSItem) fScopes.remove(fScopes.size() - 1);
		JSItem item = (JSItem) fFunctions.remove(fFunctions.size() - 1);
		// the scope item is shown only when it holds something
		if (item != null && scope.hasChildren())
			item.addChild(scope);
	}

	public boolean visit(VariableDeclaration vd, Frame frame) {
		if (fCancelled)
			return false;
		VariableBinding[] bindings = vd.bindings;
		if (bindings != null) {
			for (int i = 0; i < bindings.length; i++) {
				VariableBinding vb = bindings[i];
				if (vb == null || vb.name == null)
					continue;
				if (!isGlobal() && !showLocalVariable && !isStructured(vb.initializer))
					continue;
				JSItem item = declare(new String(vb.name));
				item.range = new Point(vb.sourceStart, vb.sourceStart + vb.name.length - 1);
				assign(item, vb.initializer);
			}
		}
		return true;
	}

	public boolean visit(Assignment as, Frame frame) {
		if (fCancelled)
			return false;
		// inside functions only members of "this" and values worth showing are made up
		boolean create = isGlobal() || isStructured(as.expression)
				|| as.lhs instanceof BinaryExpression && ((BinaryExpression) as.lhs).left instanceof ThisReference;
		JSItem item = resolve(as.lhs, create);
		if (item != null) {
			if (item.range == null)
				item.range = range(as.lhs);
			assign(item, as.expression);
		}
		return true;
	}

	public boolean visit(ObjectInitializer oi, Frame frame) {
		if (fCancelled)
			return false;
		JSItem owner = (JSItem) fOwners.remove(oi);
		if (owner != null && oi.expressions != null) {
			for (int i = 0; i < oi.expressions.length; i++) {
				if (!(oi.expressions[i] instanceof FieldLiteral))
					continue;
				FieldLiteral fl = (FieldLiteral) oi.expressions[i];
				String name = getName(fl.field);
				if (name == null)
					continue;
				JSItem item = child(owner, name, true);
				item.range = range(fl.field);
				assign(item, fl.value);
			}
		}
		return true;
	}

	/**
	 * Records what the value makes of the item: a function, an object with fields or an array.
	 */
	private void assign(JSItem item, Expression value) {
		if (value instanceof FunctionExpression) {
			item.type |= Item.F_FUNCTION;
			fOwners.put(value, item);
		} else if (value instanceof ObjectInitializer) {
			item.type |= Item.F_OBJECT;
			fOwners.put(value, item);
		} else if (value instanceof ArrayInitializer) {
			item.type |= Item.F_ARRAY;
		} else if (value instanceof Assignment) {
			// a = b = function() {}
			assign(item, ((Assignment) value).expression);
		}
	}

	private static boolean isStructured(Expression value) {
		return value instanceof FunctionExpression || value instanceof ObjectInitializer;
	}

	/**
	 * Finds the item an assignment target names, creating the missing members when create is
	 * set. Returns null for targets that cannot be named.
	 */
	private JSItem resolve(Expression lhs, boolean create) {
		if (lhs instanceof IdentifierReference) {
			String name = new String(((IdentifierReference) lhs).token);
			JSItem item = currentScope().getChild(name);
			if (item == null && create) {
				item = child(fRoot, name, true);
				item.range = range(lhs);
			}
			return item;
		}
		if (lhs instanceof ThisReference) {
			return (JSItem) fFunctions.get(fFunctions.size() - 1);
		}
		if (lhs instanceof BinaryExpression
				&& ((BinaryExpression) lhs).getOperator() == MEMBER_ACCESS) {
			BinaryExpression be = (BinaryExpression) lhs;
			String name = getName(be.right);
			if (name == null)
				return null;
			JSItem owner = resolve(be.left, create);
			if (owner == null)
				return null;
			JSItem item = child(owner, name, create);
			if (item != null && be.left instanceof ThisReference == false && owner.type == 0)
				owner.type = Item.F_OBJECT;
			return item;
		}
		return null;
	}

	/**
	 * Returns the item a declaration makes in the current scope. A local declaration hides an
	 * outer item of the same name.
	 */
	private JSItem declare(String name) {
		if (isGlobal())
			return child(fRoot, name, true);
		JSItem item = new JSItem(name);
		currentScope().addChild(item);
		return item;
	}

	/**
	 * Returns the named child of the owner. A child that only an outer scope holds is not
	 * replaced: getChild finds it through the wrapped scope.
	 */
	private static JSItem child(JSItem owner, String name, boolean create) {
		JSItem item = owner.getChild(name);
		if (item == null && create) {
			item = new JSItem(name);
			owner.addChild(item);
		}
		return item;
	}

	private static String getName(Expression e) {
		if (e instanceof IdentifierReference)
			return new String(((IdentifierReference) e).token);
		if (e instanceof StringLiteral)
			return new String(((StringLiteral) e).source());
		if (e instanceof NumberLiteral)
			return new String(((NumberLiteral) e).source());
		return null;
	}

	private static Point range(ASTNode node) {
		if (node instanceof BinaryExpression)
			node = ((BinaryExpression) node).right;
		return new Point(node.sourceStart, node.sourceEnd);
	}
}
