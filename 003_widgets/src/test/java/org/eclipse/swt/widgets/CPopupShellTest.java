/*
 * Opens a CPopupShell holding one label over a parent shell, then checks that both close() and a
 * Deactivate event hide it and remove its children without disposing it.
 */
package org.eclipse.swt.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CPopupShellTest
{
	private Display display;
	private Shell parent;

	@Before
	public void setUp()
	{
		display = Display.getDefault();
		parent = new Shell(display);
	}

	@After
	public void tearDown()
	{
		// The popup is a child shell of parent, so disposing parent disposes it too.
		parent.dispose();
	}

	private CPopupShell openPopup()
	{
		CPopupShell popup = new CPopupShell(parent, SWT.ON_TOP | SWT.TOOL, false);
		popup.setLayout(new FillLayout());
		new Label(popup, SWT.NONE).setText("item");
		popup.open();
		assertTrue(popup.isVisible());
		return popup;
	}

	@Test
	public void closeHidesAndClearsButKeepsShell()
	{
		CPopupShell popup = openPopup();
		popup.close();
		assertFalse(popup.isDisposed());
		assertFalse(popup.isVisible());
		assertEquals(0, popup.getChildren().length);
	}

	@Test
	public void deactivateHidesAndClears()
	{
		CPopupShell popup = openPopup();
		// The event is sent straight to the popup, so no real focus change is needed.
		popup.notifyListeners(SWT.Deactivate, new Event());
		assertFalse(popup.isDisposed());
		assertFalse(popup.isVisible());
		assertEquals(0, popup.getChildren().length);
	}
}
