/*
 * Serves the threshold path for a metric at a given path. It loads the named threshold
 * configuration, picks the threshold in it that best matches the metric name and path, and passes
 * that threshold's identifier to the shared base method to build the evaluated path. If no
 * threshold matches, it returns nothing. Configuration errors from the loading and matching steps
 * leave this method unwrapped. Only the same error raised inside the base computation is turned
 * into a server error.
 */
package com.melnevo.service.metrics.threshold_path;

import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdIdentifier;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.metrics.threshold.EvaluatedMetricThresholdPath;
import com.melnevo.index.metrics.threshold.MetricThresholdSelectionUtils;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;

/** API endpoint to retrieve the threshold path for given metric threshold configuration. */
@Path("api/projects/{project}/metric-threshold-path-for-metric")
public class MetricThresholdPathForMetricService extends MetricThresholdPathServiceBase {

	/** Name of the request parameter used to pass the name of the metric. */
	public static final String METRIC_NAME_PARAMETER = "metricName";

	/** Name of the request parameter used to pass the path. */
	public static final String PATH_PARAMETER = "path";

	/**
	 * The response is cached for at most one time unit. Its tag combines the analysis state, the
	 * request itself and the last change of the threshold configuration index, so an edit to any
	 * threshold configuration yields a new tag.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Provides threshold path for a metric.", description = "Provides the time course for a given metric " + "threshold configuration and metric.")
	@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class, MetricThresholdConfigurationIndexLastChangeContributor.class})
	public EvaluatedMetricThresholdPath getMetricThresholdPathForMetric(
			@Parameter(description = "Threshold configuration name.", required = true) @QueryParam(THRESHOLD_CONFIGURATION_NAME_PARAMETER) String thresholdConfigurationName,
			@Parameter(description = "Metric name.", required = true) @QueryParam(METRIC_NAME_PARAMETER) String metricName,
			@Parameter(description = "Path parameter.", required = true, allowEmptyValue = true) @QueryParam(PATH_PARAMETER) String path)
			throws StorageException, MetricThresholdConfigurationException {

		// The metric schema retriever is built on the project's storage system, so the
		// configuration is resolved against the requested project's metrics.
		MetricThresholdConfiguration thresholdConfiguration = ProjectThresholdConfigurationUtils.getThresholdConfiguration(
				thresholdConfigurationName, serviceInfo, new MetricSchemaRetrieverFactory(getProjectStorageSystem()));
		// The path query parameter may be empty, so matching must also work when no path is given.
		Optional<MetricThresholdIdentifier> thresholdIdentifier = MetricThresholdSelectionUtils.findBestMatchingThresholdInConfiguration(
				thresholdConfiguration, metricName, path);
		// A JAX-RS resource method that returns null produces an empty response without a body
		// rather than an error.
		if (thresholdIdentifier.isEmpty()) {
			return null;
		}

		// The base method loads the configuration again by name, using only the group and display
		// name from the matched identifier.
		return computeThresholdPath(thresholdConfigurationName, thresholdIdentifier.get());
	}
}
