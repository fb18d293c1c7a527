package org.solmerio.engine.persistence.store.util;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Scan callback adding the keys of all entries to a list. Safe for parallel scans.
 */
public class KeyCollectingCallback extends ExceptionHandlingKeyValueCallbackBase {

	/** The list receiving the keys. */
	private final List<byte[]> keys;

	/** Constructor. */
	public KeyCollectingCallback(List<byte[]> keys) {
		this.keys = keys;
	}

	/** {@inheritDoc} */
	@Override
	protected void callbackWithException(byte[] key, byte @Nullable [] value) {
		synchronized (keys) {
			keys.add(key);
		}
	}
}
