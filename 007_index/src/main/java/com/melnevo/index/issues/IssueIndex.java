/*
 * Concrete issue index for plain MelnevoIssue values, registered as "issues". Unlike the history
 * index, its storage options add NO_ROLLBACK. All storage behaviour comes from IssueIndexBase.
 */
package com.melnevo.index.issues;

import com.melnevo.wia.MelnevoIssue;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * A melnevo issue index storing {@link MelnevoIssue}s.
 */
@Index(name = IssueIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK,
		EStorageOption.COMMIT_ISOLATED })
public class IssueIndex extends IssueIndexBase<MelnevoIssue> {

	/** The actual index name. */
	public static final String INDEX_NAME = "issues";

	/**
	 * Constructor.
	 */
	public IssueIndex(IStore store) {
		super(store);
	}
}
