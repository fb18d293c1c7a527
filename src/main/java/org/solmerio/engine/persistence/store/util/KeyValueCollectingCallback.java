package org.solmerio.engine.persistence.store.util;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Scan callback adding all entries to a {@link PairList}. Safe for parallel scans.
 */
public class KeyValueCollectingCallback extends ExceptionHandlingKeyValueCallbackBase {

	/** The list receiving the entries. */
	private final PairList<byte[], byte[]> entries;

	/** Constructor. */
	public KeyValueCollectingCallback(PairList<byte[], byte[]> entries) {
		this.entries = entries;
	}

	/** {@inheritDoc} */
	@Override
	protected void callbackWithException(byte[] key, byte @Nullable [] value) {
		synchronized (entries) {
			entries.add(key, value);
		}
	}
}
