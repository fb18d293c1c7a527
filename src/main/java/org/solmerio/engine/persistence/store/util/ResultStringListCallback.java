package org.solmerio.engine.persistence.store.util;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Scan callback collecting the UTF-8 decoded values into a list. Safe for parallel scans.
 */
public class ResultStringListCallback extends ExceptionHandlingKeyValueCallbackBase {

	/** The decoded values in the order they were received. */
	private final List<String> result = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	protected void callbackWithException(byte[] key, byte @Nullable [] value) {
		synchronized (result) {
			result.add(StringUtils.bytesToString(value));
		}
	}

	/** Returns the decoded values, or throws the first exception caught during the scan. */
	public List<String> getResultOrThrowException() throws StorageException {
		throwCaughtException();
		return result;
	}
}
