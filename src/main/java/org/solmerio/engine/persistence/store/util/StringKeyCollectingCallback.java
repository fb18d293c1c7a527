package org.solmerio.engine.persistence.store.util;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Scan callback adding the UTF-8 decoded keys of all entries to a list. Safe for parallel scans.
 */
public class StringKeyCollectingCallback extends ExceptionHandlingKeyValueCallbackBase {

	/** The list receiving the keys. */
	private final List<String> keys;

	/** Constructor. */
	public StringKeyCollectingCallback(List<String> keys) {
		this.keys = keys;
	}

	/** {@inheritDoc} */
	@Override
	protected void callbackWithException(byte[] key, byte @Nullable [] value) {
		synchronized (keys) {
			keys.add(StringUtils.bytesToString(key));
		}
	}
}
