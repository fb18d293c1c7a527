package com.melnevo.index.repository.artifact_store.external_storage.file_system;

import com.melnevo.index.repository.artifact_store.ArtifactStoreCommitResolutionCacheIndexBase;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index implementation for caching commit resolution results when the file system storage is used.
 */
@Index(
		name = FileSystemCommitResolutionCacheIndex.PLACEHOLDER,
		options = {EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK})
public class FileSystemCommitResolutionCacheIndex extends ArtifactStoreCommitResolutionCacheIndexBase {

	/**
	 * Placeholder name of this index, combined with the connector identifier to form the index name.
	 */
	public static final String PLACEHOLDER = "file-system-commit-resolution-cache-placeholder";

	// Stored compressed and without rollback.
	public FileSystemCommitResolutionCacheIndex(IStore store) {
		super(store);
	}

	// Each connector gets its own cache index, named from the connector id and the placeholder.
	public static String createIndexName(String connectorId) {
		return IProjectIndexWithDynamicName.createIndexName(connectorId, PLACEHOLDER);
	}
}
