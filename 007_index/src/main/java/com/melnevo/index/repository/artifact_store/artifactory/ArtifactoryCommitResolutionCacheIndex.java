/*
 * Artifactory commit-resolution cache index, stored compressed and without rollback under a name
 * set at runtime. Its behavior comes from the base class, and BASE_NAME holds the name fragment
 * for this kind of index.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.index.repository.artifact_store.ArtifactStoreCommitResolutionCacheIndexBase;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

@Index(name = "(dynamic)", options = {EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK})
public class ArtifactoryCommitResolutionCacheIndex extends ArtifactStoreCommitResolutionCacheIndexBase {

	public static final String BASE_NAME = "artifactory-commit-resolution-cache";

	public ArtifactoryCommitResolutionCacheIndex(IStore store) {
		super(store);
	}
}
