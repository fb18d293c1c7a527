package org.solmerio.engine.persistence.store.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;

/**
 * Scan callback recording the size in bytes of the value of each key. Safe for parallel scans.
 */
public class ValueSizeCollectingCallback extends ExceptionHandlingKeyValueCallbackBase {

	/** The value sizes by key. */
	private final Map<ByteArrayWrapper, Integer> valueSizes = new ConcurrentHashMap<>();

	/** {@inheritDoc} */
	@Override
	protected void callbackWithException(byte[] key, byte @Nullable [] value) {
		int size = 0;
		if (value != null) {
			size = value.length;
		}
		valueSizes.put(new ByteArrayWrapper(key), size);
	}

	/** Returns the value sizes by key. */
	public Map<ByteArrayWrapper, Integer> getValueSizes() {
		return valueSizes;
	}
}
