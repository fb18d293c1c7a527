/*
 * Serves test metrics built from stored queries of the test type. To look up a directory entry, it
 * opens the test history index at the requested state, asks the base class for the path's issue
 * ids, and lets the base build the entry from them. Lookups for a commit open the same index at
 * that commit.
 */
package com.melnevo.index.resource.retrieval_strategy;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.user.User;
import com.melnevo.index.query.StoredQueryIndex.EStoredQueryType;
import com.melnevo.index.tests.TestHistoryIndex;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public class TestQueryMetricRetrievalStrategy extends StoredQueryMetricRetrievalStrategyBase {

	public TestQueryMetricRetrievalStrategy(ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, User currentUser) {
		super(projectStorageSystem, globalStorageSystem, currentUser, EStoredQueryType.TEST);
	}

	@Override
	public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption)
			throws StorageException {
		TestHistoryIndex historyIndex =
				projectStorageSystem.openProjectIndex(TestHistoryIndex.class, historyAccessOption);
		List<String> issueIds = super.getIssueIds(uniformPath, historyIndex, historyAccessOption);
		// When the base class yields no id list, no entry is built and null is returned.
		if (issueIds == null) {
			return null;
		}

		return getMetricDirectoryEntry(issueIds, uniformPath, 1);
	}

	@Override
	protected String getBasicMetricName() {
		return "Tests";
	}

	@Override
	protected TestHistoryIndex getHistoryIndex(CommitDescriptor commit) throws StorageException {
		return projectStorageSystem.openProjectIndex(TestHistoryIndex.class,
				HistoryAccessOption.readCommit(commit));
	}
}
