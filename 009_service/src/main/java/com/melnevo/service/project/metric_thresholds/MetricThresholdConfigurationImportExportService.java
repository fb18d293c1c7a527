/*
 * Imports and exports metric threshold configurations over REST. Import takes every multipart part
 * sent under one form field and passes each part's bytes, the caller's permissions, a true flag
 * and the global storage system to a shared creation utility, one part after another. Export
 * strips a ".tsthresholds" suffix from the requested name, reads that configuration from the
 * global index without loading its base configuration, and returns it as a file download in the
 * current format version.
 */
package com.melnevo.service.project.metric_thresholds;

import com.melnevo.core.analysis.configuration.index.MetricThresholdConfigurationIndex;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.index.configuration.MetricThresholdConfigurationUtils;
import com.melnevo.index.configuration.service.EMetricThresholdConfigurationVersion;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

@Path("api/metric-thresholds")
public class MetricThresholdConfigurationImportExportService extends ApiBase {

	/**
	 * Clients must send every configuration file under this exact form field name, or the list
	 * below will not contain them.
	 */
	private static final String MULTIPART_DATA_PARAMETER_NAME = "metric-threshold-configuration-data";

	@POST
	@Path("import")
	@RequiresNoPermission(description = "The service will only allow to import metric threshold configurations for " +
			"projects that are visible to current user.")
	@Operation(summary = "Import metric threshold configuration", description = "Import metric threshold configuration.")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public void importMetricThresholdsConfiguration(@ArraySchema(
			schema = @Schema(type = "string", format = "binary")) @FormDataParam(MULTIPART_DATA_PARAMETER_NAME) List<FormDataBodyPart> metricThresholdsData)
			throws MigrationException, StorageException {

		// The storage system and index are opened once and reused for every uploaded part.
		GlobalStorageSystem globalStorageSystem = getGlobalStorageSystem();
		MetricThresholdConfigurationIndex metricThresholdIndex =
				openGlobalIndex(MetricThresholdConfigurationIndex.class);

		// Parts are handled in the order received; an exception from one part ends the loop, so
		// later parts are not processed.
		for (FormDataBodyPart data : metricThresholdsData) {
			// This endpoint has no permission check of its own, so any restriction to what the
			// caller may import depends on the permissions passed into this call.
			MetricThresholdConfigurationUtils.createMetricThresholdConfiguration(data.getEntityAs(byte[].class),
					metricThresholdIndex, getPermissions(), true, globalStorageSystem);
		}

	}

	@GET
	@Path("{target}/export")
	@RequiresBasicPermission(permissions = EBasicPermission.VIEW,
			scope = EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS, entityPathParameter = "target")
	@Operation(summary = "Export metric threshold configuration", description = "Export metric threshold configuration.")
	public Response exportMetricThresholdsConfiguration(@Parameter(description = "Metric threshold configuration name.")
														@PathParam("target") String target) throws StorageException {

		// For example, "myconfig.tsthresholds" is looked up as "myconfig".
		String configName = StringUtils.stripSuffix(target, ".tsthresholds");

		MetricThresholdConfigurationIndex metricThresholdIndex = openGlobalIndex(MetricThresholdConfigurationIndex.class);
		MetricThresholdConfiguration metricThresholdConfiguration =
				metricThresholdIndex.getConfigurationWithoutLoadingBaseConfiguration(configName);

		// A missing configuration gives a 400 response quoting the name as the client sent it.
		if (metricThresholdConfiguration == null) {
			throw new BadRequestException("Metric threshold configuration '" + target + "' not found!");
		}

		// The unstripped target is used as the download name, so a request ending in
		// ".tsthresholds" keeps that ending.
		return ResponseUtils.toFileDownload(metricThresholdConfiguration,
				EMetricThresholdConfigurationVersion.CURRENT_VERSION, target);
	}

}
