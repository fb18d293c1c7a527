package com.melnevo.index.commit_alert;

import com.melnevo.core.index.CommitAssociationIndexBase;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores the {@link CommitAlerts} of each commit, i.e. the alerts raised for the commit and the alert checks that
 * already ran on it.
 */
@Index(name = CommitAlertIndex.INDEX_NAME, options = EStorageOption.COMMIT_ISOLATED)
public class CommitAlertIndex extends CommitAssociationIndexBase<CommitAlerts> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "commit-alerts";

	/** Constructor. */
	public CommitAlertIndex(IStore store) {
		super(store);
	}
}
