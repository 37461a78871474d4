/*
 * Acts as one selection provider for a part by relaying selection events from whichever provider
 * it currently wraps, with the dispatcher as the event source. Two forwarders feed the plain and
 * post listener lists. setSelectionProvider moves these forwarders from the old provider to the
 * new one and announces the new provider's selection to both lists. getSelection and setSelection
 * delegate to the wrapped provider, falling back to an empty selection or a no-op when there is
 * none.
 */
package com.rallemex.ui.util;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * A selection provider for a part with several viewers: it forwards the selection of the viewer
 * it currently wraps. Switching the wrapped viewer notifies the listeners with its selection.
 */
public class SelectionDispatcher implements IPostSelectionProvider {

	private ISelectionProvider fProvider;
	/**
	 * ListenerList keeps one entry per listener, so adding the same listener twice notifies it
	 * once.
	 */
	private ListenerList fListeners = new ListenerList();
	private ListenerList fPostListeners = new ListenerList();

	/**
	 * Forwarders are single fixed instances so unhook can remove exactly the objects that were
	 * added.
	 */
	private ISelectionChangedListener fForwarder = new ISelectionChangedListener() {
		public void selectionChanged(SelectionChangedEvent event) {
			fire(fListeners, event.getSelection());
		}
	};

	private ISelectionChangedListener fPostForwarder = new ISelectionChangedListener() {
		public void selectionChanged(SelectionChangedEvent event) {
			fire(fPostListeners, event.getSelection());
		}
	};

	public SelectionDispatcher() {
	}

	public void setSelectionProvider(ISelectionProvider provider) {
		// Re-setting the same provider neither re-registers nor re-announces its selection.
		if (fProvider == provider)
			return;
		unhook();
		fProvider = provider;
		// Switching to null only detaches; listeners receive no empty-selection announcement.
		if (provider != null) {
			provider.addSelectionChangedListener(fForwarder);
			// Only providers with post selection get the post forwarder. With other providers,
			// post listeners hear only the announcement made at each switch.
			if (provider instanceof IPostSelectionProvider)
				((IPostSelectionProvider) provider).addPostSelectionChangedListener(fPostForwarder);
			// Both lists hear the new selection at once, so views follow the switch without
			// waiting for a user change.
			ISelection selection = provider.getSelection();
			fire(fListeners, selection);
			fire(fPostListeners, selection);
		}
	}

	public ISelectionProvider getSelectionProvider() {
		return fProvider;
	}

	private void unhook() {
		if (fProvider != null) {
			fProvider.removeSelectionChangedListener(fForwarder);
			if (fProvider instanceof IPostSelectionProvider)
				((IPostSelectionProvider) fProvider).removePostSelectionChangedListener(fPostForwarder);
		}
	}

	private void fire(ListenerList listeners, ISelection selection) {
		// A null selection is sent as StructuredSelection.EMPTY, so listeners never see null.
		SelectionChangedEvent event = new SelectionChangedEvent(this, selection == null ? StructuredSelection.EMPTY : selection);
		// getListeners returns a copy, so a listener may remove itself while being notified.
		Object[] l = listeners.getListeners();
		for (int i = 0; i < l.length; i++)
			((ISelectionChangedListener) l[i]).selectionChanged(event);
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		fListeners.add(listener);
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		fListeners.remove(listener);
	}

	public void addPostSelectionChangedListener(ISelectionChangedListener listener) {
		fPostListeners.add(listener);
	}

	public void removePostSelectionChangedListener(ISelectionChangedListener listener) {
		fPostListeners.remove(listener);
	}

	public ISelection getSelection() {
		return fProvider == null ? StructuredSelection.EMPTY : fProvider.getSelection();
	}

	public void setSelection(ISelection selection) {
		if (fProvider != null)
			fProvider.setSelection(selection);
	}

	/**
	 * Clears the listeners as well, so a provider set later would notify no one.
	 */
	public void dispose() {
		unhook();
		fProvider = null;
		fListeners.clear();
		fPostListeners.clear();
	}
}
