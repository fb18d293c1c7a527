/*
 * Exposes the current project's options over REST: the option schema, all option values, a single
 * option by name, and editing or deleting one option. Each value endpoint opens the project's
 * ProjectOptionIndex anew for the request. It passes that index, the ProjectOptionRegistry
 * singleton and the fixed "<p>" argument to a shared helper from OptionServiceBase, which does the
 * actual lookup, parsing or deletion. Reading needs VIEW permission on the project, while PUT and
 * DELETE need EDIT_PROJECT_OPTION.
 */
package com.melnevo.service.project;

import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionDescriptor;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.option.project.ProjectOptionRegistry;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.option.OptionServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;

/** API for setting, retrieving, and viewing project options. */
@Path("api/projects/{project}/options")
public class ProjectOptionService extends OptionServiceBase {

	/** Get the project option schema. */
	@GET
	@Operation(summary = "Get schema", description = "Retrieves project option schema.", tags = { "Project",
			"Administration" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("schema")
	public List<OptionDescriptor> getProjectOptionSchema() {

		// The schema comes only from the registry singleton and opens no project index, so this
		// request never touches project storage.
		return ProjectOptionRegistry.getInstance().getOptionDescriptors();
	}

	/** Get the current project options. */
	@GET
	@Operation(summary = "Get options", description = "Retrieves all available project options.", tags = { "Project",
			"Administration" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Map<String, IOption> getProjectOptions() throws StorageException {
		// The index is opened with a null second argument, as in every other endpoint of this
		// class.
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		// Building the returned map is left to the registry, given the "<p>" argument and this
		// project's index.
		return ProjectOptionRegistry.getInstance().getOptions("<p>", projectOptionIndex);
	}

	/** Get a single project option. */
	@GET
	@Operation(summary = "Get option", description = "Retrieves the project option identified by the given name.", responses = {
			@ApiResponse(responseCode = "404", description = "Unknown option name provided") }, tags = { "Project",
					"Administration" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("{optionId}")
	public IOption getSingleProjectOption(
			@Parameter(description = "Name of the option to retrieve.") @PathParam("optionId") String optionId)
			throws StorageException {
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		// The declared responses promise a 404 for an unknown optionId. Nothing in this method
		// throws it, so it comes from the shared helper.
		return getSingleOption("<p>", optionId, projectOptionIndex, ProjectOptionRegistry.getInstance());
	}

	/** Edit a project option */
	@PUT
	@Operation(summary = "Edit option", description = "Edits the project option identified by the given name.", tags = {
			"Project",
			"Administration" }, responses = { @ApiResponse(responseCode = "404", description = "No descriptor for option found."),
					@ApiResponse(responseCode = "400", description = "Could not parse the given option.") })
	@Path("{optionId}")
	@RequiresProjectPermission(EProjectPermission.EDIT_PROJECT_OPTION)
	public void editProjectOption(
			@Parameter(description = "Name of the option to edit") @PathParam("optionId") String optionId,
			@RequestBody(required = true, content = @Content(mediaType = "application/json", schema = @Schema(implementation = Object.class))) byte[] optionJson)
			throws StorageException {
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		// The request body is handed over as raw bytes without parsing here. The declared
		// responses give 404 when the registry has no descriptor for the option and 400 when the
		// bytes cannot be parsed into an option. The false flag is passed to the helper unchanged.
		editOption(ProjectOptionRegistry.getInstance(), optionJson, "<p>", optionId, false, projectOptionIndex);
	}

	/** Delete a project option */
	@DELETE
	@Operation(summary = "Delete option", description = "Delete the project option identified by the given name.", tags = { "Project",
			"Administration" })
	@Path("{optionId}")
	@RequiresProjectPermission(EProjectPermission.EDIT_PROJECT_OPTION)
	public void deleteProjectOption(
			@Parameter(description = "Name of the option to delete") @PathParam("optionId") String optionId)
			throws StorageException {
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		// Deletion uses the same registry, "<p>" argument and freshly opened index as the other
		// endpoints, minus the body and the flag.
		deleteOption(ProjectOptionRegistry.getInstance(), "<p>", optionId, projectOptionIndex);
	}
}
