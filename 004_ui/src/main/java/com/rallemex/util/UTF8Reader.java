package com.rallemex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Strict UTF-8 decoder for source files. A leading byte order mark is skipped.
 */
public class UTF8Reader {

	public UTF8Reader() {
	}

	/**
	 * Reads the stream (up to <code>length</code> bytes, or to its end when length is negative)
	 * and decodes it. Returns null when the bytes are not valid UTF-8.
	 */
	public char[] decode(InputStream in, long length) throws IOException {
		byte[] bytes = read(in, length);
		int offset = 0;
		if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB
				&& (bytes[2] & 0xFF) == 0xBF) {
			offset = 3;
		}
		CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
		try {
			CharBuffer chars = decoder.decode(ByteBuffer.wrap(bytes, offset, bytes.length - offset));
			char[] result = new char[chars.remaining()];
			chars.get(result);
			return result;
		} catch (CharacterCodingException e) {
			return null;
		}
	}

	private static byte[] read(InputStream in, long length) throws IOException {
		if (length >= 0 && length < Integer.MAX_VALUE) {
			byte[] bytes = new byte[(int) length];
			int n = 0;
			while (n < bytes.length) {
				int r = in.read(bytes, n, bytes.length - n);
				if (r < 0) {
					byte[] temp = new byte[n];
					System.arraycopy(bytes, 0, temp, 0, n);
					return temp;
				}
				n += r;
			}
			return bytes;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int r;
		while ((r = in.read(buf)) > 0) {
			out.write(buf, 0, r);
		}
		return out.toByteArray();
	}
}
