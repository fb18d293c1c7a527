/*
 * Declares the storage index named "finding-blacklist-staging", whose values are
 * FindingBlacklistCommit objects and which is branched, backed up, compressed, without rollback
 * and mountable across projects. Its storage behaviour comes from the commit-associated external
 * upload index base, and only the lock lookup is added here.
 */
package com.melnevo.index.blacklisting;

import com.melnevo.index.external.CommitAssociatedExternalUploadIndexBase;

import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.index.IMountableStorageIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The staging index for the finding blacklist. */
@Index(name = FindingBlacklistStagingIndex.INDEX_NAME, options = {EStorageOption.BRANCHED, EStorageOption.BACKUP,
		EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK, EStorageOption.CROSS_PROJECT_MOUNTABLE},
		valueClasses = FindingBlacklistCommit.class)
public class FindingBlacklistStagingIndex extends CommitAssociatedExternalUploadIndexBase<FindingBlacklistCommit>
		implements IMountableStorageIndex {

	/** Index name. */
	public static final String INDEX_NAME = "finding-blacklist-staging";

	/** Constructor. */
	public FindingBlacklistStagingIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	public Lock obtainStoreLock(String filename) {
		// The lock for the given file name comes from the inherited store and is not created here.
		return store.obtainLock(filename);
	}

}
