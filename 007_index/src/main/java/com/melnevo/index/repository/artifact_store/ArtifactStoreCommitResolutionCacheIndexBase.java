package com.melnevo.index.repository.artifact_store;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Allows to cache for a foreign repository's *commit* on a given *branch*
 * and *revision* the local commit.
 */
public abstract class ArtifactStoreCommitResolutionCacheIndexBase implements IProjectIndexWithDynamicName {

	private final ValueIndex<CommitDescriptor> delegate;
	private String indexInstanceName;

	/**
	 * Values are stored via Java serialization, so CommitDescriptor changes affect reading
	 * existing entries.
	 */
	protected ArtifactStoreCommitResolutionCacheIndexBase(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * @param foreignRepositoryId the foreign repository id (may be empty)
	 * @param revision            the revision (without any branch identifier)
	 * @param branchName          the branch
	 * @return the local commit descriptor or null if none has been stored
	 */
	public CommitDescriptor getCommit(String foreignRepositoryId, String revision, String branchName)
			throws StorageException {
		return delegate.getValue(createKey(foreignRepositoryId, revision, branchName));
	}

	/**
	 * Stores the local commit description for the given foreign repository id,
	 * revision, and branch.
	 *
	 * @param foreignRepositoryId the foreign repository id (may be empty)
	 * @param revision            the revision (without any branch identifier)
	 * @param branchName          the branch
	 * @param commit              the corresponding commit
	 */
	public void storeCommit(String foreignRepositoryId, String revision, String branchName, CommitDescriptor commit)
			throws StorageException {
		delegate.setValue(createKey(foreignRepositoryId, revision, branchName), commit);
	}

	/** Creates the key to perform the lookup in the delegate */
	private static String createKey(String foreignRepositoryId, String revision, String branchName) {
		StringBuilder key = new StringBuilder();
		// An empty or null repository id adds no prefix, so "main@abc" is the key; with id "r1" it
		// becomes "r1-main@abc". Since "-" may also occur in branch names, distinct triples are
		// not guaranteed to give distinct keys.
		if (!StringUtils.isEmpty(foreignRepositoryId)) {
			key.append(foreignRepositoryId).append("-");
		}
		key.append(branchName).append("@").append(revision);
		return key.toString();
	}

	@Override
	public void setName(String indexInstanceName) {
		this.indexInstanceName = indexInstanceName;
	}

	@Override
	public String getName() {
		return indexInstanceName;
	}

}
