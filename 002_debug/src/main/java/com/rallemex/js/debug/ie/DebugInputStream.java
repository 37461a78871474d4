package com.rallemex.js.debug.ie;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Buffers text passed to write for a reading thread. After close, both reads return -1 and writes
 * are dropped.
 */
public class DebugInputStream extends InputStream {

	private int offset;
	private int count;
	private byte[] buffer = new byte[2048];
	private boolean fCaptureOutput = true;

	/**
	 * Reads the next byte of data from the input stream. The value byte is
	 * returned as an <code>int</code> in the range <code>0</code> to
	 * <code>255</code>. If no byte is available because the end of the stream
	 * has been reached, the value <code>-1</code> is returned. This method
	 * blocks until input data is available, the end of the stream is detected,
	 * or an exception is thrown.
	 *
	 * @return the next byte of data, or <code>-1</code> if the end of the
	 *         stream is reached.
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	public synchronized int read() throws IOException {
		if (buffer == null) {
			return -1;
		}
		// Waits in one-second slices until data arrives or the stream closes.
		if (offset >= count) {
			while (buffer != null && offset >= count) {
				this.notifyAll();
				try {
					this.wait(1000);
				} catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
			}
			if (buffer == null) {
				return -1;
			}
		}
		if (offset < count) {
			return buffer[offset++] & 0xFF;
		}
		return 0;
	}

	/**
	 * Copies up to <code>len</code> buffered bytes into <code>b</code>,
	 * starting at <code>b[off]</code>. When nothing is buffered, waits at most
	 * one second for new data and may then return <code>0</code>.
	 *
	 * @return the number of bytes read, or <code>-1</code> if the stream has
	 *         been closed.
	 * @exception IOException
	 *                if the thread is interrupted while waiting.
	 */
	public synchronized int read(byte b[], int off, int len) throws IOException {
		if (buffer == null) {
			return -1;
		}
		int diff = count - offset;
		if (diff <= 0) {

			this.notifyAll();
			try {
				this.wait(1000);
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
			if (buffer == null) {
				return -1;
			}
			diff = count - offset;
		}
		// Copies at most what is buffered. After a timeout this can be 0, which is not end of
		// stream.
		int n = (diff < len) ? diff : len;
		if (n > 0) {
			System.arraycopy(buffer, offset, b, off, n);
			offset += n;
		}
		return n;
	}

	public synchronized void write(String s) {
		if (!fCaptureOutput) {
			return;
		}
		if (buffer == null) {
			return;
		}
		if (s != null && s.length() > 0) {
			byte[] bs = s.getBytes();
			int more = bs.length;
			// Once everything is consumed, appends start at index 0 again.
			if (offset == count) {
				//offset reaches the end
				//reset offset and count
				offset = 0;
				count = 0;
			}
			int diff = count - offset;

			// Unread data plus new bytes exceed capacity. With nothing unread, the encoded bytes
			// become the buffer. Otherwise a larger array is made, e.g. 100 unread and 2000 new
			// give 2100.
			if (diff + more > buffer.length) {
				if (diff == 0) {
					buffer = bs;
					count = more;
				} else {
					//new buffer
					byte[] b = new byte[diff + more];
					// copy
					System.arraycopy(buffer, offset, b, 0, diff);
					System.arraycopy(bs, 0, b, diff, more);
					offset = 0;
					count = diff + more;
					buffer = b;
				}
			} else {
				// The data fits, but not after count. Unread bytes are moved to the front first,
				// e.g. offset 1500, count 2000 and 600 new give 500 moved and count 1100.
				if (count + more > buffer.length) {
					// free the space before offset to append more data
					count = count - offset;
					System.arraycopy(buffer, offset, buffer, 0, count);
					offset = 0;
					System.arraycopy(bs, 0, buffer, count, more);
					count = count + more;
				} else {
					System.arraycopy(bs, 0, buffer, count, more);
					count = count + more;
				}
			}

			this.notifyAll();
		}
	}

	/**
	 * Close the stream.
	 */
	public synchronized void close() {
		if (buffer != null) {
			buffer = null;
			count = 0;
			offset = 0;
			this.notifyAll();

		}
	}

	public boolean isCaptureOutput() {
		return fCaptureOutput;
	}

	public synchronized void setCaptureOutput(boolean fCaptureOutput) {
		this.fCaptureOutput = fCaptureOutput;
		// Turning capture off discards unread data and ignores later writes.
		if (!fCaptureOutput) {
			count = 0;
			offset = 0;
			this.notifyAll();
		}

	}

}
