/*
 * Serves a REST endpoint that aggregates metric values at one uniform path across several
 * projects. The requested metric names are added to fixed base sets. getMetricsByProject reads
 * each project's values from its metric directory entry after checking view permission. Absolute
 * metrics are then summed, density metrics are averaged with each project's share of Source Lines
 * of Code as the weight, and assessments are merged with Assessment.aggregate. The absolute
 * aggregation must run first, because the density weights read the summed "Source Lines of Code"
 * from the shared result map.
 */
package com.melnevo.service.metrics.table;

import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

@Path("api/cross-project/metric-aggregation")
public class MultiProjectMetricAggregationService extends ApiBase {

	/**
	 * Always evaluated in addition to the requested assessment names.
	 */
	private static final Set<String> BASE_ASSESSMENTS = CollectionUtils.asHashSet("File Size Assessment",
			"Nesting Depth Assessment", "Method Length Assessment");
	/**
	 * Always evaluated and weighted by Source Lines of Code when aggregated.
	 */
	private static final Set<String> BASE_DENSITY_METRICS = CollectionUtils.asHashSet("Clone Coverage",
			"Line Coverage", "Findings Density");
	/**
	 * Always summed; "Source Lines of Code" must stay here because aggregateDensities divides by
	 * its total.
	 */
	private static final Set<String> BASE_ABSOLUTE_METRICS = CollectionUtils.asHashSet("Lines of Code",
			"Source Lines of Code");

	@Operation(summary = "Get aggregated metrics", description = "Returns, for the given uniform path, a map of metric name to metric value "
			+ "(Double or Assessment), depending on the type of metric.")
	@GET
	@RequiresNoPermission(description = "Requires 'View Project' permission for all given projects")
	public Map<String, Object> getMetrics(@PathParam("uniformPath") @DefaultValue("") UniformPath uniformPath,
			@QueryParam("t") UnresolvedCommitDescriptor commit,
			@QueryParam("absolute-metric") @Parameter(description = "A list of metric names that will be evaluated and returned. "
					+ "If not set, ALL metrics of the schema are used.") List<String> additionalAbsoluteMetrics,
			@QueryParam("density") @Parameter(description = "A list of density metric names that will be evaluated and returned "
					+ "(e.g. Branch Coverage, or Finding Density Red).") List<String> additionalDensityMetrics,
			@QueryParam("assessment") @Parameter(description = "A list of assessment metric names that will "
					+ "be evaluated and returned (e.g. Cyclomatic Complexity Assessment).") List<String> additionalAssessmentMetrics,
			@QueryParam("project") @Parameter(required = true, description = "A list of metric names that will be evaluated and returned. "
					+ "If not set, ALL metrics of the schema are used.") List<PublicProjectId> projects
	) throws StorageException {

		// Copies the base sets so that adding request metrics never changes the static constants.
		Set<String> absoluteMetrics = new HashSet<>(BASE_ABSOLUTE_METRICS);
		Set<String> densityMetrics = new HashSet<>(BASE_DENSITY_METRICS);
		Set<String> assessments = new HashSet<>(BASE_ASSESSMENTS);
		absoluteMetrics.addAll(additionalAbsoluteMetrics);
		densityMetrics.addAll(additionalDensityMetrics);
		assessments.addAll(additionalAssessmentMetrics);

		Map<PublicProjectId, Map<String, Object>> metricsByProject = getMetricsByProject(projects, uniformPath,
				determineHistoryOption(commit), absoluteMetrics, densityMetrics, assessments);

		Map<String, Object> aggregatedResultsByMetric = new HashMap<>();
		// The order matters: densities need the summed "Source Lines of Code" put into the map by
		// this call.
		aggregateAbsoluteMetrics(absoluteMetrics, metricsByProject, aggregatedResultsByMetric);
		aggregateDensities(densityMetrics, metricsByProject, aggregatedResultsByMetric);
		aggregateAssessments(assessments, metricsByProject, aggregatedResultsByMetric);
		return aggregatedResultsByMetric;
	}

