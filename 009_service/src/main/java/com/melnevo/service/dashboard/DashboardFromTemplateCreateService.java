/*
 * Creates a new dashboard from a stored template. The template is looked up in the global template
 * index by the ID in the query options, and a missing one ends the request with a 404. A fresh
 * descriptor is filled with the requested name and a comment naming the template. Its content
 * comes from the template JSON after text placeholders are replaced with the chosen project and
 * path. The finished descriptor goes through DashboardService.createDashboard, so ID generation,
 * storage and owner assignment follow that service's create path.
 */
package com.melnevo.service.dashboard;

import com.melnevo.core.index.ProjectIndex;
import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.templates.DashboardTemplateDescriptor;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import java.util.Objects;
import java.util.UUID;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Service for creating dashboards from dashboard templates.
 */
@Path("api/dashboards/from-template")
public class DashboardFromTemplateCreateService extends ApiBase {

	/** {@link ResourceContext} used to retrieve resources. */
	@Context
	private ResourceContext resourceContext;

	/** Creates the dashboard. */
	@POST
	@RequiresNoPermission(description = "Every logged in user is allowed to create dashboards")
	@Operation(summary = "Create dashboard from template", description = "Creates a dashboard from a template. Returns the ID of the created dashboard.", tags = "Dashboards", responses = {
			@ApiResponse(responseCode = "400", description = "The dashboard already exists and the overwrite parameter is false."),
			@ApiResponse(responseCode = "404", description = "Dashboard template with provided ID not found") })
	@Produces(MediaType.APPLICATION_JSON)
	public UUID createDashboardFromTemplate(
			@BeanParam DashboardFromTemplateCreateServiceQueryOptions parameters) throws StorageException {
		// The template index is opened here and passed down, so importTemplate works on the same
		// index instance.
		DashboardTemplateIndex templateIndex = openGlobalIndex(DashboardTemplateIndex.class);

		return importTemplate(parameters, templateIndex);
	}

	/** Imports the given template. */
	private UUID importTemplate(DashboardFromTemplateCreateServiceQueryOptions fromTemplate,
			DashboardTemplateIndex templateIndex) throws StorageException {
		UUID templateId = fromTemplate.getTemplateId();
		DashboardTemplateDescriptor templateDescriptor = templateIndex.getDashboardTemplate(templateId);
		// An unknown template ID ends the request with a 404 before the project is resolved or
		// anything is stored.
		if (templateDescriptor == null) {
			throw new NotFoundException("No such dashboard template: " + templateId);
		}
		DashboardDescriptor descriptor = new DashboardDescriptor();
		descriptor.name = fromTemplate.getDashboardName();
		// The comment records where the dashboard came from. For example, a template named
		// "Release" gives "Created from template 'Release'".
		descriptor.comment = "Created from template '" + templateDescriptor.name + "'";
		setJsonString(fromTemplate, templateDescriptor, descriptor);
		// createDashboard rejects a descriptor that already has an ID. It then generates one,
		// stores the dashboard and makes the current user its owner.
		return resourceContext.getResource(DashboardService.class).createDashboard(descriptor);
	}

	/** Generic substitution of parameters given by the user into the descriptor string. */
	private void setJsonString(DashboardFromTemplateCreateServiceQueryOptions fromTemplate,
			DashboardTemplateDescriptor templateDescriptor, DashboardDescriptor descriptor) throws StorageException {
		PublicProjectId projectId = fromTemplate.getProjectId();
		String path = fromTemplate.getPath();
		ProjectIndex globalIndex = openGlobalIndex(ProjectIndex.class);
		// The project is resolved only to obtain the display name that replaces the <PROJECT_NAME>
		// placeholder.
		ProjectInfo project = globalIndex.resolveProject(projectId);
		String projectName = project.getName();
		// Substitution is plain text replacement over the whole JSON string. <PROJECT> is replaced
		// first, which cannot touch <PROJECT_NAME> because that placeholder has "_" where
		// <PROJECT> has ">".
		String newDescriptor = templateDescriptor.getDescriptorAsJson().replace("<PROJECT>", projectId.toString())
				.replace("<PROJECT_NAME>", projectName);
		// Without a path, every <PATH> placeholder is replaced by the empty string instead of
		// being left in the JSON.
		newDescriptor = newDescriptor.replace("<PATH>", Objects.requireNonNullElse(path, ""));
		try {
			descriptor.setDescriptor(JsonUtils.deserializeFromJson(newDescriptor));
		} catch (JsonSerializationException e) {
			// A parse failure is reported through an assertion carrying the parser message, so the
			// descriptor content is not set in that case.
			CCSMAssert.fail("Template replacements should preserve validity of JSON: " + e.getMessage());
		}
	}

}
