package com.melnevo.core.metrics.directory;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Directory structure for uniform path based CCSM metric values, stored under a dynamic index name.
 */
@Index(name = "(dynamic)", options = {EStorageOption.BRANCHED, EStorageOption.ABBREVIATE_STRINGS},
		valueClasses = byte[].class)
public class MetricDirectoryIndex extends MetricDirectoryIndexBase implements IProjectIndexWithDynamicName {

	/** Index name. */
	public static final String INDEX_NAME = "metrics-dir";

	/** The index instance name. */
	private String indexInstanceName;

	/** Constructor. */
	public MetricDirectoryIndex(IStore store) {
		super(store);
	}

	/** Sets the index instance name. */
	public void setName(String name) {
		this.indexInstanceName = name;
	}

	@Override
	public String getName() {
		return indexInstanceName;
	}

	/**
	 * Returns whether the index does not contain any metrics data.
	 */
	public boolean isEmpty() throws StorageException {
		// Emptiness is checked by counting keys in the store, which counts every key rather than
		// stopping at the first.
		return StorageUtils.keyCount(store) == 0;
	}
}
