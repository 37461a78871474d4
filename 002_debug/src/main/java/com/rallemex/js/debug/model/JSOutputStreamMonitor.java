package com.rallemex.js.debug.model;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.debug.core.IStreamListener;
import org.eclipse.debug.core.model.IStreamMonitor;

/**
 * Reads the debug output stream on a daemon thread and passes each chunk to the listeners. A read
 * of 0 is the stream's timeout, -1 its end.
 */
public class JSOutputStreamMonitor implements IStreamMonitor {

	private InputStream fStream;
	private String fEncoding;
	private ListenerList fListeners = new ListenerList();
	private StringBuffer fContents = new StringBuffer();
	private Thread fThread;
	private volatile boolean fKilled;

	/**
	 * A null encoding means the platform charset.
	 */
	JSOutputStreamMonitor(InputStream stream, String encoding) {
		fStream = stream;
		fEncoding = encoding;
	}

	void startMonitoring() {
		if (fThread == null) {
			fThread = new Thread(new Runnable() {
				public void run() {
					read();
				}
			}, "JavaScript Output Stream Monitor");
			fThread.setDaemon(true);
			fThread.start();
		}
	}

	private void read() {
		byte[] bytes = new byte[1024];
		try {
			while (!fKilled) {
				int n = fStream.read(bytes);
				if (n == -1)
					break;
				if (n > 0) {
					String text = fEncoding == null ? new String(bytes, 0, n) : new String(bytes, 0, n, fEncoding);
					synchronized (this) {
						fContents.append(text);
					}
					Object[] listeners = fListeners.getListeners();
					for (int i = 0; i < listeners.length; i++)
						((IStreamListener) listeners[i]).streamAppended(text, this);
				}
			}
		} catch (IOException e) {
		}
	}

	/**
	 * The stream is closed first, so the reader drains and ends soon.
	 */
	void close() {
		Thread thread = fThread;
		if (thread != null) {
			try {
				thread.join(2000);
			} catch (InterruptedException e) {
			}
		}
	}

	void kill() {
		fKilled = true;
	}

	public void addListener(IStreamListener listener) {
		fListeners.add(listener);
	}

	public void removeListener(IStreamListener listener) {
		fListeners.remove(listener);
	}

	public synchronized String getContents() {
		return fContents.toString();
	}
}
