package com.rallemex.widget;

import static org.junit.Assert.assertEquals;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class BorderLayoutTest {

	@Test
	public void southTakesItsShareAndCenterTheRest() {
		Shell shell = new Shell(Display.getDefault());
		try {
			Composite composite = new Composite(shell, SWT.NONE);
			composite.setBounds(0, 0, 200, 300);
			BorderLayout layout = new BorderLayout();
			layout.attach(composite);
			Label center = new Label(composite, SWT.NONE);
			Label south = new Label(composite, SWT.NONE);
			layout.addLayoutControl(center, BorderLayout.CENTER);
			layout.addLayoutControl(south, BorderLayout.SOUTH, 40);
			composite.layout(true);

			Rectangle area = composite.getClientArea();
			int h = area.height * 40 / 100;
			assertEquals(new Rectangle(area.x, area.y + area.height - h, area.width, h), south.getBounds());
			assertEquals(new Rectangle(area.x, area.y, area.width, area.height - h - layout.spacing), center.getBounds());

			south.setVisible(false);
			composite.layout(true);
			assertEquals(area, center.getBounds());
		} finally {
			shell.dispose();
		}
	}
}
