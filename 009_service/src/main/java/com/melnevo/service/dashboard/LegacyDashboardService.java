/*
 * Accepts multipart uploads of dashboards or dashboard templates on one endpoint, and routes each
 * file by the type name recorded in its version container. Templates go to
 * DashboardTemplateService's import and everything else to DashboardService's, one file per call.
 * The result holds one name per uploaded file, built from the new id plus an extension.
 */
package com.melnevo.service.dashboard;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.dashboard.templates.DashboardTemplateDescriptor;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.solmerio.engine.persistence.store.StorageException;
import org.glassfish.jersey.media.multipart.FormDataParam;

@Path("api" + "/dashboards")
public class LegacyDashboardService extends ApiBase {

	/**
	 * Name of the multipart field that carries the uploaded descriptors for this endpoint.
	 */
	private static final String PARAM_DASHBOARD_DESCRIPTOR = "dashboardDescriptor";

	/**
	 * Injected by JAX-RS and used to obtain the other resource classes as managed instances, so
	 * their own injected request state is present.
	 */
	@Context
	private ResourceContext resourceContext;

	@POST
	@RequiresNoPermission
	@PublicApi(since = EMelnevoVersion.VERSION_5_8_0, deprecatedSince = EMelnevoVersion.VERSION_8_7_0)
	@Operation(summary = "Post a dashboard or a dashboard template", description = "Performs an import of a dashboard or a dashboard template. Redirects to the templates " +
			"overview page or the last edited dashboard. Adds the uploaded descriptor to the list of dashboards/templates. The " +
			"descriptor must be packaged within an XML Melnevo Version Container.", parameters = @Parameter(name = PARAM_DASHBOARD_DESCRIPTOR, description = "Dashboard/template description", content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = MelnevoVersionContainer.class))), tags = "Dashboards", responses = {
			@ApiResponse(responseCode = "404", description = "No descriptor data given.") })
	@Consumes({ MediaType.MULTIPART_FORM_DATA })
	public List<String> importDashboard(@Parameter(required = true) @ArraySchema(schema =
	@Schema(type = "string", format = "binary")) @FormDataParam(PARAM_DASHBOARD_DESCRIPTOR) List<String> dashboardDescriptors)
			throws StorageException, MigrationException {
		List<String> importedFiles = new ArrayList<>();

		for (String content : dashboardDescriptors) {
			// Reads the type name from the container; a missing type, or any name other than
			// DashboardTemplateDescriptor, is handled as a dashboard.
			Optional<String> type = MelnevoVersionContainer.extractType(content);
			if (type.isPresent() && type.get().equals(DashboardTemplateDescriptor.class.getSimpleName())) {
				// Each file is sent alone as a one-element list, and the template import returns
				// one id per file, so get(0) is this file's id.
				List<UUID> uuids = resourceContext.getResource(DashboardTemplateService.class).importDashboardTemplate(List.of(content));
				// Entries look like "<uuid>.tstemplate"; the literal equals
				// FILE_EXTENSION_TEMPLATE.
				importedFiles.add(uuids.get(0) + ".tstemplate");
			} else {
				List<UUID> uuids = resourceContext.getResource(DashboardService.class).importDashboard(List.of(content));
				// Dashboards are reported as the first id returned by the dashboard import with
				// ".tsdashboard" appended.
				importedFiles.add(uuids.get(0) + ".tsdashboard");
			}
		}

		// Names follow upload order, and an empty upload yields an empty list.
		return importedFiles;
	}
}
