package com.rallemex.js.model;

import com.rallemex.js.formatter.DefaultCodeFormatterConstants;
import com.rallemex.js.internal.JSPlugin;
import com.rallemex.js.internal.views.UIContext;
import com.rallemex.js.parser.ExpressionEvaluator;
import com.rallemex.js.parser.ScriptManager;
import com.rallemex.js.profile.ProfileLoader;
import com.rallemex.js.profile.ProfileVisitor;
import com.rallemex.ui.UIItem;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IEditorInput;

/**
 * The classes a script is completed against: the core library and DOM, plus the libraries of a
 * profile. Subclasses load more in loadClasses. The static part keeps the profile registry.
 */
public class Context implements IAdaptable {
	public static final int JS_1_6 = 6;

	/**
	 * Id of the built-in profile that holds only the core library and DOM.
	 */
	public static final String DEFAULT_PROFILE = "default"; //$NON-NLS-1$

	/**
	 * Extension point registering visitors for more libraries: loader elements with id, namespace
	 * and class.
	 */
	public static final String LOADERS = JSPlugin.PLUGIN_ID + ".loaders"; //$NON-NLS-1$

	private static final String PREFERRED_PROFILE = "js.profile"; //$NON-NLS-1$

	/**
	 * id -> Profile, in menu order. Built on first use.
	 */
	private static Map gProfiles;

	private JSObject global;
	private boolean initialized;
	private Job job;

	public Context() {
	}

	/**
	 * Follows the parent scopes up to the last object.
	 */
	public static JSObject getTopLevelScope(JSObject scope) {
		JSObject top = scope;
		int depth = 0;
		while (top != null) {
			JSObject parent = top.getParentScope();
			if (parent == null || parent == top || ++depth > 256) {
				break;
			}
			top = parent;
		}
		return top;
	}

	/**
	 * The raw global under any edit wrappers. Lookups on it never go back through
	 * ObjectWrapper.getBase, which calls the prototype getters below.
	 */
	private static JSObject getGlobal(JSObject scope) {
		JSObject top = getTopLevelScope(scope);
		while (top instanceof ObjectWrapper) {
			top = ((ObjectWrapper) top).unwrap();
		}
		return top;
	}

	private static JSObject getPrototype(JSObject scope, String name) {
		JSObject top = getGlobal(scope);
		if (top != null) {
			JSObject function = top.getProperty(name);
			if (function != null) {
				return function.getProperty("prototype"); //$NON-NLS-1$
			}
		}
		return null;
	}

	public static JSObject getObjectPrototype(JSObject scope) {
		return getPrototype(scope, "Object"); //$NON-NLS-1$
	}

	public static JSObject getFunctionPrototype(JSObject scope) {
		return getPrototype(scope, "Function"); //$NON-NLS-1$
	}

	/**
	 * Formatter options: the defaults overlaid with the preferences.
	 */
	public static Map getOptions() {
		Map options = new HashMap(DefaultCodeFormatterConstants.getJavaScriptSettings());
		JSPlugin plugin = JSPlugin.getDefault();
		if (plugin != null) {
			IPreferenceStore store = plugin.getPreferenceStore();
			for (Iterator it = options.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				if (store.contains(key)) {
					options.put(key, store.getString(key));
				}
			}
		}
		return options;
	}

	/**
	 * One preference, e.g. "true" for a problem the editor page turned on.
	 */
	public static String getOptions(String key) {
		JSPlugin plugin = JSPlugin.getDefault();
		return plugin == null ? null : plugin.getPreferenceStore().getString(key);
	}

	/**
	 * getOptions() overlaid with the project settings of the input's project.
	 */
	public static Map getOptions(IEditorInput input) {
		Map options = getOptions();
		IFile file = input == null ? null : input.getAdapter(IFile.class);
		if (file != null) {
			IEclipsePreferences node = new ProjectScope(file.getProject()).getNode(JSPlugin.PLUGIN_ID);
			for (Iterator it = options.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				String value = node.get(key, null);
				if (value != null) {
					options.put(key, value);
				}
			}
		}
		return options;
	}

	public static Context getContext(IFile file) {
		return getContext(file == null ? null : file.getProject());
	}

	/**
	 * The project's .jspf profile, else the preferred or the default profile. Never null; loading
	 * starts in the background.
	 */
	public static Context getContext(IProject project) {
		Context context = null;
		if (project != null && project.isAccessible()) {
			context = ProjectContext.getDefault().getContext(project);
		}
		if (context == null) {
			context = getDefaultContext();
		}
		if (!context.isInitialized()) {
			context.initialize(null);
		}
		return context;
	}

	/**
	 * Context of the preferred profile, for scripts outside any project.
	 */
	public static Context getDefaultContext() {
		Profile profile = null;
		JSPlugin plugin = JSPlugin.getDefault();
		if (plugin != null) {
			String id = plugin.getPreferenceStore().getString(PREFERRED_PROFILE);
			if (id != null && id.length() > 0) {
				profile = getProfile(id);
			}
		}
		if (profile == null) {
			profile = getDefaultProfile();
		}
		return profile.getContext();
	}

