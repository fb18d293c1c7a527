package org.solmerio.engine.persistence.store.util;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for scan callbacks whose handling of an entry may fail with a {@link StorageException}. The first
 * exception is kept (later entries are still passed on) and rethrown by {@link #throwCaughtException()} after the
 * scan.
 */
public abstract class ExceptionHandlingKeyValueCallbackBase implements IKeyValueCallback {

	/** The first exception thrown while handling an entry. */
	private volatile @Nullable StorageException caughtException;

	/** {@inheritDoc} */
	@Override
	public void callback(byte[] key, byte @Nullable [] value) {
		try {
			callbackWithException(key, value);
		} catch (StorageException e) {
			synchronized (this) {
				if (caughtException == null) {
					caughtException = e;
				}
			}
		}
	}

	/** Handles one entry of the scan. */
	protected abstract void callbackWithException(byte[] key, byte @Nullable [] value) throws StorageException;

	/** Throws the first exception caught during the scan, if any. */
	public void throwCaughtException() throws StorageException {
		StorageException exception = caughtException;
		if (exception != null) {
			throw exception;
		}
	}
}
