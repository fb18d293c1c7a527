// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.config.persistence;

import com.microsoft.tfs.core.persistence.FilesystemPersistenceStore;

/** Supplies the stores a connection keeps its cached data, configuration and logs in. */
public interface PersistenceStoreProvider {

	/** Returns the store for cached data. */
	FilesystemPersistenceStore getCachePersistenceStore();

	/** Returns the store for configuration. */
	FilesystemPersistenceStore getConfigurationPersistenceStore();

	/** Returns the store for logs. */
	FilesystemPersistenceStore getLogPersistenceStore();
}
