package org.solmerio.engine.persistence.store.util;

import java.util.Collection;

import org.jspecify.annotations.Nullable;

/**
 * Scan callback adding the keys of all entries to a collection. Safe for parallel scans.
 */
public class KeyCollectingCallback extends ExceptionHandlingKeyValueCallbackBase {

	/** The collection receiving the keys. */
	private final Collection<byte[]> keys;

	/** Constructor. */
	public KeyCollectingCallback(Collection<byte[]> keys) {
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
