package com.melnevo.core.option;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A key value store for serializable options.
 */
public abstract class OptionIndexBase {
	/** The underlying storage implementation for options. */
	private final ValueIndex<IOption> delegate;

	protected OptionIndexBase(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Sets the option value for the given option key. */
	public void setOption(String optionKey, IOption optionValue) throws StorageException {
		delegate.setValue(optionKey, optionValue);
	}

	/** Returns all values that have keys that start with the given prefix. */
	public PairList<String, IOption> getOptionsStartingWith(String optionKeyPrefix) throws StorageException {
		return delegate.getEntriesStartingWith(optionKeyPrefix);
	}

	/** Returns the entry with the specified key. May also return null if no such entry exists. */
	public @Nullable IOption getOption(String optionKey) throws StorageException {
		return delegate.getValue(optionKey);
	}

	/** Removes entry with the specified key. */
	public void removeOption(String optionKey) throws StorageException {
		delegate.removeValue(optionKey);
	}

	/** Removes entries with the specified keys. */
	public void removeOptions(List<String> optionKeysToDelete) throws StorageException {
		delegate.removeValues(optionKeysToDelete);
	}

	/** Returns all keys. */
	public List<String> getAllOptionKeys() throws StorageException {
		return delegate.getAllKeys();
	}

	/**
	 * Adds all given options into the index under the given keys.
	 * Finally, writes changes to store.
	 */
	public void setOptions(PairList<String, IOption> optionKeyAndValues) throws StorageException {
		delegate.setValues(optionKeyAndValues);
	}
}
