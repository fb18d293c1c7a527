package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.index.repository.artifact_store.GlobalArchiveContentIndexBase;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Global index of S3 archive contents over all projects.
 */
@Index(name = S3GlobalArchiveContentIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK}, valueClasses = {String.class})
public class S3GlobalArchiveContentIndex extends GlobalArchiveContentIndexBase {

	/**
	 * The name under which the index is registered.
	 */
	public static final String INDEX_NAME = "s3-global-archive-content";

	// Backing store for the index registered under INDEX_NAME; stored compressed and without
	// rollback.
	public S3GlobalArchiveContentIndex(IStore store) {
		super(store);
	}
}
