/*
 * Serves two GET endpoints under a project's merge-request path that compare one metric between
 * the start and end commits of a time range. One endpoint returns a treemap and the other returns
 * table rows, each together with the metric's schema entry. Both run the same sequence: pick a
 * metric retrieval strategy from the path type, map the requested metric through the threshold
 * configuration to its position in the metric directory schema, resolve the time range, and open
 * the token element index at both ends. For non-code paths they also work out a partition update
 * type from the metric's storage partition before handing everything to a builder. A missing
 * metric ends in 404, while threshold configuration or treemap build failures end in 500.
 */
package com.melnevo.service.merge_request.metrics;

import com.melnevo.core.analysis.configuration.index.MetricThresholdConfigurationIndex;
import com.melnevo.core.analysis.configuration.index.model.MetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.metrics.source.IndexMetricSource;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.metrics.assessment.context.PartitionUpdateType;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.service.base.TimeRange;
import com.melnevo.service.base.TimeRangeResourceServiceQueryOptions;
import com.melnevo.service.findings.DeltaAnalysisServiceBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;

import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service set up to create a table and treemap based on metrics.
 */
@Path("api/projects/{project}/merge-requests/single-metric")
public class MergeRequestSingleMetricDeltaService extends DeltaAnalysisServiceBase {

