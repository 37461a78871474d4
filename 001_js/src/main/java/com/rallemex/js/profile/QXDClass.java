/*
 * A FunctionImpl that carries a JSDoc; setDocument keeps only the first document given and ignores
 * later ones.
 */
package com.rallemex.js.profile;

import com.rallemex.js.model.FunctionImpl;
import com.rallemex.js.model.JSDoc;

public class QXDClass extends FunctionImpl {

	private JSDoc jsDoc;

	public QXDClass(String classname){
		super(classname);
	}

	public JSDoc getDocument() {
		return jsDoc;
	}
	
	public void setDocument(JSDoc doc) {
		if(this.jsDoc == null){
			this.jsDoc = doc;
		}
	}
}
