/*
 * Declares the persistence index for S3 commit-resolution cache data, stored compressed and
 * without rollback; all behaviour comes from the base class, and the annotation gives the index
 * name as dynamic.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.index.repository.artifact_store.ArtifactStoreCommitResolutionCacheIndexBase;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * A cache index for commit resolution information.
 */

@Index(name = "(dynamic)",
		options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class S3CommitResolutionCacheIndex extends ArtifactStoreCommitResolutionCacheIndexBase {

	public static final String BASE_NAME = "s3-commit-resolution-cache";

	public S3CommitResolutionCacheIndex(IStore store) {
		super(store);
	}
}
