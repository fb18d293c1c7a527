/*
 * Serves the metric trend of one uniform path over a time window for a project. The request
 * resolves start and end commits from the query options, optionally narrows the window to a
 * maximum length ending just after the end commit, then asks a retrieval strategy chosen by path
 * type and partition filter for the indexed history. Values read at the start and end commits are
 * inserted when the indexed history lacks them, the list is sorted, and each entry is copied into
 * a serializable MetricTrendEntry. The static helpers share no state; the endpoint method only
 * supplies the storage systems and user from the request context.
 */
package com.melnevo.service.metrics.history;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.directory.MetricDirectoryIndexSynchronizerBase;
import com.melnevo.core.metrics.directory.TrendIndexBase.TrendEntry;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.user.User;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.ReadCacheEnabled;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.issues.IssueContributor;
import com.melnevo.service.requirements_tracing.SpecItemContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Provides access to metric trends to use in a chart for example. */
@ReadCacheEnabled(maximumStoreCacheSize = 1073741824L)
@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class,
		SpecItemContributor.class, IssueContributor.class })
@Path("api/projects/{project}/metrics/history")
public class MetricHistoryService extends ApiBase {

	/** Returns the metric history for the given uniform path. */
	@GET
	@Operation(summary = "Get metric history", description = "Retrieves the metric history for a resource.", tags = { "Metrics" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<MetricTrendEntry> getMetricHistory(
			@Parameter(description = "Uniform path to retrieve the metric history for.", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@BeanParam MetricHistoryServiceQueryOptions parameters) throws StorageException {
		// Delegates to the static variant so the computation can also run outside a request, with
		// storage systems and user passed in explicitly.
		return getMetricHistory(parameters, uniformPath, getProjectStorageSystem(), getGlobalStorageSystem(), getUser());
	}

	/**
	 * Returns the metric history for the given {@link UniformPath}. Adds a single value at the beginning of the history
	 * as well as at the end of the history (if missing) to ensure that there is always a minimum and maximum value.
	 */
	static List<MetricTrendEntry> getMetricHistory(MetricHistoryServiceQueryOptions parameters, UniformPath uniformPath,
			ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem, User currentUser)
			throws StorageException {
		// The start must be resolved before the length clamp below, which may replace it; an
		// unspecified start falls back to timestamp 1, the beginning of history.
		CommitDescriptor startCommit = getStartCommit(parameters, projectStorageSystem);
		// The clock is read once so an unspecified end resolves to a single instant.
		long now = DateTimeUtils.millisNow();
		CommitDescriptor endCommit = getEndCommit(parameters, projectStorageSystem, now);

		// A positive length keeps only the last length milliseconds. The end moves one millisecond
		// later and the start becomes end minus length, floored at 1. Example: end 10000 and
		// length 3000 give end 10001 and start 7001. Length 20000 gives start 1, so no start value
		// is added later. The default -1 skips the clamp.
		long maxMilliseconds = parameters.getLength();
		if (maxMilliseconds > 0) {
			endCommit = new CommitDescriptor(endCommit.getBranchName(), 1 + endCommit.getTimestamp());
			startCommit = new CommitDescriptor(startCommit.getBranchName(),
					Math.max(1, endCommit.getTimestamp() - maxMilliseconds));
		}

		// A null partition set means no partition filter, which happens whenever all-partitions is
		// on.
		return calculateMetricHistoryResult(uniformPath, startCommit, endCommit, projectStorageSystem,
				globalStorageSystem, currentUser, parameters.getPartitions());
	}

	/** Returns the complete result of a metric history request, including the boundary values. */
	public static List<MetricTrendEntry> calculateMetricHistoryResult(UniformPath uniformPath,
			CommitDescriptor startCommit, CommitDescriptor endCommit, ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, User currentUser, @Nullable Set<String> partitions)
			throws StorageException {
		// The strategy is picked from the path's type and the partition filter, and serves both
		// the history read and the boundary reads below.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(
				uniformPath.getType(), partitions, projectStorageSystem, globalStorageSystem, currentUser);

		// The returned list is changed in place by the boundary step, so it must be mutable.
		List<TrendEntry<Object[]>> elementHistory = metricRetrievalStrategy.extractMetricHistory(uniformPath,
				startCommit, endCommit);

		// Sorting by TrendEntry's natural order runs after the insertions, so boundary entries end
		// up ordered together with the indexed ones.
		addValueForBoundaries(uniformPath, startCommit, endCommit, elementHistory, metricRetrievalStrategy);
		Collections.sort(elementHistory);
		return createResult(elementHistory);
	}

	// An unspecified end becomes the given time on the requested or default branch; an explicit
	// end is resolved as given.
	public static CommitDescriptor getEndCommit(MetricHistoryServiceQueryOptions parameters,
			ProjectStorageSystem projectStorageSystem, long now) throws StorageException {
		return getCommitForParameters(parameters.getEndCommit(), parameters, projectStorageSystem, now);
	}

	private static CommitDescriptor getStartCommit(MetricHistoryServiceQueryOptions parameters,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		// Timestamp 1 marks an open start; addValueForBoundaries adds no start value for exactly
		// this timestamp.
		return getCommitForParameters(parameters.getStartCommit(), parameters, projectStorageSystem, 1);
	}

	private static CommitDescriptor getCommitForParameters(UnresolvedCommitDescriptor commit,
			MetricHistoryServiceQueryOptions parameters, ProjectStorageSystem projectStorageSystem, long timestamp)
			throws StorageException {
		// A descriptor with no branch and timestamp Long.MAX_VALUE counts as not given. The branch
		// option, or else the project's default branch, is then paired with the fallback
		// timestamp. Any other descriptor is resolved on its own and ignores the branch option.
		if (commit.getBranchName() == null && commit.getTimestamp() == Long.MAX_VALUE) {
			String branch = parameters.getBranch();
			if (branch == null) {
				branch = getDefaultBranchName(projectStorageSystem);
			}
			return new CommitDescriptor(branch, timestamp);
		}
		return UnresolvedCommitDescriptorUtils.resolve(commit, () -> projectStorageSystem);
	}

	/** Creates the result for the service. */
	private static List<MetricTrendEntry> createResult(List<TrendEntry<Object[]>> elementHistory) {
		List<MetricTrendEntry> serializableElementHistory = new ArrayList<>();

		// The input order is kept, so the result stays sorted.
		for (TrendEntry<Object[]> entry : elementHistory) {
			serializableElementHistory.add(new MetricTrendEntry(entry.timestamp(), entry.value()));
		}
		return serializableElementHistory;
	}

	/**
	 * Adds the metric value for the start / end date to the given history, if they aren't already part of the history
	 * from the index.
	 */
	private static void addValueForBoundaries(UniformPath uniformPath, CommitDescriptor start, CommitDescriptor end,
			List<TrendEntry<Object[]>> elementHistory, IMetricRetrievalStrategy metricRetrievalStrategy)
			throws StorageException {
		// Issue query paths get no added boundary values; their history is returned as retrieved.
		if (uniformPath.isIssueQueryPath()) {
			return;
		}
		// The start value is skipped for timestamp 1 and when the first indexed entry already has
		// the start timestamp; otherwise it is inserted at index 0. Only the first entry is
		// checked, so this expects the indexed history in ascending order.
		if (start.getTimestamp() != 1
				&& (elementHistory.isEmpty() || elementHistory.get(0).timestamp() != start.getTimestamp())) {
			addTrendEntry(uniformPath, start, elementHistory, 0, metricRetrievalStrategy);
		}

		// The end value is added unless the last entry already has the end timestamp. An empty
		// history always gets the end value, so the result has at least one point.
		if (elementHistory.isEmpty() || CollectionUtils.getLast(elementHistory).timestamp() != end.getTimestamp()) {
			CommitDescriptor endDescriptor = end;
			// An end later than the current clock, such as now plus the one-millisecond shift, is
			// read and stamped at the current time instead.
			if (end.getTimestamp() > System.currentTimeMillis()) {
				// add recent entry (for now)
				endDescriptor = new CommitDescriptor(end.getBranchName(), DateTimeUtils.millisNow());
			}
			// Appending at size() places the end value last.
			addTrendEntry(uniformPath, endDescriptor, elementHistory, elementHistory.size(), metricRetrievalStrategy);
		}
	}

	/** Adds a trend entry at the given insertionPos with the values from the given commit. */
	private static void addTrendEntry(UniformPath uniformPath, CommitDescriptor commit,
			List<TrendEntry<Object[]>> elementHistory, int insertionPos,
			IMetricRetrievalStrategy metricRetrievalStrategy) throws StorageException {
		// The value is read as of the commit through the same strategy that produced the history.
		MetricDirectoryEntry startEntry = metricRetrievalStrategy.getMetricDirectoryEntry(uniformPath,
				HistoryAccessOption.readCommit(commit));

		// When nothing is stored for the path at that commit, an entry with the schema's default
		// values is built, so a boundary point is still produced instead of being skipped.
		if (startEntry == null) {
			MetricDirectorySchema metricDirectorySchema = metricRetrievalStrategy.getMetricDirectorySchema();
			startEntry = MetricDirectoryIndexSynchronizerBase
					.createMetricDirectoryEntryWithDefaultValue(uniformPath.toString(), metricDirectorySchema);
		}
		Object[] values = startEntry.getValues();

		// The entry carries the commit's timestamp, not the time the stored values were written.
		TrendEntry<Object[]> trendEntry = new TrendEntry<>(commit.getTimestamp(), values);
		elementHistory.add(insertionPos, trendEntry);
	}
}
