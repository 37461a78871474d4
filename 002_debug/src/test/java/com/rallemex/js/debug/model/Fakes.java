/*
 * Supplies the Eclipse services the debugger tests use without OSGi, mostly as reflection proxies
 * that answer the methods the tests need and return null for the rest. start installs, once, a
 * DebugPlugin whose breakpoint manager reads the shared breakpoints list, plus a default extension
 * registry loaded from the filesystem bundle's plugin.xml. launch, config and breakpoint build
 * per-test objects, and pump drives the SWT event loop while tests wait on asynchronous results.
 */
package com.rallemex.js.debug.model;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.ILineBreakpoint;
import org.eclipse.swt.widgets.Display;

/**
 * What the tests need from Eclipse without OSGi: a launch, a launch configuration, a line
 * breakpoint on a local file, and EFS's local file system.
 */
public class Fakes {

	/**
	 * Makes repeated start calls return at once, so the plugin and registry are set up a single
	 * time.
	 */
	private static boolean started;

	/** Breakpoints the fake breakpoint manager knows. */
	public static final List<IBreakpoint> breakpoints = new ArrayList<IBreakpoint>();

	/**
	 * A DebugPlugin whose breakpoint manager only lists the breakpoints above, and an extension
	 * registry holding org.eclipse.core.filesystem's contributions.
	 */
	public static synchronized void start() throws Exception {
		if (started)
			return;
		// getBreakpoints answers a fresh array from the shared list on each call and isEnabled
		// answers true; every other method returns null.
		final IBreakpointManager manager = (IBreakpointManager) proxy(new Class[] {IBreakpointManager.class}, (p, m, a) ->
				m.getName().equals("getBreakpoints") ? breakpoints.toArray(new IBreakpoint[0]) : m.getName().equals("isEnabled") ? Boolean.TRUE : null);
		// The instance is kept nowhere here; DebugPlugin's constructor makes it the default
		// plugin, which is how the model reaches getBreakpointManager.
		new DebugPlugin() {
			public IBreakpointManager getBreakpointManager() {
				return manager;
			}
		};
		Object token = new Object();
		IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null) {
			// With no bundles to load classes from, executable extensions are built by reflection
			// through the no-argument constructor on the test class path; any failure becomes an
			// IllegalStateException.
			public Object createExecutableExtension(RegistryContributor contributor, String className, String overridden) {
				try {
					return Class.forName(className).getDeclaredConstructor().newInstance();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}, token, null);
		// plugin.xml is read straight out of the jar holding EFS, found from that class's code
		// source, with the same token given to createRegistry and addContribution.
		URL jar = EFS.class.getProtectionDomain().getCodeSource().getLocation();
		try (InputStream in = new URL("jar:" + jar + "!/plugin.xml").openStream()) {
			registry.addContribution(in, ContributorFactorySimple.createContributor("org.eclipse.core.filesystem"), false, "org.eclipse.core.filesystem", null, token);
		}
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
		// Set only after every step succeeded, so a start that threw runs again on the next call.
		started = true;
	}

	private static Object proxy(Class<?>[] types, InvocationHandler h) {
		return Proxy.newProxyInstance(Fakes.class.getClassLoader(), types, h);
	}

	/** Attributes live in the map; getAttribute answers the default when unset. */
	public static ILaunchConfigurationWorkingCopy config(final Map<String, Object> attrs) {
		return (ILaunchConfigurationWorkingCopy) proxy(new Class[] {ILaunchConfigurationWorkingCopy.class}, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				if (m.getName().equals("getAttribute"))
					return attrs.containsKey(a[0]) ? attrs.get(a[0]) : a[1];
				if (m.getName().equals("setAttribute")) {
					if (a[1] == null)
						attrs.remove(a[0]);
					else
						attrs.put((String) a[0], a[1]);
					return null;
				}
				if (m.getName().equals("getAttributes"))
					return attrs;
				// Identity hashCode and equals let the proxy sit in hash maps and compare to
				// itself; anything else, toString included, returns null.
				return m.getName().equals("hashCode") ? System.identityHashCode(p) : m.getName().equals("equals") ? p == a[0] : null;
			}
		});
	}

	public static ILaunch launch(final Map<String, Object> attrs) {
		final List<Object> processes = new ArrayList<Object>();
		final List<Object> targets = new ArrayList<Object>();
		final Object config = config(attrs);
		return (ILaunch) proxy(new Class[] {ILaunch.class}, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				switch (m.getName()) {
				case "getLaunchConfiguration": return config;
				// Processes and targets the launcher adds are recorded so tests read them back
				// through getProcesses and getDebugTargets.
				case "addProcess": processes.add(a[0]); return null;
				case "addDebugTarget": targets.add(a[0]); return null;
				case "getDebugTargets": return targets.toArray(new IDebugTarget[0]);
				case "getProcesses": return processes.toArray(new org.eclipse.debug.core.model.IProcess[0]);
				case "hashCode": return System.identityHashCode(p);
				case "equals": return p == a[0];
				}
				return null;
			}
		});
	}

	/** A line breakpoint on a file outside the workspace (path in PATH_ID, no resource). */
	public static ILineBreakpoint breakpoint(final String path, final int line) {
		final Map<String, Object> marker = new HashMap<String, Object>();
		marker.put(JSDebugModel.PATH_ID, path);
		// The marker answers only the one-argument getAttribute, from a map holding just PATH_ID,
		// so the breakpoint reads as one on a file outside the workspace.
		final Object m = proxy(new Class[] {IMarker.class}, (p, method, a) -> method.getName().equals("getAttribute") && a.length == 1 ? marker.get(a[0])
				: method.getName().equals("hashCode") ? System.identityHashCode(p) : method.getName().equals("equals") ? p == a[0] : null);
		return (ILineBreakpoint) proxy(new Class[] {ILineBreakpoint.class}, new InvocationHandler() {
			public Object invoke(Object p, Method method, Object[] a) {
				switch (method.getName()) {
				case "getMarker": return m;
				case "getLineNumber": return line;
				case "isEnabled": return true;
				case "getModelIdentifier": return JSDebugModel.getPluginIdentifier();
				case "hashCode": return System.identityHashCode(p);
				case "equals": return p == a[0];
				}
				return null;
			}
		});
	}

	/** Runs the UI event loop until the condition holds (or 10 s pass). */
	public static boolean pump(BooleanSupplier condition) {
		Display display = Display.getDefault();
		// The deadline is 10 s from the call; on timeout pump returns false, and callers that
		// assert on it fail.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			// When no event is pending, an empty 20 ms timer is queued so sleep wakes and the
			// condition is checked again even if nothing else arrives.
			if (!display.readAndDispatch()) {
				display.timerExec(20, () -> { });
				display.sleep();
			}
		}
		return true;
	}
}
