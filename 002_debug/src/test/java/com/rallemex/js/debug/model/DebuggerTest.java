/*
 * Integration tests that start the emulated browser through IELauncher with a path-mapping launch
 * configuration, then exercise the debug model: breakpoint install and removal, suspension with
 * variables and source lookup, stepping, console output, skipped breakpoints, terminate and
 * disconnect. Each test gets a fresh launch in setUp and closes the browser in tearDown. Waits go
 * through Fakes.pump, which runs the UI event loop until the asynchronous state change is seen.
 */
package com.rallemex.js.debug.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.rallemex.internal.win32.Host;
import com.rallemex.js.debug.ie.DebugApplicationNode;
import com.rallemex.js.debug.ie.IELauncher;
import com.rallemex.js.debug.ie.MachineDebugManager;
import com.rallemex.js.debug.ie.RemoteDebugApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IStepFilters;
import org.eclipse.debug.core.model.IVariable;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Launches a page in the emulated browser the way the launch delegate does, then drives the
 * debugger through its model. The page is served as http://localhost/app/ and mapped to a local
 * folder through the Server tab's path mapping.
 */
public class DebuggerTest {

	/**
	 * The page loads lib.js before its inline script, so the output tests expect "hello" ahead of
	 * "page ready".
	 */
	private static final String PAGE = "<html><head>\n<script src=\"lib.js\"></script>\n<script>\nvar count = 3;\nDebug.writeln(\"page ready\");\n</script>\n</head></html>\n";
	/**
	 * Lines the tests refer to: 1 greeting, 2 point, 3 Debug.writeln, 4 to 6 the add function, 7
	 * the call that sets sum.
	 */
	private static final String LIB = "var greeting = \"hello\";\nvar point = { x: 1, y: \"two\" };\nDebug.writeln(greeting);\nfunction add(a, b) {\n  return a + b;\n}\nvar sum = add(1, 2);\n";
	private static final String URL = "http://localhost/app/page.html";
	private static final String LIB_URL = "http://localhost/app/lib.js";

	private static File dir;
	private ILaunch launch;
	private JSDebugTarget target;
	private Host.Proc browser;

	@BeforeClass
	public static void setUpClass() throws Exception {
		Fakes.start();
		dir = Files.createTempDirectory("site").toFile();
		Files.writeString(new File(dir, "page.html").toPath(), PAGE);
		Files.writeString(new File(dir, "lib.js").toPath(), LIB);
		Host.pages.put(URL, PAGE);
		Host.pages.put(LIB_URL, LIB);
		// Set once for the class; tests that need scripts to execute call Host.run themselves,
		// after placing their breakpoints.
		Host.autoRun = false;
	}

	@Before
	public void setUp() throws Exception {
		Map<String, Object> attrs = new HashMap<String, Object>();
		attrs.put(JSDConstants.START_ATTR, 2);
		attrs.put(JSDConstants.URL_ATTR, URL);
		attrs.put(JSDConstants.BASE_URL_ATTR, "http://localhost/");
		// Maps the URL path /app to the temp folder, which is how lib.js at LIB_URL resolves to
		// the local file in the source-lookup test.
		attrs.put(JSDConstants.PATH_MAPING_ATTR, "0;/app;" + dir.getPath());
		launch = Fakes.launch(attrs);
		target = (JSDebugTarget) new IELauncher().launch(launch, new NullProgressMonitor());
		browser = Host.last;
		// Waits until the newest debug application lists both documents, the page and lib.js,
		// before any test body runs.
		assertTrue(Fakes.pump(() -> nodes().length == 2));
	}

	@After
	public void tearDown() {
		Fakes.breakpoints.clear();
		Host.closeBrowser(browser);
		Fakes.pump(() -> target.isTerminated());
	}

	private DebugApplicationNode[] nodes() {
		RemoteDebugApplication[] apps = MachineDebugManager.getDefault().getApplications();
		// Empty while no application is registered yet, so the pump condition can be polled from
		// the start.
		return apps.length == 0 ? new DebugApplicationNode[0] : apps[apps.length - 1].getRootNode().getChildren();
	}

	private IBreakpoint breakAt(int line) {
		// Breakpoints name lib.js by its portable local path, not its URL, so installing one goes
		// through the path mapping back to LIB_URL.
		IBreakpoint bp = Fakes.breakpoint(new Path(new File(dir, "lib.js").getPath()).toPortableString(), line);
		Fakes.breakpoints.add(bp);
		target.breakpointAdded(bp);
		return bp;
	}

	private JSThread thread() throws Exception {
		return (JSThread) target.getThreads()[0];
	}

	private IStackFrame suspendedFrame() throws Exception {
		assertTrue(Fakes.pump(() -> target.isSuspended()));
		return thread().getTopStackFrame();
	}

