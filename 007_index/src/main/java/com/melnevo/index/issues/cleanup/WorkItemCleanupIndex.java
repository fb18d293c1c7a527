/*
 * Small key-value index that holds the state of the cleanup strategies for one connector. Each
 * value is serialized with StorageUtils into the underlying store under a string key. The real
 * name is set at runtime through setName. INDEX_PLACEHOLDER is the name the strategies reference
 * in their IndexAccess annotations, and buildIndexName derives the per-connector name from it.
 */
package com.melnevo.index.issues.cleanup;

import java.io.Serializable;
import java.time.Instant;
import java.util.Optional;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Index that stores the state of the work item cleanup strategies of a connector. */
@Index(name = WorkItemCleanupIndex.INDEX_PLACEHOLDER, options = {EStorageOption.NO_ROLLBACK,
		EStorageOption.COMMIT_ISOLATED}, valueClasses = {Instant.class, Integer.class})
public class WorkItemCleanupIndex extends IndexBase implements IProjectIndexWithDynamicName {

	public static final String INDEX_PLACEHOLDER = "work-item-cleanup-index";

	private String name;

	public WorkItemCleanupIndex(IStore store) {
		super(store);
	}

	/** Builds the index name for a connector. */
	public static String buildIndexName(String connectorId) {
		// For connector id abc this yields work-item-cleanup-index-abc.
		return INDEX_PLACEHOLDER + "-" + connectorId;
	}

	void setValue(String key, Serializable value) throws StorageException {
		// A null value deletes the key instead of storing a serialized null.
		if (value == null) {
			store.removeWithString(key);
		} else {
			store.putWithString(key, StorageUtils.serialize(value));
		}
	}

	<T extends Serializable> Optional<T> getValue(String key, Class<T> expectedType) throws StorageException {
		byte[] value = store.getWithString(key);
		if (value == null) {
			return Optional.empty();
		}

		// Throws ClassCastException if the stored value is not of expectedType; valueClasses lists
		// Instant and Integer, the two types the strategies store.
		return Optional.of(expectedType.cast(StorageUtils.deserialize(value)));
	}

	@Override
	public void setName(String indexName) {
		this.name = indexName;
	}

	@Override
	public String getName() {
		// Null until setName has been called.
		return name;
	}
}