	/**
	 * Builds the delta treemap for one metric below the requested path. The returned tree may be
	 * null, and the schema entry is looked up by the requested metric name rather than by the
	 * resolved position.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get single metric delta treemap", description = "Creates a treemap with the changes of a single metric in a merge request.", tags = {
			"Metrics", "Merge Requests" }, responses = {
			@ApiResponse(responseCode = "400", description = "Neither start timestamp nor time range provided."),
			@ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start timestamp."),
			@ApiResponse(responseCode = "404", description = "Requested metric could not be found in index.") })
	@Path("delta-treemap")
	public SingleMetricDeltaTreemapData getSingleMetricDeltaTreemap(
			@BeanParam SingleMetricDeltaQueryOptions deltaParameters,
			@BeanParam TimeRangeResourceServiceQueryOptions timeRangeParameters) throws StorageException {
		UniformPath uniformPath = timeRangeParameters.getUniformPath();

		// The same strategy object supplies the schema position, feeds the builder and provides
		// the returned schema entry, so all three come from one strategy.
		IMetricRetrievalStrategy metricRetrievalStrategy = getMetricRetrievalStrategy(uniformPath);
		// Throws 404 before any index is opened if the metric is absent from the threshold
		// configuration group or from the directory schema.
		int metricIndex = getMetricIndex(deltaParameters.getThresholdConfiguration(), deltaParameters.getMetricGroup(),
				deltaParameters.getMetricName(), metricRetrievalStrategy);
		// A branch-head end commit is replaced by that branch's latest commit, so both history
		// options below read fixed commits.
		TimeRange timeRange = resolveTimeRange(timeRangeParameters, openCommitDescriptorIndex());
		HistoryAccessOption startHistoryAccessOption = HistoryAccessOption.readCommit(timeRange.start());
		HistoryAccessOption endHistoryAccessOption = HistoryAccessOption.readCommit(timeRange.end());
		// Token element indexes are opened at the start and at the end commit, so the builder
		// receives the stored state of each side.
		BasicTokenElementIndex startBasicContentIndex = getProjectStorageSystem()
				.openProjectIndex(BasicTokenElementIndex.class, startHistoryAccessOption);
		BasicTokenElementIndex endBasicContentIndex = getProjectStorageSystem()
				.openProjectIndex(BasicTokenElementIndex.class, endHistoryAccessOption);

		// Code paths keep this default; only non-code paths derive the update type from storage
		// below.
		PartitionUpdateType partitionUpdateType = PartitionUpdateType.BOTH_COMPLETE;

		if (uniformPath.isNonCodePath()) {
			// Resolves the metric again through a strategy for the same path in order to find the
			// storage partition that holds its values.
			String metricId = getMetricId(deltaParameters.getMetricName(), uniformPath,
					deltaParameters.getThresholdConfiguration(), deltaParameters.getMetricGroup());
			partitionUpdateType = PartitionUpdateType
					.computePartitionUpdateType(getProjectStorageSystem(), startHistoryAccessOption,
							endHistoryAccessOption, metricId, uniformPath);
		}

		// The view flags are passed straight from the query options, and the partition update type
		// computed above is handed through unchanged.
		SingleMetricDeltaTreemapBuilder trendMetricTreemapBuilder = new SingleMetricDeltaTreemapBuilder(
				resolveTimeRange(timeRangeParameters, openCommitDescriptorIndex()), metricRetrievalStrategy,
				metricIndex, uniformPath,
				deltaParameters.isColorBlindModeEnabled(),
				deltaParameters.isHideRefactoredEntries(), deltaParameters.isFilterUnchangedEntries(),
				deltaParameters.isShowDeletedEntries(), deltaParameters.isCalculateEntryBasedDeltaPercentage(),
				startBasicContentIndex,
				endBasicContentIndex, partitionUpdateType);
		// Treemap builder failures become 500 inside buildTreeMap, while storage errors propagate
		// as StorageException.
		return new SingleMetricDeltaTreemapData(buildTreeMap(trendMetricTreemapBuilder, uniformPath),
				metricRetrievalStrategy.getMetricDirectorySchemaEntry(deltaParameters.getMetricName()));
	}

	/**
	 * Mirrors the treemap endpoint step by step up to the builder, then returns table rows and
	 * takes the schema entry by the resolved metric position.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get single metric delta table", description = "Creates a table with the changes of a single metric in a merge request.", tags = {
			"Metrics", "Merge Requests" }, responses = {
			@ApiResponse(responseCode = "400", description = "Neither start timestamp nor time range provided."),
			@ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start timestamp."),
			@ApiResponse(responseCode = "404", description = "Requested metric could not be found in index.") })
	@Path("delta-table")
	public SingleMetricDeltaTableData getSingleMetricDeltaTable(
			@BeanParam SingleMetricDeltaQueryOptions deltaParameters,
			@BeanParam TimeRangeResourceServiceQueryOptions timeRangeParameters) throws StorageException {
		UniformPath uniformPath = timeRangeParameters.getUniformPath();

		IMetricRetrievalStrategy metricRetrievalStrategy = getMetricRetrievalStrategy(uniformPath);
		int metricIndex = getMetricIndex(deltaParameters.getThresholdConfiguration(), deltaParameters.getMetricGroup(),
				deltaParameters.getMetricName(), metricRetrievalStrategy);
		TimeRange timeRange = resolveTimeRange(timeRangeParameters, openCommitDescriptorIndex());
		HistoryAccessOption startHistoryAccessOption = HistoryAccessOption.readCommit(timeRange.start());
		HistoryAccessOption endHistoryAccessOption = HistoryAccessOption.readCommit(timeRange.end());
		BasicTokenElementIndex startBasicContentIndex = getProjectStorageSystem()
				.openProjectIndex(BasicTokenElementIndex.class, startHistoryAccessOption);
		BasicTokenElementIndex endBasicContentIndex = getProjectStorageSystem()
				.openProjectIndex(BasicTokenElementIndex.class, endHistoryAccessOption);

		PartitionUpdateType partitionUpdateType = PartitionUpdateType.BOTH_COMPLETE;

		if (uniformPath.isNonCodePath()) {
			String metricId = getMetricId(deltaParameters.getMetricName(), uniformPath,
					deltaParameters.getThresholdConfiguration(), deltaParameters.getMetricGroup());
			partitionUpdateType = PartitionUpdateType
					.computePartitionUpdateType(getProjectStorageSystem(), startHistoryAccessOption,
							endHistoryAccessOption, metricId, uniformPath);
		}

		// build() produces the rows directly, and the schema entry is read at metricIndex, which
		// getMetricIndex has already checked is not -1.
		return new SingleMetricDeltaTableData(new SingleMetricDeltaTableBuilder(uniformPath,
				resolveTimeRange(timeRangeParameters, openCommitDescriptorIndex()), metricRetrievalStrategy,
				metricIndex,
				startBasicContentIndex,
				endBasicContentIndex,
				deltaParameters.isColorBlindModeEnabled(),
				deltaParameters.isHideRefactoredEntries(),
				deltaParameters.isFilterUnchangedEntries(), deltaParameters.isShowDeletedEntries(),
				deltaParameters.isCalculateEntryBasedDeltaPercentage(), partitionUpdateType).build(),
				metricRetrievalStrategy.getMetricDirectorySchema().getEntry(metricIndex));
	}

	/**
	 * Resolves start, end and length through TimeRange, which receives the project storage system
	 * as a supplier. It then pins a head end commit to its branch's latest commit.
	 */
	private TimeRange resolveTimeRange(TimeRangeResourceServiceQueryOptions timeRangeParameters,
			CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		TimeRange timeRange = TimeRange
				.resolveTimeRange(timeRangeParameters.getStart(), timeRangeParameters.getEnd(),
						timeRangeParameters.getLength(), this::getProjectStorageSystem);
		return resolveEndCommit(timeRange, commitDescriptorIndex);
	}

