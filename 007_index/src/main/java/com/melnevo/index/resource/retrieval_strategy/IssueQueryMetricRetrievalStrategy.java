/*
 * Provides metric directory entries for stored issue queries, configuring the stored-query base
 * class with the ISSUE query type. An entry lookup opens the project's issue history index, lets
 * the base resolve the issue ids for the path and access option, and builds the entry from those
 * ids. The two overridden hooks give the base the metric name and the issue history index.
 */
package com.melnevo.index.resource.retrieval_strategy;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.user.User;
import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.index.query.StoredQueryIndex;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** An {@link IMetricRetrievalStrategy} obtaining metric data for stored queries about issues. */
public class IssueQueryMetricRetrievalStrategy extends StoredQueryMetricRetrievalStrategyBase {

	public IssueQueryMetricRetrievalStrategy(ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, User currentUser) {
		super(projectStorageSystem, globalStorageSystem, currentUser,
				StoredQueryIndex.EStoredQueryType.ISSUE);
	}

	@Override
	public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		IssueHistoryIndex historyIndex = projectStorageSystem.openProjectIndex(IssueHistoryIndex.class,
				null);
		List<String> issueIds = getIssueIds(uniformPath,
				historyIndex, historyAccessOption);
		// A null id list becomes a null entry instead of being built into one.
		if (issueIds == null) {
			return null;
		}
		return getMetricDirectoryEntry(issueIds, uniformPath, 1);
	}

	@Override
	protected String getBasicMetricName() {
		return "Issues";
	}

	@Override
	protected IssueHistoryIndex getHistoryIndex(CommitDescriptor commit) throws StorageException {
		// Opens the same issue history index as the entry lookup above, also with a null access
		// option, whichever commit is passed.
		return projectStorageSystem.openProjectIndex(IssueHistoryIndex.class, null);
	}
}
