/*
 * Saves one custom profile whose content names two real folders, opens the Profiles page, presses
 * OK and checks that the stored content comes back identical. One folder path holds a backslash,
 * which is written escaped inside the quoted include. Before that, the test builds what the
 * workbench would normally provide: an extension registry with the file system contributions and a
 * plug-in state location inside a temporary folder.
 */
package com.rallemex.js.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rallemex.js.internal.TestPlugin;
import com.rallemex.js.model.Context;
import com.rallemex.js.model.Profile;
import com.rallemex.js.profile.ProfileContext;
import com.rallemex.js.profile.ProfileLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.IRegistryProvider;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Preferences › Profiles reads the saved custom profiles and writes them back on OK.
 */
public class ProfilePreferencePageTest {

	/**
	 * TemporaryFolder gives each test a fresh root and deletes it afterwards, so saved profiles do
	 * not carry over between runs.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void profileComesBackUnchanged() throws Exception {
		File state = folder.getRoot();
		File jquery = new File(state, "jquery");
		// a backslash in a path is written escaped and read back decoded
		File ext = new File(state, "e\\xt");
		// Both directories are created so the include paths point at real folders; mkdirs returns
		// false if a folder already exists.
		assertTrue(jquery.mkdirs() && ext.mkdirs());
		// outside the workbench the file system needs a registry and the plug-in a state location
		final IExtensionRegistry registry = RegistryFactory.createRegistry(null, this, this);
		// Installs the hand-made registry as the default, so code that asks RegistryFactory finds
		// it.
		RegistryFactory.setDefaultRegistryProvider(new IRegistryProvider() {
			public IExtensionRegistry getRegistry() {
				return registry;
			}
		});
		// Reads plugin.xml straight from the jar that holds EFS, so the file system extensions get
		// registered.
		URL filesystems = new URL("jar:" + EFS.class.getProtectionDomain().getCodeSource().getLocation()
				+ "!/plugin.xml");
		registry.addContribution(filesystems.openStream(), new RegistryContributor(EFS.PI_FILE_SYSTEM,
				EFS.PI_FILE_SYSTEM, null, null), false, null, null, this);
		// Plugin keeps its state location in a private field; setting it by reflection points the
		// test plug-in at the temporary folder.
		Field location = Plugin.class.getDeclaredField("stateLocation");
		location.setAccessible(true);
		location.set(TestPlugin.get(), new Path(state.getAbsolutePath()));
		// The second path goes through ProfileLoader.escape with '"' as the quote character, so
		// the backslash in e\xt is stored escaped.
		String text = "use jQuery;\ninclude \"" + jquery.getAbsolutePath() + "\";\nuse ExtJS;\ninclude \""
				+ ProfileLoader.escape(ext.getAbsolutePath(), '"') + "\";\n";
		Profile profile = new Profile();
		profile.setId("custom.1");
		ProfileLoader.saveProfiles(new Profile[] { profile }, Arrays.asList(new String[] { "Libraries" }),
				Arrays.asList(new String[] { text }));
		// Drops cached profiles so the page reads the ones just saved.
		Context.resetProfiles();

		Shell shell = new Shell(Display.getDefault());
		JSProfilePreferencePage page = new JSProfilePreferencePage();
		page.init(null);
		page.createControl(shell);
		// performOk writes the profiles back, and the content read through Context must then match
		// text character for character.
		assertTrue(page.performOk());
		shell.dispose();
		assertEquals(text, ((ProfileContext) Context.getProfile("custom.1").getContext()).getContent());
	}
}
