package com.rallemex.js.internal;

import com.rallemex.js.preferences.JSPreferenceInitializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.text.templates.persistence.TemplatePersistenceData;
import org.eclipse.jface.text.templates.persistence.TemplateReaderWriter;
import org.eclipse.jface.text.templates.persistence.TemplateStore;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The plug-in as the tests see it outside the workbench: its preferences (also standing for the
 * combined editor store) hold the defaults of JSPreferenceInitializer, its template store holds
 * the bundle's templates/templates.xml, and its bundle is the module folder (icons and data files
 * are read from there). JSPlugin.getDefault() returns it once get() has been called.
 */
public class TestPlugin extends JSPlugin {

	private static TestPlugin instance;

	private final PreferenceStore fStore = new PreferenceStore();
	private TemplateStore fTemplates;

	public static synchronized TestPlugin get() {
		if (instance == null) {
			instance = new TestPlugin();
			new JSPreferenceInitializer().initializeDefaultPreferences();
			try {
				instance.start((BundleContext) proxy(BundleContext.class));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return instance;
	}

	static Object proxy(Class type) {
		return Proxy.newProxyInstance(TestPlugin.class.getClassLoader(), new Class[] { type },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						String name = method.getName();
						if ("getBundle".equals(name))
							return proxy(Bundle.class);
						if ("getSymbolicName".equals(name))
							return PLUGIN_ID;
						if ("getState".equals(name))
							return Integer.valueOf(Bundle.RESOLVED);
						if ("getEntry".equals(name)) {
							File file = new File((String) args[0]);
							return file.exists() ? file.toURI().toURL() : null;
						}
						return null;
					}
				});
	}

	public IPreferenceStore getPreferenceStore() {
		return fStore;
	}

	public IPreferenceStore getCombinedPreferenceStore() {
		return fStore;
	}

	public synchronized TemplateStore getTemplateStore() {
		if (fTemplates == null) {
			fTemplates = new TemplateStore(getTemplateContextRegistry(), fStore, "com.rallemex.js.tmpl");
			try {
				InputStream in = new FileInputStream("templates/templates.xml");
				try {
					TemplatePersistenceData[] data = new TemplateReaderWriter().read(in, null);
					for (int i = 0; i < data.length; i++)
						fTemplates.add(data[i]);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return fTemplates;
	}
}
