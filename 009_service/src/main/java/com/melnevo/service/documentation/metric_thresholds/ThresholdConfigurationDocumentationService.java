/*
 * Serves a GET endpoint that turns one metric threshold configuration into Markdown documentation
 * and returns it as a file download. The configuration is looked up by the path parameter in the
 * global index, and the caller needs VIEW permission on that configuration. The configuration is
 * wrapped in a ThresholdDocumentation node, which writes into a Layouter backed by MarkdownLayout.
 * The collected text is then sent as bytes with the Markdown media type. An unknown name ends the
 * request with a BadRequestException.
 */
package com.melnevo.service.documentation.metric_thresholds;

import com.melnevo.core.analysis.configuration.index.MetricThresholdConfigurationIndex;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.documentation.layout.Layouter;
import com.melnevo.service.documentation.layout.MarkdownLayout;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service which returns a text describing a metric threshold configuration.
 */
@Path("api/threshold-configurations/{thresholdConfigurationName}/documentation")
public class ThresholdConfigurationDocumentationService extends ApiBase {

	/**
	 * Returns the documentation of the given threshold configuration as a
	 * markdown file download.
	 */
	@GET
	@Operation(summary = "Get threshold configuration documentation", description = "Retrieves a text describing the specified threshold configuration")
	@RequiresBasicPermission(scope = EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS, permissions = EBasicPermission.VIEW, entityPathParameter = "thresholdConfigurationName")
	public Response getThresholdConfigurationDocumentation(
			@PathParam("thresholdConfigurationName") String thresholdConfiguration) throws StorageException {
		// Throws BadRequestException before any layouting starts if the name is not in the index.
		MetricThresholdConfiguration configuration = getMetricThreshold(thresholdConfiguration);

		// A new Layouter per request keeps this request's output buffer apart from any other
		// request.
		Layouter layouter = new Layouter(new MarkdownLayout());
		// The configuration's own name becomes the node's readable name, which appears in the
		// top-level heading.
		ThresholdDocumentation thresholdDocumentation = new ThresholdDocumentation(configuration.getName(),
				configuration);
		String thresholdProfileDocumentation = thresholdDocumentation.layout(layouter);
		// The download file name comes from the stored configuration's name, not from the raw path
		// parameter.
		String fileName = configuration.getName() + ".md";
		return ResponseUtils.getFileDownloadResponse(StringUtils.stringToBytes(thresholdProfileDocumentation),
				MoreMediaTypes.TEXT_MARKDOWN_TYPE, fileName);
	}

	private MetricThresholdConfiguration getMetricThreshold(String thresholdConfiguration)
			throws StorageException, BadRequestException {
		MetricThresholdConfigurationIndex metricThresholdConfigurationIndex = openGlobalIndex(
				MetricThresholdConfigurationIndex.class);
		MetricThresholdConfiguration thresholds = metricThresholdConfigurationIndex
				.getConfigurationWithoutLoadingBaseConfiguration(thresholdConfiguration);
		// A missing configuration becomes a 400 response whose message repeats the requested name.
		if (thresholds == null) {
			throw new BadRequestException("Threshold configuration '" + thresholdConfiguration + "' not found.");
		}
		return thresholds;
	}

}