	@Test
	public void launchStartsBrowserWithTargetProcessThreadAndDocuments() throws Exception {
		assertNotNull(target);
		assertEquals(launch, target.getLaunch());
		assertEquals(target.getProcess(), launch.getProcesses()[0]);
		assertEquals(1, target.getThreads().length);
		assertFalse(target.isSuspended());
		// the Debug view's step-filter check adapts the target
		assertTrue(target.getAdapter(IStepFilters.class) instanceof IStepFilters);
		DebugApplicationNode[] nodes = nodes();
		assertEquals(URL, nodes[0].getURL());
		assertEquals(LIB_URL, nodes[1].getURL());
		assertTrue(nodes[1].getDocument().getText(0, LIB.length()).equals(LIB));
	}

	@Test
	public void lineBreakpointIsInstalledAndRemoved() throws Exception {
		IBreakpoint bp = breakAt(3);
		assertEquals(2, Host.breakpoint(browser, LIB_URL, 2));
		Fakes.breakpoints.remove(bp);
		target.breakpointRemoved(bp, null);
		assertEquals(0, Host.breakpoint(browser, LIB_URL, 2));
	}

	@Test
	public void runStopsAtBreakpointWithFrameVariablesAndSource() throws Exception {
		breakAt(7);
		Host.run(browser);
		IStackFrame frame = suspendedFrame();
		assertEquals(7, frame.getLineNumber());
		assertEquals(LIB.indexOf("var sum"), frame.getCharStart());
		IVariable[] vars = frame.getVariables();
		assertEquals(2, vars.length);
		assertEquals("greeting", vars[0].getName());
		assertEquals("\"hello\"", vars[0].getValue().getValueString());
		assertEquals("point", vars[1].getName());
		IVariable[] members = vars[1].getValue().getVariables();
		assertEquals("y", members[1].getName());
		assertEquals("\"two\"", members[1].getValue().getValueString());
		Object source = launchSource(frame);
		// Through the mapping the locator returns the local IFileStore rather than the remote
		// DebugFile.
		assertTrue(source instanceof IFileStore);
		assertEquals("lib.js", ((IFileStore) source).getName());
	}

	private Object launchSource(IStackFrame frame) {
		return new JSSourceLocator().getSourceElement(frame);
	}

	@Test
	public void stepIntoOverReturnAndResume() throws Exception {
		breakAt(1);
		Host.run(browser);
		assertEquals(1, suspendedFrame().getLineNumber());
		thread().stepInto();
		assertEquals(2, suspendedFrame().getLineNumber());
		thread().stepOver();
		assertEquals(3, suspendedFrame().getLineNumber());
		breakAt(5);
		thread().stepReturn();
		assertEquals(5, suspendedFrame().getLineNumber());
		thread().resume();
		assertFalse(thread().isSuspended());
		// With no breakpoint left ahead, the scripts run to the end; exited must read 1 and the
		// target must not be suspended.
		assertTrue(Fakes.pump(() -> browser.exited.getCount() == 1 && !target.isSuspended()));
	}

	@Test
	public void scriptOutputReachesStreamMonitor() throws Exception {
		final StringBuffer text = new StringBuffer();
		target.getProcess().getStreamsProxy().getOutputStreamMonitor().addListener((t, m) -> text.append(t));
		Host.run(browser);
		assertTrue(Fakes.pump(() -> text.toString().equals("hello\npage ready\n")));
	}

	@Test
	public void skippedBreakpointsLetTheScriptRunOn() throws Exception {
		final StringBuffer text = new StringBuffer();
		target.getProcess().getStreamsProxy().getOutputStreamMonitor().addListener((t, m) -> text.append(t));
		// With the breakpoint manager disabled the line-1 breakpoint is still added but must not
		// suspend, so the full output arrives.
		target.breakpointManagerEnablementChanged(false);
		breakAt(1);
		Host.run(browser);
		assertTrue(Fakes.pump(() -> text.toString().equals("hello\npage ready\n")));
		assertFalse(target.isSuspended());
	}

	@Test
	public void terminateEndsProcessAndTarget() throws Exception {
		target.terminate();
		assertTrue(Fakes.pump(() -> target.isTerminated() && target.getProcess().isTerminated()));
		// exited reads 0 after terminate, while disconnect below leaves it at 1.
		assertEquals(0, browser.exited.getCount());
		assertTrue(thread().isTerminated());
	}

	@Test
	public void disconnectEndsSessionButBrowserKeepsRunning() throws Exception {
		breakAt(2);
		Host.run(browser);
		suspendedFrame();
		target.disconnect();
		assertTrue(target.isDisconnected());
		assertTrue(target.isTerminated());
		assertFalse(target.getProcess().isTerminated());
		// Disconnect also removes the line-2 breakpoint (queried as 1) from the browser.
		assertEquals(0, Host.breakpoint(browser, LIB_URL, 1));
		assertEquals(1, browser.exited.getCount());
	}
}
