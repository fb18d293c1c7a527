package org.solmerio.engine.persistence.store.statistics;

import java.util.concurrent.atomic.AtomicLong;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;

/**
 * Scan callback collecting the number of entries and the total sizes of keys and values of a store. Safe for scans
 * calling it from several threads.
 */
public class StatisticsCollectingCallback implements IKeyValueCallback {

	/** Header of the columns of {@link #toCsvString()}, separated by semicolons. */
	public static final String CSV_HEADER = "Entries;Key size;Value size";

	/** The number of entries seen. */
	private final AtomicLong entryCount = new AtomicLong();

	/** The total size of the keys in bytes. */
	private final AtomicLong keySize = new AtomicLong();

	/** The total size of the values in bytes. */
	private final AtomicLong valueSize = new AtomicLong();

	/** {@inheritDoc} */
	@Override
	public void callback(byte[] key, byte @Nullable [] value) {
		entryCount.incrementAndGet();
		keySize.addAndGet(key.length);
		if (value != null) {
			valueSize.addAndGet(value.length);
		}
	}

	/** Returns the total size of the keys in bytes. */
	public long getKeySize() {
		return keySize.get();
	}

	/** Returns the total size of the values in bytes. */
	public long getValueSize() {
		return valueSize.get();
	}

	/** Returns entry count, key size and value size separated by semicolons, see {@link #CSV_HEADER}. */
	public String toCsvString() {
		return entryCount.get() + ";" + keySize.get() + ";" + valueSize.get();
	}
}