	public static synchronized Map getProfiles() {
		if (gProfiles == null) {
			gProfiles = new LinkedHashMap();
			Profile profile = new Profile();
			profile.setId(DEFAULT_PROFILE);
			profile.setName("Default"); //$NON-NLS-1$
			profile.setContext(new Context());
			gProfiles.put(DEFAULT_PROFILE, profile);
			registerLoaders();
			try {
				Profile[] profiles = ProfileLoader.loadProfiles();
				if (profiles != null) {
					for (int i = 0; i < profiles.length; i++) {
						gProfiles.put(profiles[i].getId(), profiles[i]);
					}
				}
			} catch (CoreException e) {
				JSPlugin.log(e.getStatus());
			}
		}
		return gProfiles;
	}

	public static Profile getProfile(String id) {
		return (Profile) getProfiles().get(id);
	}

	public static Profile getDefaultProfile() {
		return getProfile(DEFAULT_PROFILE);
	}

	/**
	 * Drops the registry, so the next call reads the saved profiles again.
	 */
	public static synchronized void resetProfiles() {
		if (gProfiles != null) {
			for (Iterator it = gProfiles.values().iterator(); it.hasNext();) {
				Context context = ((Profile) it.next()).getContext();
				if (context != null) {
					context.cancel();
				}
			}
			gProfiles = null;
		}
	}

	private static IConfigurationElement[] getLoaders() {
		if (Platform.getExtensionRegistry() == null) {
			return new IConfigurationElement[0];
		}
		return Platform.getExtensionRegistry().getConfigurationElementsFor(LOADERS);
	}

	private static void registerLoaders() {
		IConfigurationElement[] elements = getLoaders();
		for (int i = 0; i < elements.length; i++) {
			String id = elements[i].getAttribute("id"); //$NON-NLS-1$
			String namespace = elements[i].getAttribute("namespace"); //$NON-NLS-1$
			if (id != null && namespace != null) {
				ProfileLoader.addLoader(id, namespace, elements[i].getAttribute("class")); //$NON-NLS-1$
			}
		}
	}

	/**
	 * The visitor registered for a library id, or null.
	 */
	public static ProfileVisitor createVisitor(String id) {
		IConfigurationElement[] elements = getLoaders();
		for (int i = 0; i < elements.length; i++) {
			if (id != null && id.equals(elements[i].getAttribute("id"))) { //$NON-NLS-1$
				try {
					return (ProfileVisitor) elements[i].createExecutableExtension("class"); //$NON-NLS-1$
				} catch (CoreException e) {
					JSPlugin.log(e.getStatus());
				} catch (ClassCastException e) {
					JSPlugin.log(e);
				}
			}
		}
		return null;
	}

	public static void shutdown() {
		resetProfiles();
		ProjectContext.dispose();
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Loads the classes in the calling thread.
	 */
	public synchronized void initialize() {
		if (!initialized) {
			try {
				loadClasses();
			} catch (IOException e) {
				JSPlugin.log(e);
			} catch (RuntimeException e) {
				JSPlugin.log(e);
			}
			initialized = true;
		}
	}

	/**
	 * Loads the classes in a job; done runs afterwards in that job, or at once when already
	 * loaded.
	 */
	public void initialize(final Runnable done) {
		if (initialized) {
			if (done != null) {
				done.run();
			}
			return;
		}
		Job load = new Job("Loading profile") { //$NON-NLS-1$
			protected IStatus run(IProgressMonitor monitor) {
				initialize();
				if (done != null) {
					done.run();
				}
				return Status.OK_STATUS;
			}
		};
		load.setSystem(true);
		synchronized (this) {
			job = load;
		}
		load.schedule();
	}

	/**
	 * Loads the classes again in the calling thread.
	 */
	public void reload() {
		synchronized (this) {
			initialized = false;
		}
		initialize();
	}

	private synchronized void cancel() {
		if (job != null) {
			job.cancel();
			job = null;
		}
	}

	/**
	 * The core library and DOM.
	 */
	protected void loadClasses() throws IOException {
		global = new ProfileLoader().load("", false); //$NON-NLS-1$
	}

	public JSObject getGlobal() {
		return global;
	}

	public JSObject getGlobalForEdit() {
		if (global == null) {
			return new ObjectImpl();
		}
		return new ObjectWrapper(global);
	}

	public int getSourceLevel() {
		return JS_1_6;
	}

	public ScriptManager getManager() {
		return ScriptManager.getManager(getSourceLevel());
	}

	public boolean isCustom() {
		return false;
	}

	public boolean contains(String feature) {
		return false;
	}

	public ExpressionEvaluator createExpressionEvaluator() {
		return new ExpressionEvaluator(this);
	}

	/**
	 * An instance of a type object that is not a function.
	 */
	public JSObject newInstance(JSObject type) {
		JSObject instance = new ObjectImpl(type.getClassName());
		instance.setPrototype(type);
		instance.setParentScope(type.getParentScope());
		return instance;
	}

	public Object getAdapter(Class adapter) {
		if (adapter == UIItem.class) {
			return new UIContext(this);
		}
		return null;
	}
}
