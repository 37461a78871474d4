/*
 * Labels Item nodes by name, using an empty string for a null name or a non-Item element. The
 * images are loaded once into static fields shared by every instance.
 */
package com.rallemex.js.editors;

import com.rallemex.js.internal.JSImages;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class JSLabelProvider extends LabelProvider {

	private static Image imgFunc = JSImages.get("c.s.js.function_obj.gif");
	private static Image imgField = JSImages.get("c.s.js.field_public_obj.gif");

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object)
	 */
	public String getText(Object element) {
		String str = null;
		if (element instanceof Item) {
			str = ((Item) element).getName();
		}
		return str == null ? "" : str;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ILabelProvider#getImage(java.lang.Object)
	 */
	public Image getImage(Object element) {
		if (element instanceof Item) {
			// Any type with the F_FUNCTION bit set gets the function icon; every other Item gets
			// the field icon, and non-Items get none.
			if (( ((Item) element).getType() & Item.F_FUNCTION ) != 0) {
				return imgFunc;
			}else{
				return imgField;
			}
		}
		return null;
	}

}
