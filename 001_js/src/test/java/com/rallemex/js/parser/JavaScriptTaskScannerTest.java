package com.rallemex.js.parser;

import static org.junit.Assert.assertEquals;

import com.rallemex.js.internal.TestPlugin;
import com.rallemex.js.model.Context;
import com.rallemex.js.model.Profile;
import com.rallemex.ui.tasks.Options;
import com.rallemex.ui.tasks.Task;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.junit.Test;

/**
 * The task scanner the plug-in registers for *.js: the default TODO and FIXME tags in comments
 * become tasks with their text, 1-based line and priority; tags in code or strings do not. A file
 * outside a project takes the default profile's source level; the profile registry, saved in the
 * platform's state location, is set up here with the built-in default profile.
 */
public class JavaScriptTaskScannerTest {

	@Test
	public void findsTaskTags() throws Exception {
		TestPlugin.get();
		final String text = "var s = 'TODO not a task';\n// TODO load it\nfunction f() {\n\t/* FIXME leaks */\n}\n";
		IFile file = (IFile) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IFile.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if ("getContents".equals(method.getName()))
							return new ByteArrayInputStream(text.getBytes());
						if ("getCharset".equals(method.getName()))
							return "UTF-8";
						return null;
					}
				});
		Profile profile = new Profile();
		profile.setId(Context.DEFAULT_PROFILE);
		profile.setContext(new Context());
		Map profiles = new HashMap();
		profiles.put(Context.DEFAULT_PROFILE, profile);
		Field registry = Context.class.getDeclaredField("gProfiles");
		registry.setAccessible(true);
		registry.set(null, profiles);
		Task[] tasks;
		try {
			tasks = new JavaScriptTaskScanner().scan(file, new Options());
		} finally {
			registry.set(null, null);
		}
		assertEquals(2, tasks.length);
		assertEquals("TODO load it", tasks[0].getMessage());
		assertEquals(2, tasks[0].getLine());
		assertEquals(IMarker.PRIORITY_NORMAL, tasks[0].getPriority());
		assertEquals(text.indexOf("TODO load"), tasks[0].getStart());
		assertEquals("FIXME leaks", tasks[1].getMessage());
		assertEquals(4, tasks[1].getLine());
		assertEquals(IMarker.PRIORITY_HIGH, tasks[1].getPriority());
	}
}
