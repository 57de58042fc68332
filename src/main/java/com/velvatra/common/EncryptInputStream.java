/*
 * Wraps another stream and adds 0x67 to each byte modulo 256, which DecryptInputStream undoes; -1
 * at end of stream passes through.
 */
package com.velvatra.common;

import java.io.IOException;
import java.io.InputStream;

public class EncryptInputStream extends InputStream {

	private final InputStream delegate;

	public EncryptInputStream(InputStream delegate) {
		this.delegate = delegate;
	}

	@Override
	public int read() throws IOException {
		int b = delegate.read();
		return b == -1 ? -1 : (b + 0x67) & 0xFF;
	}

	@Override
	public int read(byte[] buff) throws IOException {
		int result = delegate.read(buff);
		if (result != -1) {
			for (int i = 0; i < result; i++) {
				// The byte cast wraps around: 0xF0 + 0x67 becomes 0x57.
				buff[i] = (byte) (buff[i] + 0x67);
			}
			return result;
		} else {
			return result;
		}
	}

}
