package com.rallemex.js.internal.views;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rallemex.js.internal.TestPlugin;
import com.rallemex.js.model.Context;
import com.rallemex.ui.UIItem;

import org.junit.Test;

/**
 * The Profile view's input: the browser profile's UIContext in the tree and the flat layout.
 */
public class ProfileViewTest {

	static UIItem find(Object[] items, String name) {
		for (int i = 0; i < items.length; i++) {
			if (name.equals(((UIItem) items[i]).getName()))
				return (UIItem) items[i];
		}
		return null;
	}

	@Test
	public void flatLayoutListsEveryClassAtTheTop() {
		TestPlugin.get();
		Context context = new Context();
		context.initialize();
		UIContext root = (UIContext) context.getAdapter(UIItem.class);
		// in the tree Node (extends EventTarget) is listed under EventTarget only
		UIItem target = find(root.getChildren(), "EventTarget");
		assertNull(find(root.getChildren(), "Node"));
		assertNotNull(find(target.getChildren(), "Node"));
		root.setFlat(true);
		target = find(root.getFlatNodes(), "EventTarget");
		assertNotNull(find(root.getFlatNodes(), "Node"));
		assertFalse(target.hasChildren());
		root.setFlat(false);
		assertTrue(find(root.getChildren(), "EventTarget").hasChildren());
	}
}
