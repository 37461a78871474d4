/*
 * Outline page for the JSON editor. On each reconcile it asks the editor for its AST and turns
 * objects, arrays and their fields into a fresh JsonItem tree. It then moves that tree's children
 * into the root that the viewer shows. The tree is built on the calling thread and put in place on
 * the UI thread.
 */
package com.rallemex.js.editors;

import com.rallemex.as.internal.compiler.ast.ASTNode;
import com.rallemex.as.internal.compiler.ast.ArrayInitializer;
import com.rallemex.as.internal.compiler.ast.Expression;
import com.rallemex.as.internal.compiler.ast.FieldLiteral;
import com.rallemex.as.internal.compiler.ast.FunctionExpression;
import com.rallemex.as.internal.compiler.ast.IdentifierReference;
import com.rallemex.as.internal.compiler.ast.NumberLiteral;
import com.rallemex.as.internal.compiler.ast.ObjectInitializer;
import com.rallemex.as.internal.compiler.ast.StringLiteral;
import com.rallemex.ui.text.IReconcilingParticipant;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

public class JsonOutlinePage extends ContentOutlinePage implements IReconcilingParticipant {

	private static final String L_OBJ = "{}";
	private static final String L_ARRAY = "[]";
	private JsonItem fRoot;
	private JsonEditor fEditor;

	/**
	 * A field key gets a name only when it is an identifier, a string literal or a number literal;
	 * any other key returns null, and that field is left out.
	 */
	private static String getName(Expression node) {
		if(node instanceof IdentifierReference) {
			return new String(((IdentifierReference) node).token);
		} else if(node instanceof StringLiteral) {
			return new String(((StringLiteral) node).source());
		} else if(node instanceof NumberLiteral) {
			return new String(((NumberLiteral) node).source());
		}
		return null;
	}
	
	public JsonOutlinePage(JsonEditor editor) {
		fEditor = editor;
		fRoot = new JsonItem();
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		TreeViewer tv= getTreeViewer();
		tv.setLabelProvider(new JSLabelProvider());
		tv.setContentProvider(new JSContentProvider());
		tv.setInput(fRoot);
	}

	public void reconcile() {
		if(fEditor == null) return;
		final TreeViewer treeViewer= getTreeViewer();
		if(treeViewer == null) return;
		final Control control= treeViewer.getControl();
		if(control == null || control.isDisposed())
			return;
		// Built as a fresh root whose children replace fRoot's on the UI thread, so a missing AST
		// yields an empty tree rather than a stale one.
		final JsonItem root = new JsonItem();
		ASTNode ast = fEditor.getAST();
		if(ast != null) {
			update(root, ast, true);
		}
		
		Display display= control.getDisplay();
		// On the UI thread the swap happens at once; otherwise it is posted with asyncExec, which
		// fetches the viewer again when it runs.
		if(display.getThread() == Thread.currentThread()) {
			takeChildren(root);
			treeViewer.refresh();
		} else {
			display.asyncExec(new Runnable() {
				public void run() {
					TreeViewer treeViewer = getTreeViewer();
					if (treeViewer != null) {
						takeChildren(root);
						treeViewer.refresh();
					}
				}
			});
		}
	}

	/**
	 * Moves the children of a freshly built root into fRoot, the viewer's input, so the refresh
	 * keeps the expanded items.
	 */
	private void takeChildren(JsonItem root) {
		fRoot.clear();
		Item[] children = root.getChildren();
		for (int i = 0; i < children.length; i++)
			fRoot.addChild((JsonItem) children[i]);
	}

	// item types: 0 plain value, 1 function, 2 object, 4 array
	protected void update(JsonItem parent, ASTNode ast, boolean canCreate) {
		// canCreate is true when no item stands for this object yet, so a "{}" item is made for
		// it. It is false when the caller has already added a field item for the members to hang
		// from. Example: for {"a":[1,{"b":2}]} the root gets "{}", which gets field a of type 4.
		// Walking a's array, the 1 adds nothing, and the inner object gets its own "{}" under a,
		// holding b of type 0.
		if(ast instanceof ObjectInitializer) {
			if(canCreate) {
				JsonItem object = new JsonItem(2, L_OBJ);
				setRange(object, ast);
				parent.addChild(object);
				parent = object;
			}
			Expression exprs[] = ((ObjectInitializer) ast).expressions;
			if(exprs != null && exprs.length > 0) {
				for(int i = 0; i < exprs.length; i++) {
					Expression expr = exprs[i];
					if(expr instanceof FieldLiteral) {
						int type = 0;
						FieldLiteral fieldLiteral = (FieldLiteral) expr;
						String name = getName(fieldLiteral.field);
						if(name == null) continue;
						
						Expression value = fieldLiteral.value;
						
						if(value instanceof ObjectInitializer) {
							type = 2;
						} else if(value instanceof ArrayInitializer) {
							type = 4;
						} else if(value instanceof FunctionExpression) {
							type = 1;
						}
						
						JsonItem item = new JsonItem(type, name);
						setRange(item, fieldLiteral.field);
						parent.addChild(item);
						// Only object and array values are walked further; a function value is
						// listed, but its body is not walked.
						if(2 == type || 4 == type) {
							update(item, value, false);
						}
					}
				}
			}
		} else if(ast instanceof ArrayInitializer) {
			// Arrays never make an item for themselves here, so a top-level array puts its
			// elements straight under the root; only an array nested in another array gets a "[]"
			// item.
			Expression exprs[] = ((ArrayInitializer) ast).expressions;
			if(exprs != null && exprs.length > 0) {
				for(int i = 0; i < exprs.length; i++) {
					Expression expr = exprs[i];
					if(expr instanceof ArrayInitializer) {
						JsonItem array = new JsonItem(4, L_ARRAY);
						setRange(array, expr);
						parent.addChild(array);
						update(array, expr, false);
					} else {
						// Elements that are not arrays go through with canCreate set to true, so
						// an object element gets its own "{}" item and scalar values add nothing.
						update(parent, expr, true);
					}
				}
			}
		}
	}
	
	/**
	 * A node whose end is not past its start gets no range, so it cannot be selected from the
	 * outline.
	 */
	private void setRange(JsonItem item, ASTNode n) {
		if(n.sourceEnd > n.sourceStart)
			item.range = new Point(n.sourceStart, n.sourceEnd);
	}
}
