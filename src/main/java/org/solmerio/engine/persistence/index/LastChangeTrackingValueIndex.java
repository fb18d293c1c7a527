package org.solmerio.engine.persistence.index;

import java.util.Collection;
import java.util.HashSet;
import java.util.OptionalLong;
import java.util.Set;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link ValueIndex} of Java-serialized values that records the time of its last change. The values are kept in the
 * partition {@value #VALUES_PARTITION} of the store, the timestamp of the last change under the key
 * {@value #LAST_CHANGE_KEY} of the partition {@value #META_PARTITION}. The merging setters record the change through
 * the setters they use.
 */
public class LastChangeTrackingValueIndex<T> extends ValueIndex<T> implements IChangeTrackingIndex,
		IStorageKeyTranslatingIndex {

	/** The partition of the values. */
	private static final String VALUES_PARTITION = "values";

	/** The partition of the change timestamp. */
	private static final String META_PARTITION = "meta";

	/** The key of the change timestamp in the meta partition. */
	private static final String LAST_CHANGE_KEY = "last-change";

	/** The partition holding the values. */
	private final DelegatingPartitionStore valuesStore;

	/** The partition holding the change timestamp. */
	private final DelegatingPartitionStore metaStore;

	/** Constructor. */
	public LastChangeTrackingValueIndex(IStore store) {
		this(new DelegatingPartitionStore(store, VALUES_PARTITION), new DelegatingPartitionStore(store, META_PARTITION));
	}

	private LastChangeTrackingValueIndex(DelegatingPartitionStore valuesStore, DelegatingPartitionStore metaStore) {
		super(valuesStore, ISerializer.forSerializable());
		this.valuesStore = valuesStore;
		this.metaStore = metaStore;
	}

	/** {@inheritDoc} */
	@Override
	public OptionalLong getLastChangeTimestamp() throws StorageException {
		return ByteArrayUtils.byteArrayToOptionalLong(metaStore.get(StringUtils.stringToBytes(LAST_CHANGE_KEY)));
	}

	/** Records the current time as time of the last change. */
	private void recordChange() throws StorageException {
		metaStore.put(StringUtils.stringToBytes(LAST_CHANGE_KEY),
				ByteArrayUtils.longToByteArray(System.currentTimeMillis()));
	}

	/** {@inheritDoc} */
	@Override
	public void setValue(String key, T value) throws StorageException {
		super.setValue(key, value);
		recordChange();
	}

	/** {@inheritDoc} */
	@Override
	public void setValues(PairList<String, ? extends T> keysValues) throws StorageException {
		super.setValues(keysValues);
		recordChange();
	}

	/** {@inheritDoc} */
	@Override
	public void removeValue(String key) throws StorageException {
		super.removeValue(key);
		recordChange();
	}

	/** {@inheritDoc} */
	@Override
	public void removeValues(Collection<String> keys) throws StorageException {
		super.removeValues(keys);
		recordChange();
	}

	/** {@inheritDoc} */
	@Override
	public void removeEntriesStartingWith(Collection<String> prefixes) throws StorageException {
		super.removeEntriesStartingWith(prefixes);
		recordChange();
	}

	/** {@inheritDoc} */
	@Override
	public void removeAllEntries() throws StorageException {
		super.removeAllEntries();
		recordChange();
	}

	/**
	 * Translates store keys of the values to the keys of the values; the key of the change timestamp has no public
	 * key.
	 */
	@Override
	public Set<StorageKey> resolveToPublicKeys(Collection<StorageKey> keys) throws IllegalArgumentException {
		Set<StorageKey> result = new HashSet<>();
		for (StorageKey key : keys) {
			if (valuesStore.isFromThisPartition(key.getKey())) {
				result.add(new StorageKey(valuesStore.getOriginalKey(key.getKey())));
			} else if (!metaStore.isFromThisPartition(key.getKey())) {
				throw new IllegalArgumentException("The key '" + key + "' is not a key of this index");
			}
		}
		return result;
	}
}