	/**
	 * An end given as the head of a branch with a non-empty name is replaced by that branch's
	 * latest commit from the index, keeping the start as it is. An end that is not a head commit,
	 * has an empty branch name, or whose branch has no latest commit is returned unchanged.
	 */
	private static TimeRange resolveEndCommit(TimeRange timeRange, CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		CommitDescriptor endCommit = timeRange.end();
		if (endCommit.isHeadCommit() && !StringUtils.isEmpty(endCommit.getBranchName())) {
			Optional<ParentedCommitDescriptor> branchHead = commitDescriptorIndex
					.getLatestCommitForBranch(endCommit.getBranchName());
			if (branchHead.isPresent()) {
				return new TimeRange(timeRange.start(), branchHead.get());
			}
		}
		return timeRange;
	}

	/**
	 * A new schema retriever factory bound to this project's storage is created on each call. The
	 * chosen strategy depends on the path type, both storage systems and the current user.
	 */
	private IMetricRetrievalStrategy getMetricRetrievalStrategy(UniformPath uniformPath) {
		return MetricRetrievalStrategyFactory.getStrategy(uniformPath.getType(),
				getProjectStorageSystem(), getGlobalStorageSystem(), getUser(),
				new MetricSchemaRetrieverFactory(getProjectStorageSystem()));
	}

	/**
	 * The schema lookup uses the metric name stored in the threshold, not the raw request value,
	 * so the configured name decides which schema column is used. A position of -1 is turned into
	 * 404.
	 */
	private int getMetricIndex(String thresholdConfiguration, String metricGroup, String metricName,
			IMetricRetrievalStrategy metricRetrievalStrategy)
			throws StorageException {
		int metricIndex = metricRetrievalStrategy.getMetricDirectorySchema()
				.getValuePosition(loadMetricThreshold(thresholdConfiguration, metricGroup, metricName).getMetricName());
		if (metricIndex == -1) {
			throw new NotFoundException("Metric '%s' not found in index.".formatted(metricName));
		}
		return metricIndex;
	}

	/**
	 * Loads the named configuration together with its base configuration from the global index. An
	 * unknown group or metric yields 404, while a configuration loading error becomes 500 with the
	 * cause attached.
	 */
	private MetricThreshold loadMetricThreshold(String thresholdConfiguration, String metricGroup, String metricName)
			throws StorageException {
		try {
			return getIndexLayer().<MetricThresholdConfigurationIndex>openGlobalIndex(
					MetricThresholdConfigurationIndex.class).getConfigurationAndLoadBaseConfiguration(
							thresholdConfiguration)
					.findThreshold(metricGroup, metricName)
					.orElseThrow(() -> new NotFoundException(
							"Metric with name '%s' not found in threshold configuration '%s' and group '%s'."
									.formatted(metricName, thresholdConfiguration, metricGroup)));
		} catch (MetricThresholdConfigurationException e) {
			throw new InternalServerErrorException(
					"Failed to load metric '%s' from threshold configuration '%s' and group '%s'.".formatted(metricName,
							thresholdConfiguration, metricGroup), e);
		}
	}

	/**
	 * Converts the checked TreeMapBuilderException into a 500, and a null result is passed through
	 * to the response record.
	 */
	private static @Nullable SingleMetricDeltaTreemapNode buildTreeMap(
			SingleMetricDeltaTreemapBuilder trendMetricTreemapBuilder, UniformPath uniformPath)
			throws StorageException {
		try {
			return trendMetricTreemapBuilder.buildTreeMap(uniformPath);
		} catch (TreeMapBuilderException e) {
			throw new InternalServerErrorException("Exception during creation of treemap.", e);
		}
	}

	/**
	 * The position found in the directory schema is used as an index into the metric sources of
	 * the process-metric-schema index, read at the unbranched head. This relies on both lists
	 * sharing the same order. The source at that position is cast to IndexMetricSource so its
	 * partition can be read.
	 */
	private String getMetricId(String metricName, UniformPath path, String thresholdConfiguration, String metricGroup)
			throws StorageException {
		int metricValuePosition = getMetricIndex(thresholdConfiguration, metricGroup, metricName,
				getMetricRetrievalStrategy(path));
		MetricSchemaIndex metricSchemaIndex = openProjectIndex(
				MetricSchemaIndex.class, "process-metric-schema",
				HistoryAccessOption.readHeadUnbranched());
		return ((IndexMetricSource) metricSchemaIndex.getMetricSources().get(metricValuePosition))
				.getMetricPartition();
	}

	/** Result data containing the single metric delta tree map and the metric's schema entry. */
	public record SingleMetricDeltaTreemapData(
			@Nullable SingleMetricDeltaTreemapNode treeMap,
			MetricDirectorySchemaEntry schema) {
	}

	/** Result data capturing the rows of the single metric delta table. */
	public record SingleMetricDeltaTableData(
			List<SingleMetricDeltaTableBuilder.SingleMetricDeltaTableRowData> rows,
			MetricDirectorySchemaEntry schema) {
	}

}
