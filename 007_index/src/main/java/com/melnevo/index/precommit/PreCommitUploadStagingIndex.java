/*
 * A branched, compressed index holding one pre-commit upload per commit, plus a per-project lock
 * that serializes work on it. The change retriever holds this lock around its whole execution.
 * Instances are cheap wrappers built over any store from the branching layer, such as a store read
 * at a commit's branch and timestamp.
 */
package com.melnevo.index.precommit;

import com.melnevo.index.external.CommitAssociatedExternalUploadIndexBase;

import java.util.concurrent.locks.Lock;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.lang.SilentAutoClosable;

/**
 * A branched storage index holding pre-commit upload commits.
 */
@Index(name = PreCommitUploadStagingIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED})
public class PreCommitUploadStagingIndex extends CommitAssociatedExternalUploadIndexBase<PreCommitUploadCommit> {

	/** The name of the index. */
	public static final String INDEX_NAME = "pre-commit-staging";

	/**
	 * Obtains the per-project lock to synchronize access to the {@link PreCommitUploadStagingIndex}.
	 */
	public static SilentAutoClosable obtainLock(ILockProvider lockProvider, PublicProjectId projectId) {
		// Both arguments are required because they form the lock's name.
		CCSMAssert.isNotNull(lockProvider, () -> String.format("Expected \"%s\" to be not null", "lockProvider"));
		CCSMAssert.isNotNull(projectId, () -> String.format("Expected \"%s\" to be not null", "projectId"));

		// The name joins the class's simple name and the project id with a hyphen, so each project
		// gets its own lock and different projects never wait on each other.
		Lock lock = lockProvider.obtainLock(PreCommitUploadStagingIndex.class.getSimpleName() + "-" + projectId);
		// Blocks until the lock is acquired, so obtainLock returns only once the caller holds it.
		lock.lock();
		// The returned closeable unlocks the lock when closed, so it belongs in
		// try-with-resources, as in the change retriever.
		return lock::unlock;
	}

	/** Public constructor */
	public PreCommitUploadStagingIndex(IStore store) {
		super(store);
	}

}
