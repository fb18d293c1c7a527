package com.melnevo.index.repository.artifact_store.external_storage.file_system;

import com.melnevo.index.repository.artifact_store.ArchiveIndexBase;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index implementation for storing archive contents when the file system storage is used. */
@Index(name = FileSystemArchiveIndex.PLACEHOLDER, options = {EStorageOption.COMPRESSED}, valueClasses = {String.class})
public class FileSystemArchiveIndex extends ArchiveIndexBase {

	/**
	 * Placeholder name of this index, combined with the connector identifier to form the index name.
	 */
	public static final String PLACEHOLDER = "file-system-archive-content-placeholder";

	// The index name is dynamic and built with createIndexName, not taken from the placeholder
	// directly.
	public FileSystemArchiveIndex(IStore store) {
		super(store);
	}

	// Each connector identifier gets its own archive index.
	public static String createIndexName(String connectionIdentifier) {
		return IProjectIndexWithDynamicName.createIndexName(connectionIdentifier, PLACEHOLDER);
	}

	@Override
	protected int getMaximumRetryCount() {
		// Failed operations on this index are never retried.
		return 0;
	}
}
