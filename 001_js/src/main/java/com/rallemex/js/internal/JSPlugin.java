/*
 * Plug-in activator that stores its single instance in a static field, which getDefault and the
 * static log helpers read. On start it copies scanner settings from its preference store into
 * static Scanner fields. Text tools, the template context registry, the template store and a
 * chained preference store are each created on first request and then reused. The template store
 * is built on the registry. On stop the template store stops listening for preference changes
 * before Context.shutdown and the superclass stop run.
 */
package com.rallemex.js.internal;

import com.rallemex.as.internal.compiler.parser.Scanner;
import com.rallemex.js.internal.template.JSDocContextType;
import com.rallemex.js.internal.template.JavaScriptContextType;
import com.rallemex.js.model.Context;
import com.rallemex.js.text.JSTextTools;
import com.rallemex.ui.internal.UIPlugin;

import java.io.IOException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.templates.ContextTypeRegistry;
import org.eclipse.jface.text.templates.persistence.TemplateStore;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.editors.text.templates.ContributionContextTypeRegistry;
import org.eclipse.ui.editors.text.templates.ContributionTemplateStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.texteditor.ChainedPreferenceStore;
import org.osgi.framework.BundleContext;

public class JSPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.rallemex.js";

	// The shared instance.
	private static JSPlugin plugin;
	private JSTextTools textTools;
	private TemplateStore fTemplateStore;
	private ContextTypeRegistry fContextTypeRegistry;
	private IPreferenceStore fCombinedPreferenceStore;

	public static JSPlugin getDefault() {
		return plugin;
	}

	/**
	 * Goes through the static instance, so it requires the constructor to have run.
	 */
	public static void log(IStatus status) {
		plugin.getLog().log(status);
	}

	public static void logErrorMessage(String message) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, 0, message, null));
	}

	public static void log(Throwable e) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, 0, "Internal", e));
	}

	public static void log(Throwable e, String message) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, 0, message, e));
	}

	/**
	 * The constructor.
	 */
	public JSPlugin() {
		plugin = this;
	}

	/**
	 * Returns the stored string's single character. It falls back to deft when the value is null
	 * or not exactly one character long, so "{" gives '{' while "" or "<%" gives deft.
	 */
	private static char getChar(IPreferenceStore store, String key, char deft) {
		String value = store.getString(key);
		return value == null || value.length() != 1 ? deft : value.charAt(0);
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		IPreferenceStore ps = getPreferenceStore();
		if (ps != null) {
			Scanner.TK_SSI = ps.getBoolean("ssi_literal") ? 37
					: 2000;
			// An end character is read only when its start character is non-zero, and it defaults
			// to that start character. For example, a start of '#' with no end key gives '#' for
			// both.
			Scanner.SST_START = getChar(ps, "js_sst_start", (char) 0);
			if (0 != Scanner.SST_START)
				Scanner.SST_END = getChar(ps, "js_sst_end", Scanner.SST_START);
			Scanner.SSI_START = getChar(ps, "js_ssi_start", (char) 0);
			if (0 != Scanner.SSI_START)
				Scanner.SSI_END = getChar(ps, "js_ssi_end", Scanner.SSI_START);
		}
	}

	/**
	 * This method is called when the plug-in is stopped
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// The finally block makes super.stop run even if stopping the template store or
		// Context.shutdown throws.
		try {
			if (fTemplateStore != null) {
				fTemplateStore.stopListeningForPreferenceChanges();
				fTemplateStore = null;
			}
			Context.shutdown();
		} finally {
			super.stop(context);
		}
	}

	/**
	 * Synchronized so concurrent first callers end up sharing one JSTextTools built on this
	 * plug-in's preference store.
	 */
	public synchronized JSTextTools getTextTools() {
		if (textTools == null)
			textTools = new JSTextTools(getPreferenceStore());
		return textTools;
	}

	public ContextTypeRegistry getTemplateContextRegistry() {
		if (fContextTypeRegistry == null) {
			ContributionContextTypeRegistry registry = new ContributionContextTypeRegistry();
			registry.addContextType(new JavaScriptContextType());
			registry.addContextType(new JSDocContextType());
			fContextTypeRegistry = registry;
		}

		return fContextTypeRegistry;
	}

	public TemplateStore getTemplateStore() {
		if (fTemplateStore == null) {
			IPreferenceStore store = getPreferenceStore();
			// Builds the store on getTemplateContextRegistry, so both context types are registered
			// before the templates are loaded.
			fTemplateStore = new ContributionTemplateStore(
					getTemplateContextRegistry(), store, "com.rallemex.js.tmpl");

			// A failed load is only logged. The store is still kept and starts listening, so later
			// calls return it without retrying the load.
			try {
				fTemplateStore.load();
			} catch (IOException e) {
				log(e);
			}
			fTemplateStore.startListeningForPreferenceChanges();
		}

		return fTemplateStore;
	}

	public IPreferenceStore getCombinedPreferenceStore() {
		if (fCombinedPreferenceStore == null) {
			IPreferenceStore generalTextStore = EditorsUI.getPreferenceStore();
			IPreferenceStore uiPreferes = UIPlugin.getDefault()
					.getPreferenceStore();
			// Lookups go first to this plug-in's preferences, then the UI plug-in's, then the
			// general editor preferences. The first store in that order that holds a key supplies
			// its value.
			fCombinedPreferenceStore = new ChainedPreferenceStore(
					new IPreferenceStore[] { getPreferenceStore(),
							uiPreferes, generalTextStore });
		}
		return fCombinedPreferenceStore;
	}
}
