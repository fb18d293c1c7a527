/*
 * Declares the commit-isolated index named repository-log-file-churn that stores
 * RepositoryLogFileChurn values through the commit association base class, and marks it as a
 * project index that supports rollback.
 */
package com.melnevo.index.repository;

import com.melnevo.core.index.CommitAssociationIndexBase;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores the aggregated number of files added, changed, and deleted per commit.
 */
@Index(name = RepositoryLogFileChurnIndex.INDEX_NAME, options = EStorageOption.COMMIT_ISOLATED)
public class RepositoryLogFileChurnIndex extends CommitAssociationIndexBase<RepositoryLogFileChurn>
        implements IProjectIndex, IRollbackableIndex {

    /** Index name */
    public static final String INDEX_NAME = "repository-log-file-churn";

    /** Constructor */
    public RepositoryLogFileChurnIndex(IStore store) {
        // Only hands the store to the base class, which handles reading and writing.
        super(store);
    }
}
