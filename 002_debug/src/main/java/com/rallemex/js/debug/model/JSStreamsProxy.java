package com.rallemex.js.debug.model;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.debug.core.model.IStreamMonitor;
import org.eclipse.debug.core.model.IStreamsProxy;

/**
 * Streams proxy with a single output stream monitor and no error stream.
 */

public class JSStreamsProxy implements IStreamsProxy {
    
	private JSOutputStreamMonitor fOutputMonitor;
	private boolean fClosed = false;
	
	/**
	 * Constructs a new streams proxy that monitors the given stream
	 */
    public JSStreamsProxy(InputStream stream, String encoding)
	{
        // Monitoring starts here, so output is read before anyone asks for the monitor.
        fOutputMonitor = new JSOutputStreamMonitor(stream, encoding);

        fOutputMonitor.startMonitoring();
	}

	/**
	 * Input is not supported; does nothing.
	 * 
	 * @see IStreamsProxy#write(String)
	 */
    public void write(String input) throws IOException
	{
	}

	/**
	 * @see IStreamsProxy#getErrorStreamMonitor()
	 */
	public IStreamMonitor getErrorStreamMonitor() {
        // There is no error stream; callers receive null.
        return null;
   	}

	/**
	 * @see IStreamsProxy#getOutputStreamMonitor()
	 */
    public IStreamMonitor getOutputStreamMonitor() {
   		return fOutputMonitor;
   	}	
	
	/**
	 * Closes this proxy.
	 */
	public void close() {
		// Closes only once; after kill() has set the flag, close() does nothing.
		if (!fClosed) {
			fClosed = true;
			fOutputMonitor.close();
		}
	}

	/**
	 * Kills this proxy
	 */
	public void kill() {
		fClosed = true;
        fOutputMonitor.kill();
	}
	
}
