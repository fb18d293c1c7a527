package com.melnevo.index.tracking.index;

import com.melnevo.core.index.CommitAssociationIndexBase;
import com.melnevo.index.tracking.FindingChurnList;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores the {@link FindingChurnList} of each commit, i.e. the findings the commit added, changed and removed.
 */
@Index(name = FindingChurnListIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.COMMIT_ISOLATED })
public class FindingChurnListIndex extends CommitAssociationIndexBase<FindingChurnList> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "finding-churn-list";

	/** Constructor. */
	public FindingChurnListIndex(IStore store) {
		super(store);
	}
}
