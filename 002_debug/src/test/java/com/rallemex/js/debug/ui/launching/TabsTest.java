/*
 * Checks that BrowserTab and ServerTab, each created on a shell, read launch configuration
 * attributes in initializeFrom and write them back in performApply. Input and output are plain
 * maps wrapped by Fakes.config. Both tabs apply into the same working copy, so the output map ends
 * up holding the attributes of both tabs. The second test initializes the tabs twice and expects
 * only the last configuration's values to be written.
 */
package com.rallemex.js.debug.ui.launching;

import static org.junit.Assert.assertEquals;

import com.rallemex.js.debug.ie.InternetExplorer;
import com.rallemex.js.debug.model.Fakes;
import com.rallemex.js.debug.model.JSDConstants;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * The Browser and Server tabs read a configuration into their fields and write the fields back.
 */
public class TabsTest {

	@Test
	public void tabsCarryLaunchConfigurationAttributes() {
		Shell shell = new Shell(Display.getDefault());
		Map<String, Object> in = new HashMap<String, Object>();
		in.put(JSDConstants.START_ATTR, 2);
		in.put(JSDConstants.URL_ATTR, "http://localhost/app/page.html");
		in.put(JSDConstants.TYPE_ATTR, true);
		in.put(JSDConstants.BASE_URL_ATTR, "http://localhost/");
		in.put(JSDConstants.PATH_MAPING_ATTR, "0;/app;/tmp/site;1;/ws;/proj/web");
		Map<String, Object> out = new HashMap<String, Object>();
		ILaunchConfigurationWorkingCopy copy = Fakes.config(out);

		BrowserTab browserTab = new BrowserTab();
		browserTab.createControl(shell);
		// Each tab reads from its own wrapper of the input map but writes into the shared copy.
		browserTab.initializeFrom(Fakes.config(in));
		browserTab.performApply(copy);
		ServerTab serverTab = new ServerTab();
		serverTab.createControl(shell);
		serverTab.initializeFrom(Fakes.config(in));
		serverTab.performApply(copy);

		// no browser stored: the tab fills in Internet Explorer's path
		assertEquals(InternetExplorer.getPath(), out.get(JSDConstants.BROWSER_ATTR));
		assertEquals(2, out.get(JSDConstants.START_ATTR));
		assertEquals("http://localhost/app/page.html", out.get(JSDConstants.URL_ATTR));
		assertEquals(true, out.get(JSDConstants.TYPE_ATTR));
		assertEquals("http://localhost/", out.get(JSDConstants.BASE_URL_ATTR));
		// DEFALUT_PAGE_ATTR is absent from the input, so this is the value performApply writes
		// when none is stored.
		assertEquals("index.html, index.htm", out.get(JSDConstants.DEFALUT_PAGE_ATTR));
		assertEquals("0;/app;/tmp/site;1;/ws;/proj/web", out.get(JSDConstants.PATH_MAPING_ATTR));
		// Disposing the shell also disposes the tab controls created on it.
		shell.dispose();
	}

	@Test
	public void switchingConfigurationsKeepsOnlyTheStoredModes() {
		Shell shell = new Shell(Display.getDefault());
		Map<String, Object> first = new HashMap<String, Object>();
		first.put(JSDConstants.START_ATTR, 2);
		first.put(JSDConstants.TYPE_ATTR, true);
		Map<String, Object> second = new HashMap<String, Object>();
		second.put(JSDConstants.START_ATTR, 1);
		second.put(JSDConstants.TYPE_ATTR, false);
		Map<String, Object> out = new HashMap<String, Object>();
		ILaunchConfigurationWorkingCopy copy = Fakes.config(out);

		BrowserTab browserTab = new BrowserTab();
		browserTab.createControl(shell);
		// The second initializeFrom must replace the first: START_ATTR goes from 2 to 1 and
		// TYPE_ATTR from true to false, and any value left over from the first configuration would
		// show up in out.
		browserTab.initializeFrom(Fakes.config(first));
		browserTab.initializeFrom(Fakes.config(second));
		browserTab.performApply(copy);
		ServerTab serverTab = new ServerTab();
		serverTab.createControl(shell);
		serverTab.initializeFrom(Fakes.config(first));
		serverTab.initializeFrom(Fakes.config(second));
		serverTab.performApply(copy);

		assertEquals(1, out.get(JSDConstants.START_ATTR));
		assertEquals(false, out.get(JSDConstants.TYPE_ATTR));
		shell.dispose();
	}
}
