package org.solmerio.lib.commons.digest;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Creates message digests (hashes) as lower-case hex strings.
 */
public class Digester {

	private Digester() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the MD5 digest of the UTF-8 bytes of the given string as 32 lower-case hex characters. */
	public static String createMD5Digest(String content) {
		return createMD5Digest(content.getBytes(StandardCharsets.UTF_8));
	}

	/** Returns the MD5 digest of the given bytes as 32 lower-case hex characters. */
	public static String createMD5Digest(byte[] content) {
		return DigestUtils.md5Hex(content);
	}
}
