/*
 * Serves a treemap of how often files changed between two commits, sized by a chosen metric. The
 * endpoint checks the metric index, derives start and end commits from the time range, counts
 * changes per path and hands the counts, the metric retrieval strategy and both history read
 * options to the change treemap builder. Counting first gets the commits in range and keeps only
 * those logged as code or architecture changes. Ordinary paths are then counted per file, and
 * architecture artifact paths are counted through the mapping index read at the end commit.
 */
package com.melnevo.service.metrics.treemap;

import com.melnevo.core.index.CommitAssociatedObjectBase;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogFileEntry;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.service.base.TimeRange;
import com.melnevo.service.base.TimeRangeResourceServiceQueryOptions;
import com.melnevo.service.findings.DeltaAnalysisServiceBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.metrics.treemap.builder.ChangeTreeMapBuilder;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Provides a treemap visualization of changed files (i.e. delta of two {@link CommitDescriptor}s)
 * and the selected code.
 */
@Path("api/projects/{project}/change-treemap")
public class ChangeTreeMapService extends DeltaAnalysisServiceBase {

	/** GET method generating the treemap */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get change treemap", description = "Retrieves a treemap of change frequencies.", tags = "Delta", responses = {
			@ApiResponse(responseCode = "400", description = "Value for the area metric parameter must be positive."),
			@ApiResponse(responseCode = "400", description = "Neither start timestamp nor time range provided."),
			@ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start timestamp.") })
	public TreeMapNode getChangeTreemap(
			@Parameter(description = "The index for the metric used to determine the area of the displayed nodes.") @QueryParam("area-metric") int areaMetric,
			@BeanParam TimeRangeResourceServiceQueryOptions timeRangeParameters)
			throws StorageException {
		// Negative indices are rejected with 400 before any storage is touched; zero passes this
		// check.
		if (areaMetric < 0) {
			throw new BadRequestException("Value " + areaMetric + " for parameter area-metric must be positive");
		}
		TimeRange range = createTimeRange(timeRangeParameters);
		// Both bounds use the incremented-timestamp clone. The same descriptors drive both the
		// change count and the builder's history reads, so the two stay consistent.
		CommitDescriptor start = range.start().cloneWithIncrementedTimestamp();
		CommitDescriptor end = range.end().cloneWithIncrementedTimestamp();

		UniformPath uniformPath = timeRangeParameters.getUniformPath();
		// The spec-item flag comes from the path itself and only affects which commits count as
		// relevant.
		Map<String, Integer> changeCount = getChangeCount(start, end, uniformPath, uniformPath.isSpecItemPath());

		// The strategy is picked by the path's type, so code, architecture and other path kinds
		// get matching metric lookups.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory
				.getStrategy(uniformPath.getType(), getProjectStorageSystem(), getGlobalStorageSystem(), getUser(),
						new MetricSchemaRetrieverFactory(getProjectStorageSystem()));

		ChangeTreeMapBuilder changeTreeMapBuilder = new ChangeTreeMapBuilder(HistoryAccessOption.readCommit(start),
				metricRetrievalStrategy, HistoryAccessOption.readCommit(end), areaMetric, changeCount);

		try {
			return changeTreeMapBuilder.buildTreeMap(uniformPath);
		} catch (TreeMapBuilderException e) {
			// Builder failures become a 500 that keeps the original exception as its cause.
			throw new InternalServerErrorException("Exception during creation of treemap.", e);
		}
	}

	/** Performs the actual measurement using the {@link RepositoryLogFileIndex}. */
	private Map<String, Integer> getChangeCount(CommitDescriptor start, CommitDescriptor end, UniformPath path,
			boolean isSpecItemDelta)
			throws StorageException {
		String uniformPath = path.toString();
		RepositoryLogFileIndex logFileIndex = openProjectIndex(RepositoryLogFileIndex.class, null);
		// Commits in range are reduced to those whose log entry is tagged as a code or
		// architecture change. Other commit kinds never add to any count.
		List<CommitDescriptor> commits = filterCommits(getRelevantCommits(start, end, uniformPath, isSpecItemDelta));

		// Architecture artifacts are not code paths in the log file index, so their counts go
		// through the path mapping instead.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			return getChangeCountforArchitecturePath(end, uniformPath, logFileIndex, commits);
		}

		// Each commit contributes a set of paths, so a path is counted at most once per commit.
		// For example, commit A touching {x, y} and commit B touching {x} gives x=2 and y=1.
		CounterSet<String> result = new CounterSet<>();
		for (Map.Entry<CommitDescriptor, Set<String>> entry : logFileIndex.getCodePathsByCommits(commits,
				uniformPath)) {
			result.incAll(entry.getValue());
		}
		return result.toMap();
	}

	/**
	 * Looks up the aggregated log entry for each commit, keeps those passing the commit-type test
	 * and maps the kept entries back to their commits.
	 */
	private List<CommitDescriptor> filterCommits(List<CommitDescriptor> commits) throws StorageException {
		RepositoryLogIndex repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);
		List<RepositoryLogEntryAggregate> repositoryLogEntries = repositoryLogIndex.getEntries(commits);
		return CollectionUtils.filterAndMap(repositoryLogEntries, ChangeTreeMapService::isCodeOrArchitectureChange,
				CommitAssociatedObjectBase::getCommit);
	}

	private static boolean isCodeOrArchitectureChange(RepositoryLogEntryAggregate logEntry) {
		Set<ECommitType> commitTypes = logEntry.getCommitTypes();
		// An entry with no commit types is treated as irrelevant instead of failing.
		return commitTypes != null && (commitTypes.contains(ECommitType.CODE_COMMIT) ||
				commitTypes.contains(ECommitType.ARCHITECTURE_CHANGE));
	}

	private Map<String, Integer> getChangeCountforArchitecturePath(CommitDescriptor end, String uniformPath,
			RepositoryLogFileIndex logFileIndex, List<CommitDescriptor> commits) throws StorageException {
		// The mapping index is read at the end commit's branch and timestamp, so the mapping
		// reflects the state shown at the end of the range.
		MetricsToArchitectureMetricsMappingIndex mappingIndex = openProjectIndex(
				MetricsToArchitectureMetricsMappingIndex.class,
				HistoryAccessOption.readTimestamp(end.getBranchName(), end.getTimestamp()));

		// Maps each source uniform path to the treemap path it is shown under, for everything
		// below the requested architecture path.
		Map<String, String> uniformPathToPathInTreemap = ArchitectureMetricsUtils
				.getRecursivePathMappings(mappingIndex, uniformPath);

		CounterSet<String> result = new CounterSet<>();
		// File entries whose path has no mapping are skipped. Several source files mapped to the
		// same treemap path add up in one counter.
		for (RepositoryLogFileEntry entry : logFileIndex.getEntriesByCommits(commits)) {
			if (uniformPathToPathInTreemap.containsKey(entry.getUniformPath())) {
				result.inc(uniformPathToPathInTreemap.get(entry.getUniformPath()));
			}
		}
		return result.toMap();
	}
}
