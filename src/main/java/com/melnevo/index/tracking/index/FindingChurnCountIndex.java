package com.melnevo.index.tracking.index;

import com.melnevo.core.index.CommitAssociationIndexBase;
import com.melnevo.index.tracking.FindingChurnCount;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores the {@link FindingChurnCount} of each commit, i.e. the numbers of findings the commit added, changed and
 * removed.
 */
@Index(name = FindingChurnCountIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.COMMIT_ISOLATED })
public class FindingChurnCountIndex extends CommitAssociationIndexBase<FindingChurnCount> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "finding-churn-count";

	/** Constructor. */
	public FindingChurnCountIndex(IStore store) {
		super(store);
	}
}
