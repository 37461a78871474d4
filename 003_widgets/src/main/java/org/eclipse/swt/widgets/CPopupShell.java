package org.eclipse.swt.widgets;

import org.eclipse.swt.SWT;

public final class CPopupShell extends Shell
{
	// Hides the popup and disposes its contents on close or deactivation; the shell itself is kept
	private final Listener fPopupListener =
		new Listener() {
			public void handleEvent(Event event)
				{
					// Vetoing Close keeps the shell for reuse; only its children are disposed.
					if (SWT.Close == event.type)
						event.doit = false;
					final CPopupShell me = (CPopupShell) event.widget;
					me.setVisible(false);
					// Contents never survive hiding, so they must be rebuilt before each showing.
					final Control[] kids = me.getChildren();
					if (kids != null && kids.length > 0)
						for (int i= 0; i < kids.length; i++)
							kids[i].dispose();
				}
		};

	private boolean fExclusive;

	public CPopupShell(Shell parent, int style, boolean exclusive)
	{
		super(parent, style);
		this.fExclusive = exclusive;
		addListener(SWT.Deactivate, fPopupListener);
		addListener(SWT.Close, fPopupListener);
	}
}
