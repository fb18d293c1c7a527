package com.melnevo.service.metrics.threshold_path;

import com.melnevo.core.analysis.configuration.index.model.MetricThresholdIdentifier;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.metrics.threshold.EvaluatedMetricThresholdPath;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;

/** API endpoint to retrieve the threshold path for given metric threshold configuration. */
@Path("api/projects/{project}/metric-threshold-path-for-threshold")
public class MetricThresholdPathForThresholdService extends MetricThresholdPathServiceBase {

	/** Name of the request parameter used to pass the name of the metric threshold group. */
	public static final String THRESHOLD_GROUP_NAME_PARAMETER = "thresholdGroupName";

	/** Name of the request parameter used to pass the display name of the metric threshold within the group. */
	public static final String THRESHOLD_DISPLAY_NAME_PARAMETER = "thresholdDisplayName";

	/**
	 * Uses the same cache contributors as the per-metric endpoint, so configuration changes
	 * invalidate these responses too.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Provides threshold path for a configuration.", description = "Provides the time course for a given metric " + "threshold configuration and metric.")
	@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class, MetricThresholdConfigurationIndexLastChangeContributor.class})
	public EvaluatedMetricThresholdPath getThresholdPath(
			@Parameter(description = "Threshold group name.", required = true) @QueryParam(THRESHOLD_GROUP_NAME_PARAMETER) String thresholdGroupName,
			@Parameter(description = "Threshold display name.", required = true) @QueryParam(THRESHOLD_DISPLAY_NAME_PARAMETER) String thresholdDisplayName,
			@Parameter(description = "Threshold configuration name.", required = true) @QueryParam(THRESHOLD_CONFIGURATION_NAME_PARAMETER) String thresholdConfigurationName)
			throws StorageException {
		// The identifier is built directly from the group and display names without checking that
		// the threshold exists; an unknown combination surfaces as a failure from
		// computeThresholdPath.
		return computeThresholdPath(thresholdConfigurationName,
				new MetricThresholdIdentifier(thresholdGroupName, thresholdDisplayName));
	}

}
