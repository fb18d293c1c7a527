/*
 * Wraps a store and offers the abbreviator for strings in its keys and values as a store
 * capability. Point reads, writes and removals pass straight to the wrapped store; every range,
 * prefix, list and prefix-removal operation first checks a flag and throws IllegalStateException
 * while the flag is off. The flag starts false, so callers must call setAllowRangeQueries(true)
 * before any such query. The capability lookup returns this wrapper itself for capability types it
 * implements and falls back to the wrapped store for all others.
 */
package org.solmerio.engine.persistence.store.base;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IAbbreviationStoreCapability;
import org.solmerio.engine.persistence.store.capability.IStoreCapability;
import org.solmerio.engine.persistence.store.util.IStorageAbbreviator;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;

/**
 * Store offering an abbreviator for the strings in its keys and values ({@link IAbbreviationStoreCapability}). As
 * abbreviated keys do not keep the order of the strings, range, prefix and prefix removal queries fail with an
 * {@link IllegalStateException} until they are enabled with {@link #setAllowRangeQueries(boolean)}.
 */
public class StoreWithAbbreviationSupport extends DelegatingStore implements IAbbreviationStoreCapability {

	/** The abbreviator. */
	private final StorageStringAbbreviator stringAbbreviator;

	/** Whether range queries are allowed. */
	private volatile boolean allowRangeQueries;

	/** Constructor. */
	public StoreWithAbbreviationSupport(IStore store, IStorageAbbreviator abbreviator) {
		// Builds a fresh StorageStringAbbreviator around the given abbreviator; the other
		// constructor lets several stores share one.
		this(store, new StorageStringAbbreviator(abbreviator));
	}

	/** Constructor. */
	public StoreWithAbbreviationSupport(IStore store, StorageStringAbbreviator stringAbbreviator) {
		super(store);
		this.stringAbbreviator = stringAbbreviator;
	}

	/** {@inheritDoc} */
	@Override
	public IStorageAbbreviator abbreviator() {
		// Returns the abbreviator wrapped by the string abbreviator, the one given to the first
		// constructor.
		return stringAbbreviator.getAbbreviator();
	}

	/** {@inheritDoc} */
	@Override
	public StorageStringAbbreviator getStringAbbreviator() {
		return stringAbbreviator;
	}

	/** {@inheritDoc} */
	@Override
	public void setAllowRangeQueries(boolean allowRangeQueries) {
		// The field is volatile, so a flag set on one thread is seen by scans started on other
		// threads.
		this.allowRangeQueries = allowRangeQueries;
	}

	private void checkRangeQueriesAllowed() {
		if (!allowRangeQueries) {
			// Unchecked and thrown before the wrapped store is touched, so a rejected query reads
			// or changes nothing.
			throw new IllegalStateException("Range queries are not enabled for this store with abbreviated strings");
		}
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte @NonNull [] prefix) throws StorageException {
		// Prefix removal depends on key order just like a scan, so it is guarded too.
		checkRangeQueriesAllowed();
		super.removeByPrefix(prefix);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		checkRangeQueriesAllowed();
		super.scan(beginKey, endKey, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException {
		checkRangeQueriesAllowed();
		super.scan(prefix, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks)
			throws StorageException {
		// Needs its own check: DelegatingStore sends list scans directly to the wrapped store, not
		// through the guarded single-prefix scan of this class.
		checkRangeQueriesAllowed();
		super.scan(prefixes, callbacks);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte @Nullable [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		// A null begin key, a scan from the start of the store, is rejected the same way while the
		// flag is off.
		checkRangeQueriesAllowed();
		super.scanKeys(beginKey, endKey, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException {
		checkRangeQueriesAllowed();
		super.scanKeys(prefix, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks)
			throws StorageException {
		checkRangeQueriesAllowed();
		super.scanKeys(prefixes, callbacks);
	}

	/** Supports {@link IAbbreviationStoreCapability} besides the capabilities of the wrapped store. */
	@Override
	public <T extends IStoreCapability> Optional<T> getCapability(Class<T> capability) {
		// True for any capability interface this class implements, such as
		// IAbbreviationStoreCapability, in which case this wrapper itself is returned.
		if (capability.isInstance(this)) {
			return Optional.of(capability.cast(this));
		}
		// All other capabilities are looked up in the wrapped store.
		return super.getCapability(capability);
	}
}
