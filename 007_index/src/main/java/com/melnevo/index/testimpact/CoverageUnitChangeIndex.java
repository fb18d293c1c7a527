package com.melnevo.index.testimpact;

import com.melnevo.core.index.CommitAssociationIndexBase;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An index that stores, per commit, the list of coverage units which have been deleted/changed.
 */
@Index(name = CoverageUnitChangeIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.COMMIT_ISOLATED})
public class CoverageUnitChangeIndex extends CommitAssociationIndexBase<CoverageUnitChangeEntry> implements
		IProjectIndex {

	public static final String INDEX_NAME = "testwise-coverage-changes";

	public CoverageUnitChangeIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the entry associated to the {@code commit} or, if none exists, a new empty entry.
	 */
	public CoverageUnitChangeEntry getExistingOrEmptyEntry(CommitDescriptor commit) throws StorageException {
		// A new entry is not stored; callers must write it back themselves to persist changes.
		return Optional.ofNullable(getEntry(commit))
				.orElseGet(() -> new CoverageUnitChangeEntry(commit));
	}

}
