package com.eltatro.integralwall.b;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Base64 encoder on LineEncoder (57 bytes a line, 3 bytes a call), and the SHA-1 hash the request
 * signature uses.
 */
public final class Hasher extends LineEncoder {
	private static final char[] CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
			.toCharArray();

	@Override
	protected void encodeLine(OutputStream out, byte[] bs, int off, int len) throws IOException {
		int b0 = bs[off] & 0xff;
		int b1 = len > 1 ? bs[off + 1] & 0xff : 0;
		int b2 = len > 2 ? bs[off + 2] & 0xff : 0;
		out.write(CHARS[b0 >>> 2]);
		out.write(CHARS[((b0 & 0x3) << 4) | (b1 >>> 4)]);
		out.write(len > 1 ? CHARS[((b1 & 0xf) << 2) | (b2 >>> 6)] : '=');
		out.write(len > 2 ? CHARS[b2 & 0x3f] : '=');
	}

	/** Base64 of the SHA-1 digest of the data. */
	public String hash(byte[] data) {
		try {
			return encode(MessageDigest.getInstance("SHA-1").digest(data));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
