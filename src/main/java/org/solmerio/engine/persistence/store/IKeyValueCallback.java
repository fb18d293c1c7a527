package org.solmerio.engine.persistence.store;

import org.jspecify.annotations.Nullable;

/**
 * Callback receiving the key/value pairs found by a scan of an {@link IStore}. Scans may call it from several threads
 * in parallel.
 */
@FunctionalInterface
public interface IKeyValueCallback {

	/**
	 * Called for each key/value pair found. The value is <code>null</code> for scans that only list the keys.
	 */
	void callback(byte[] key, byte @Nullable [] value);
}
