package com.melnevo.index.requirements_tracing.index;

import com.melnevo.wia.MelnevoIssue;

import java.util.UUID;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Index for the in memory cache of WorkItemChangeCache. Never persists anything, but will store
 * all changes temporarily on disk if necessary.
 *
 * @see WorkItemChangeCache
 */
@Index(name = WorkItemChangeCacheIndex.PLACEHOLDER,
		options = EStorageOption.NO_ROLLBACK,
		valueClasses = {WorkItemChange.class})
public class WorkItemChangeCacheIndex implements IProjectIndexWithDynamicName {

	/** Placeholder name for this index. */
	public static final String PLACEHOLDER = "work-item-change-cache-placeholder";

	/** Returns the index name with support for connectors. */
	public static String getIndexNameForConnector(String connectorId) {
		// Each connector gets its own index name derived from the placeholder.
		return IProjectIndexWithDynamicName.createIndexName(connectorId, PLACEHOLDER);
	}

	private String name;
	// Underlying store to store the caches (partitioned).
	private final IStore baseStore;

	public WorkItemChangeCacheIndex(IStore store) {
		this.baseStore = store;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String indexName) {
		this.name = indexName;
	}

	public <T extends MelnevoIssue> WorkItemChangeCache<T> createCache() {
		UUID uuid = UUID.randomUUID();
		// A random UUID gives each cache its own partition, so caches sharing baseStore never see
		// each other's entries.
		return new WorkItemChangeCache<>(new DelegatingPartitionStore(baseStore,
				serialize(uuid), uuid.toString()));
	}

	// Removes the partitions of all caches created from this index, not only one of them.
	public void clear() throws StorageException {
		StorageUtils.clearStore(baseStore);
	}

	// Serialize a UUID into a 16 bytes wide byte array.
	private static byte[] serialize(UUID value) {
		// Most significant bits fill bytes 0 to 7, least significant bits bytes 8 to 15.
		byte[] bytes = new byte[16];
		ByteArrayUtils.putLongIntoByteArray(bytes, 0, value.getMostSignificantBits());
		ByteArrayUtils.putLongIntoByteArray(bytes, 8, value.getLeastSignificantBits());
		return bytes;
	}
}
