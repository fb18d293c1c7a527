/*
 * Stores MelnevoIssue objects as a keyed-object index without branches, registered as
 * "issue-history" with compressed, commit-isolated storage. One shared IssueDescriber defines the
 * keys. Removal turns each MelnevoIssueId into a describer key and passes those keys on with the
 * removal timestamp.
 */
package com.melnevo.index.issues;

import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Collection;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.UnbranchedKeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An index that allows storing Melnevo issue histories.
 */
@Index(name = IssueHistoryIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.COMMIT_ISOLATED })
public class IssueHistoryIndex extends UnbranchedKeyedObjectIndexBase<MelnevoIssue>
		implements IIssueHistoryIndex<MelnevoIssue> {

	/** The actual index name. */
	public static final String INDEX_NAME = "issue-history";

	// Static and stateless from this class's view, so every IssueHistoryIndex instance reuses this
	// one describer. The removal path depends on the same class's getId to build matching keys.
	private static final IKeyedObjectDescriber<MelnevoIssue> DESCRIBER = new IssueDescriber<>();

	/**
	 * Constructor.
	 */
	public IssueHistoryIndex(IStore store) {
		super(store, DESCRIBER);
	}

	@Override
	public void remove(Collection<MelnevoIssueId> ids, long removalTimestamp) throws StorageException {
		// toList keeps the order of the input ids. An empty collection passes an empty key list.
		removeIds(removalTimestamp, ids.stream().map(IssueDescriber::getId).toList());
	}
}
