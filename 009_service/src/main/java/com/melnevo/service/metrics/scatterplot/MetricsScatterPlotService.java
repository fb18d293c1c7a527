/*
 * Serves per-file metric rows for a project's scatter plot. The endpoint picks a retrieval
 * strategy from the type of the requested uniform path. It reads that strategy's schema at the
 * unbranched head to find the column that counts values, then loads the entries under the path at
 * the requested commit. Only entries that pass the compatibility check are kept, and each one is
 * rebuilt to hold just the requested metric columns in request order. The rows are sorted before
 * they are returned, and if the schema has no value-count column an empty list comes back without
 * any entries being loaded.
 */
package com.melnevo.service.metrics.scatterplot;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.metrics.MetricNames;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.ReadCacheEnabled;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Returns the file based metrics in the format required by the scatterplot
 */
@ReadCacheEnabled
@Path("api/projects/{project}/metrics-scatter-plot")
public class MetricsScatterPlotService extends ApiBase {

	/**
	 * Parameter names and descriptions are compile-time constants because annotation attributes
	 * such as QueryParam and Parameter accept only constant expressions.
	 */
	private final static String METRIC_INDICES_PARAMETER = "metric-indices";
	private final static String METRIC_INDICES_DESCRIPTION = "The indices of the metrics used for the scatter plot.";

	private final static String UNIFORM_PATH_PARAMETER = "uniform-path";
	private final static String UNIFORM_PATH_DESCRIPTION = "For all files in the uniform path the metric are retrieved";

	@SuppressWarnings("unused")
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get metric scatter plot", description = "Retrieves a list of metrics for all files in the given path.", tags = "Metrics")
	public List<MetricDirectoryEntry> getScatterPlotMetrics(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = METRIC_INDICES_DESCRIPTION) @QueryParam(METRIC_INDICES_PARAMETER) List<Integer> metricIndices,
			@Parameter(description = UNIFORM_PATH_DESCRIPTION) @DefaultValue("") @QueryParam(UNIFORM_PATH_PARAMETER) UniformPath uniformPath)
			throws StorageException {
		// The strategy depends on the path's type, so the schema and the entries below come from
		// the same kind of source as the path.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory
				.getStrategy(uniformPath.getType(), getProjectStorageSystem(), getGlobalStorageSystem(), getUser());
		// The schema always comes from the unbranched head, while the entries below use the commit
		// parameter, so column positions are looked up at head even for historic requests.
		MetricDirectorySchema schema =  metricRetrievalStrategy.getMetricDirectorySchema(HistoryAccessOption.readHeadUnbranched());
		

		int valueCountMetricIndex = getValueCountMetricIndex(schema);

		// The index stays -1 only if no candidate name was found in the schema, and then there is
		// no way to judge compatibility, so nothing is returned.
		if (valueCountMetricIndex == -1) {
			return Collections.emptyList();
		}
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		// Only the single requested path is queried, and the strategy returns the entries found
		// under it.
		List<MetricDirectoryEntry> entries = metricRetrievalStrategy.getMetricDirectoryEntries(
				List.of(uniformPath.toString()),
				historyAccessOption);
		List<MetricDirectoryEntry> resultEntries = new ArrayList<>();
		for (MetricDirectoryEntry entry : entries) {
			if (!isEntryCompatible(valueCountMetricIndex, entry)) {
				continue;
			}

			// The new entry has exactly one slot per requested index, whatever the width of the
			// stored entry. For metricIndices [4, 1], slot 0 takes the stored column 4 and slot 1
			// takes column 1, and a missing value becomes null through getValueOrDefault.
			MetricDirectoryEntry metricDirectoryEntry = new MetricDirectoryEntry(entry.getUniformPath(),
					metricIndices.size());
			int index = 0;
			for (int metricIndex : metricIndices) {
				metricDirectoryEntry.setValue(index, entry.getValueOrDefault(metricIndex, null));
				index++;
			}
			resultEntries.add(metricDirectoryEntry);
		}

		// Sorting uses MetricDirectoryEntry's natural ordering, so the response order does not
		// depend on the order the strategy returned.
		Collections.sort(resultEntries);

		return resultEntries;
	}

	/**
	 * An entry qualifies if its value-count column is non-null and it is either a leaf whose count
	 * is exactly 1.0, or its path is a spec item, issue or test query path. For example, a
	 * directory entry with count 3 is rejected unless its path is one of those query kinds. The
	 * count is cast to Double, so any other stored type raises a ClassCastException.
	 */
	private static boolean isEntryCompatible(int valueCountMetricIndex, MetricDirectoryEntry entry) {
		Object numberOfValues = entry.getValueWithoutNullAssert(valueCountMetricIndex);
		if (numberOfValues == null) {
			return false;
		}
		// The entry's path is stored as a string and is converted here so the query-path checks
		// can be applied to it.
		UniformPath entryUniformPath = UniformPathCompatibilityUtil.convert(entry.getUniformPath());

		return (((Double) numberOfValues).doubleValue() == 1.0 && !entry.hasChildren())
				|| entryUniformPath.isSpecItemQueryPath() || entryUniformPath.isIssueQueryPath()
				|| entryUniformPath.isTestQueryPath();
	}

	/**
	 * Tries the names in MetricNames.FIRST_METRIC_NAMES in order, and the first one found in the
	 * schema wins, because later lookups are skipped once the index is set. With names [A, B],
	 * where A is absent (-1) and B sits at position 0, the result is 0.
	 */
	private static int getValueCountMetricIndex(MetricDirectorySchema schema) {
		int valueCountMetricIndex = -1;
		for (String firstMetricName : MetricNames.FIRST_METRIC_NAMES) {
			if (valueCountMetricIndex == -1) {
				valueCountMetricIndex = schema.getValuePosition(firstMetricName);
			}
		}
		return valueCountMetricIndex;
	}
}
