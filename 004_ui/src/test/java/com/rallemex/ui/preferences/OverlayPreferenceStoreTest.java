/*
 * JUnit tests of OverlayPreferenceStore. The overlay copies a fixed set of typed keys from a
 * parent PreferenceStore, keeps edits apart from the parent until propagate, and follows parent
 * changes between start and stop. setUp gives autoDelay a default of 500 and a set value of 200,
 * so the tests can tell a default from a current value.
 */
package com.rallemex.ui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rallemex.ui.preferences.OverlayPreferenceStore.OverlayKey;

import org.eclipse.jface.preference.PreferenceStore;
import org.junit.Before;
import org.junit.Test;

public class OverlayPreferenceStoreTest {

	private PreferenceStore parent;
	private OverlayPreferenceStore overlay;

	@Before
	public void setUp() {
		parent = new PreferenceStore();
		parent.setDefault("autoPropose", true);
		parent.setDefault("autoDelay", 500);
		parent.setDefault("autoProposeChar", ".");
		parent.setValue("autoDelay", 200);
		overlay = new OverlayPreferenceStore(parent, new OverlayKey[] {
				new OverlayKey(OverlayPreferenceStore.BOOLEAN, "autoPropose"),
				new OverlayKey(OverlayPreferenceStore.INT, "autoDelay"),
				new OverlayKey(OverlayPreferenceStore.STRING, "autoProposeChar") });
		overlay.load();
	}

	@Test
	public void editsReachTheParentOnlyOnPropagate() {
		assertEquals(200, overlay.getInt("autoDelay"));
		assertTrue(overlay.getBoolean("autoPropose"));

		overlay.setValue("autoPropose", false);
		overlay.setValue("autoDelay", "300"); // text fields store strings
		// A key that is not in the overlay key list is expected to be dropped.
		overlay.setValue("unknown", "x");
		assertTrue(parent.getBoolean("autoPropose"));
		assertEquals(200, parent.getInt("autoDelay"));

		overlay.propagate();
		assertFalse(parent.getBoolean("autoPropose"));
		assertEquals(300, parent.getInt("autoDelay"));
		assertFalse(overlay.contains("unknown"));
	}

	@Test
	public void defaultsRevertTheOverlayAndResetTheParent() {
		overlay.setValue("autoProposeChar", ".#");
		// loadDefaults is expected to change only the overlay; the parent keeps 200 until
		// propagate.
		overlay.loadDefaults();
		assertEquals(500, overlay.getInt("autoDelay"));
		assertEquals(".", overlay.getString("autoProposeChar"));
		assertEquals(200, parent.getInt("autoDelay"));

		overlay.propagate();
		// Propagating a default is expected to reset the parent key to its default rather than
		// store 500 as a set value.
		assertTrue(parent.isDefault("autoDelay"));
		assertEquals(500, parent.getInt("autoDelay"));
	}

	@Test
	public void followsParentChangesWhileStarted() {
		overlay.start();
		parent.setValue("autoProposeChar", "$");
		assertEquals("$", overlay.getString("autoProposeChar"));
		overlay.stop();
		parent.setValue("autoProposeChar", "@");
		// After stop, parent changes must not reach the overlay, which keeps "$".
		assertEquals("$", overlay.getString("autoProposeChar"));
	}
}
