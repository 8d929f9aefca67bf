/*
 * Wraps one MessageDigest so a whole InputStream can be hashed into a hex string, read in
 * 8192-byte chunks.
 */
package net.quanotix.fadosh;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest of a whole stream in lower-case hex.
 */
public class MessageDigestAdapter {
	private final MessageDigest md;

	public MessageDigestAdapter(String algorithm) throws NoSuchAlgorithmException {
		md = MessageDigest.getInstance(algorithm);
	}

	/** Reads the stream to its end and closes it. */
	public String digest(InputStream is) throws IOException {
		// The reset discards bytes left over from an earlier call that threw part-way. Because md
		// is shared, an adapter can digest only one stream at a time.
		md.reset();
		try {
			byte[] buf = new byte[8192];
			for (int len = is.read(buf); len != -1; len = is.read(buf)) md.update(buf, 0, len);
		} finally {
			is.close();
		}
		StringBuilder sb = new StringBuilder();
		// %02x pads to two digits and prints bytes as unsigned: 10 gives "0a" and -1 gives "ff".
		for (byte b : md.digest()) sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
