/*
 * Streams a metric history as CSV through CsvServiceUtils, in one of two layouts chosen by how
 * many metric indexes the request names. With more than one index, a single uniform path gets one
 * column per metric and one row per history entry. Otherwise one metric is laid out with a column
 * per project-qualified path, including the additional paths. Its rows run over the sorted union
 * of all their timestamps, carrying each path's last seen value forward. Both layouts write the
 * header before any row and take the history from MetricHistoryService.
 */
package com.melnevo.service.metrics.history;

import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.ReadCacheEnabled;
import com.melnevo.service.framework.util.CsvServiceUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.supercsv.io.CsvListWriter;

/**
 * Service to download the metric history as CSV.
 */
@ReadCacheEnabled
@Path("api/projects/{project}/metrics/history/csv")
public class MetricHistoryCSVService extends ApiBase {

	@GET
	@Operation(summary = "Download metric history", description = "Downloads metric history as CSV", tags = "Metrics",
			responses = { @ApiResponse(responseCode = "400",
					description = "Additional paths are only supported for a single metric.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Response downloadMetricHistory(
			@Parameter(description = "Uniform path to retrieve the metric history for.", required = true,
					allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@BeanParam MetricHistoryServiceQueryOptions parameters,
			@Parameter(
					description = "The index(es) of the metric in the schema for which to retrieve the history",
					required = true) @QueryParam("metric-indexes") List<Integer> metricIndexes,
			@Parameter(
					description = "Additional uniform paths for which to retrieve the metric history. " +
							"This parameter is only supported for single metric mode, i.e. if this parameter is " +
							"used, the number of metric indexes must be 1.") @QueryParam(
									"additional-path") List<String> additionalPaths)
			throws StorageException {
		// Combining additional paths with several metric indexes is rejected before any CSV output
		// starts.
		if (additionalPaths != null && !additionalPaths.isEmpty() && metricIndexes.size() > 1) {
			throw new BadRequestException("Additional paths are only supported for a single metric");
		}

		return CsvServiceUtils.createCsvResponse("metric-history", writer -> {
			if (metricIndexes.size() > 1) {
				appendSinglePathMetricHistory(parameters, uniformPath, metricIndexes, writer);
			} else {
				List<String> projectAndUniformPaths = new ArrayList<>();
				// The request's own path is prefixed with the primary public project id so that
				// each list entry has the project/path form that getMetricHistories splits;
				// additional paths are expected in the same form.
				projectAndUniformPaths.add(serviceInfo.getPrimaryPublicId() + "/" + uniformPath);
				projectAndUniformPaths.addAll(additionalPaths);
				appendMultiPathMetricHistory(parameters, projectAndUniformPaths, metricIndexes.getFirst(), writer);
			}

		});
	}

	private void appendMultiPathMetricHistory(MetricHistoryServiceQueryOptions parameters,
			List<String> projectAndUniformPaths, int metricIndex, CsvListWriter csvListWriter)
			throws BadRequestException, StorageException, IOException {
		List<String> headers = new ArrayList<>();
		headers.add("Timestamp");
		headers.addAll(projectAndUniformPaths);
		// The header lists the paths in input order, so column i+1 belongs to
		// projectAndUniformPaths.get(i) and to metricHistories.get(i).
		csvListWriter.writeHeader(headers.toArray(new String[0]));

		Set<Long> allTimestamps = new HashSet<>();
		List<Map<Long, MetricTrendEntry>> metricHistories = getMetricHistories(parameters, projectAndUniformPaths,
				allTimestamps);

		// lastValues starts with one null per path and keeps each path's latest value to fill rows
		// where that path has no entry. If A has entries at 10 and 30 and B at 20, the rows are
		// [10, a10], [20, a10, b20] and [30, a30, b20]; a path with no value yet contributes no
		// cell.
		List<Object> lastValues = new ArrayList<>(Collections.nCopies(projectAndUniformPaths.size(), null));
		for (Long timestamp : CollectionUtils.sort(allTimestamps)) {
			List<Object> result = new ArrayList<>();
			result.add(timestamp);
			for (int i = 0; i < projectAndUniformPaths.size(); i++) {
				MetricTrendEntry entry = metricHistories.get(i).get(timestamp);
				if (entry != null) {
					Object value = entry.getValue()[metricIndex];
					lastValues.set(i, value);
					result.add(value);
				} else if (lastValues.get(i) != null) {
					result.add(lastValues.get(i));
				}
			}
			csvListWriter.write(result);
		}
	}

	private List<Map<Long, MetricTrendEntry>> getMetricHistories(MetricHistoryServiceQueryOptions parameters,
			List<String> projectAndUniformPaths, Set<Long> allTimestamps)
			throws StorageException, BadRequestException {
		List<Map<Long, MetricTrendEntry>> metricHistories = new ArrayList<>();
		for (String projectAndUniformPath : projectAndUniformPaths) {
			Map<Long, MetricTrendEntry> metricHistoryAsMap = new HashMap<>();
			// Each entry is split into a project id and a uniform path, and the history is read
			// from that project's storage system, so additional paths can come from other
			// projects.
			List<MetricTrendEntry> metricHistory = MetricHistoryService.getMetricHistory(parameters,
					UniformPathCompatibilityUtil.convert(UniformPathUtils.stripProject(projectAndUniformPath)),
					getProjectStorageSystem(new PublicProjectId(UniformPathUtils.extractProject(projectAndUniformPath))),
					getGlobalStorageSystem(), getUser());
			for (MetricTrendEntry entry : metricHistory) {
				// Entries with the same timestamp overwrite one another in the map, and every
				// timestamp also goes into the caller's set, which supplies the row keys.
				metricHistoryAsMap.put(entry.getTimestamp(), entry);
				allTimestamps.add(entry.getTimestamp());
			}
			metricHistories.add(metricHistoryAsMap);
		}
		return metricHistories;
	}

	private void appendSinglePathMetricHistory(MetricHistoryServiceQueryOptions parameters, UniformPath uniformPath,
			List<Integer> metricIndexes, CsvListWriter csvListWriter)
			throws StorageException, BadRequestException, IOException {
		// The schema is read without a history option and only supplies the header names for the
		// requested indexes.
		MetricDirectorySchema metricDirectorySchema = MetricRetrievalStrategyFactory
				.getStrategy(uniformPath.getType(), getProjectStorageSystem(), getGlobalStorageSystem(), getUser())
				.getMetricDirectorySchema();

		List<String> headers = new ArrayList<>();
		headers.add("Timestamp");
		for (Integer metricIndex : metricIndexes) {
			headers.add(metricDirectorySchema.getEntry(metricIndex).getName());
		}
		csvListWriter.writeHeader(headers.toArray(new String[0]));

		List<MetricTrendEntry> metricHistory = MetricHistoryService.getMetricHistory(parameters, uniformPath,
				getProjectStorageSystem(), getGlobalStorageSystem(), getUser());
		// Rows follow the order in which getMetricHistory returns entries, with no sorting or
		// filling, and each cell is the entry's value at the requested schema index.
		for (MetricTrendEntry entry : metricHistory) {
			List<Object> result = new ArrayList<>();
			result.add(entry.getTimestamp());
			for (Integer metricIndex : metricIndexes) {
				result.add(entry.getValue()[metricIndex]);
			}
			csvListWriter.write(result);
		}
	}
}
