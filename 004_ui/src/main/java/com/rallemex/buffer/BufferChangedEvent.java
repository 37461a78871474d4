package com.rallemex.buffer;

import java.util.EventObject;

/**
 * A change of a buffer: <code>length</code> characters at <code>offset</code> replaced by
 * <code>text</code>. A change of the whole file (on disk) has offset 0, length -1 and no text.
 */
public class BufferChangedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private int offset;
	private int length;
	private String text;

	public BufferChangedEvent(IBuffer buffer, int offset, int length, String text) {
		super(buffer);
		this.offset = offset;
		this.length = length;
		this.text = text;
	}

	public IBuffer getBuffer() {
		return (IBuffer) getSource();
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	public String getText() {
		return text;
	}
}
