package org.solmerio.engine.persistence.store.util;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Scan callback deserializing the values (written with {@link StorageUtils#serialize(Object)}) into a list. Safe for
 * parallel scans.
 */
public class ResultListCallback<T> extends ExceptionHandlingKeyValueCallbackBase {

	/** The deserialized values in the order they were received. */
	private final List<T> result = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	@SuppressWarnings("unchecked")
	protected void callbackWithException(byte[] key, byte @Nullable [] value) throws StorageException {
		T deserialized = (T) StorageUtils.deserialize(value);
		synchronized (result) {
			result.add(deserialized);
		}
	}

	/** Returns the deserialized values, or throws the first exception caught during the scan. */
	public List<T> getResultOrThrowException() throws StorageException {
		throwCaughtException();
		return result;
	}
}