	/**
	 * Each project's value is cast to double and added; for example, 1000 and 500 lines give
	 * 1500.0.
	 */
	private static void aggregateAbsoluteMetrics(Set<String> absoluteMetrics,
			Map<PublicProjectId, Map<String, Object>> metricsByProject,
			Map<String, Object> aggregatedResultsByMetric) {
		for (String metric : absoluteMetrics) {
			double total = 0;
			for (Map.Entry<PublicProjectId, Map<String, Object>> entry : metricsByProject.entrySet()) {
				total += (double) entry.getValue().get(metric);
			}
			aggregatedResultsByMetric.put(metric, total);
		}
	}

	/**
	 * Computes a weighted mean: project A at 0.8 with 300 lines and B at 0.5 with 100 lines give
	 * 0.8*0.75 + 0.5*0.25 = 0.725. A summed total of 0.0 makes the shares NaN or infinite under
	 * double division.
	 */
	private static void aggregateDensities(Set<String> densityMetrics,
			Map<PublicProjectId, Map<String, Object>> metricsByProject,
			Map<String, Object> aggregatedResultsByMetric) {
		for (String metric : densityMetrics) {
			double total = 0;
			for (Map.Entry<PublicProjectId, Map<String, Object>> entry : metricsByProject.entrySet()) {
				Map<String, Object> metrics = entry.getValue();
				total += (double) metrics.get(metric)
						* ((double) metrics.get("Source Lines of Code") / (double) aggregatedResultsByMetric.get(
								"Source Lines of Code"));
			}
			aggregatedResultsByMetric.put(metric, total);
		}
	}

	/**
	 * Collects each project's Assessment for the metric and merges them into one with
	 * Assessment.aggregate.
	 */
	private static void aggregateAssessments(Set<String> assessments,
			Map<PublicProjectId, Map<String, Object>> metricsByProject,
			Map<String, Object> aggregatedResultsByMetric) {
		for (String metric : assessments) {
			List<Assessment> parts = new ArrayList<>();
			for (Map.Entry<PublicProjectId, Map<String, Object>> entry : metricsByProject.entrySet()) {
				parts.add((Assessment) entry.getValue().get(metric));
			}
			Assessment total = Assessment.aggregate(parts);
			aggregatedResultsByMetric.put(metric, total);
		}
	}

	/**
	 * Maps each project to its metric values keyed by name. A name that appears in several sets is
	 * read once, through the union of the three sets.
	 */
	private Map<PublicProjectId, Map<String, Object>> getMetricsByProject(List<PublicProjectId> projects,
			UniformPath uniformPath, HistoryAccessOption historyAccessOption, Set<String> absoluteMetrics,
			Set<String> densityMetrics, Set<String> assessments) throws StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);

		Map<PublicProjectId, Map<String, Object>> valuesByProject = new HashMap<>();
		for (PublicProjectId publicProjectId : projects) {
			HashMap<String, Object> values = new HashMap<>();
			InternalProjectId internalProjectId = projectIndex.resolveToInternalId(publicProjectId);
			getPermissions().checkProjectPermission(internalProjectId, EProjectPermission.VIEW);

			ProjectStorageSystem projectStorageSystem = getProjectStorageSystem(internalProjectId);
			// The schema is always read from the unbranched head, while the directory entry below
			// uses the requested history option, so value positions come from the current schema.
			MetricSchemaIndex metricsSchemaIndex = projectStorageSystem.openProjectIndex(
					MetricSchemaIndex.class, "metric-schema", HistoryAccessOption.readHeadUnbranched());
			MetricDirectorySchema schema = metricsSchemaIndex.getPublicSchema();
			MetricDirectoryIndex metricsDirectoryIndex = projectStorageSystem.openProjectIndex(
					MetricDirectoryIndex.class, "metrics-dir",
					historyAccessOption);
			// One directory entry holds all metric values for the path; each value is fetched by
			// the position that the schema gives for its name.
			MetricDirectoryEntry directoryEntry = metricsDirectoryIndex.getMetricDirectoryEntry(uniformPath.toString());
			for (String metricName : CollectionUtils.unionSet(absoluteMetrics, densityMetrics, assessments)) {
				int offset = schema.getValuePosition(metricName);
				Object value = directoryEntry.getValue(offset);
				values.put(metricName, value);
			}
			valuesByProject.put(publicProjectId, values);
		}
		return valuesByProject;
	}
}
