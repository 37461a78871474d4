package com.rallemex.buffer;

/**
 * Notified of changes to a buffer's contents and of its closing.
 */
public interface IBufferListener {

	void bufferAboutToBeChanged(BufferChangedEvent event);

	void bufferChanged(BufferChangedEvent event);

	/**
	 * The live document behind the buffer went away (its editor closed).
	 */
	void bufferClosed(IBuffer buffer);
}
