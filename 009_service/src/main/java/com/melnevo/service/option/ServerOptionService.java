/*
 * Provides REST endpoints under api/options/server for reading the server option schema and
 * values, and for editing or deleting a single server option. All values live in the global server
 * option index under the category "server". Every endpoint requires EDIT_SERVER_OPTIONS, except
 * reading a single option whose id is listed in PUBLIC_READ_OPTION_NAMES. Editing and deleting go
 * through OptionServiceBase, which handles selector splitting, validation and the option's
 * lifecycle actions.
 */
package com.melnevo.service.option;

import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionDescriptor;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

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
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Manages REST API operations editing all server option. */
@Path("api/options/server")
public class ServerOptionService extends OptionServiceBase {

	/** The names of the options that can be read publicly without any permissions. */
	private static final Set<String> PUBLIC_READ_OPTION_NAMES = CollectionUtils.asHashSet(
			"ts.blacklisting-option", "enforce-global-default-storage", "default-external-storage-backend");

	@GET
	@Path("schema")
	@Operation(summary = "Get schema", description = "Retrieves server option schema.", tags = "Administration")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_SERVER_OPTIONS)
	public List<OptionDescriptor> getServerOptionSchema() {
		// Returns the descriptors of all registered server options straight from the registry,
		// without opening the index.
		return ServerOptionRegistry.getInstance().getOptionDescriptors();
	}

	@GET
	@Operation(summary = "Get options", description = "Retrieves all available server options.", tags = "Administration")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_SERVER_OPTIONS)
	public Map<String, IOption> getServerOptions() throws StorageException {
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		// The category "server" must match the one used by the single-option, edit and delete
		// endpoints so that they all address the same entries.
		return ServerOptionRegistry.getInstance().getOptions("server", serverOptionIndex);
	}

	@GET
	@Operation(summary = "Get option", description = "Retrieves the server option identified by the given name.", responses = {
			@ApiResponse(responseCode = "404", description = "Unknown option name provided") },
			tags = "Administration")
	@RequiresNoPermission(description = "EDIT_SERVER_OPTIONS permission needed for most options, but some options (PUBLIC_READ_OPTION_NAMES) can be read without permission")
	@Path("{optionId}")
	public IOption getSingleServerOption(
			@Parameter(description = "Name of the option to retrieve.") @PathParam("optionId") String optionId)
			throws StorageException {
		// The full optionId is compared against the set. An id that differs from a listed name in
		// any way, such as by carrying a selector, still needs EDIT_SERVER_OPTIONS.
		if (!PUBLIC_READ_OPTION_NAMES.contains(optionId)) {
			getPermissions().checkGlobalPermission(EGlobalPermission.EDIT_SERVER_OPTIONS);
		}

		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		// An unknown name surfaces as a 404 from getSingleOption, and only after the permission
		// check has run.
		return getSingleOption("server", optionId, serverOptionIndex, ServerOptionRegistry.getInstance());
	}

	@PUT
	@Operation(summary = "Edit options", description = "Edits the specified server option", responses = {
			@ApiResponse(responseCode = "404", description = "No descriptor for option found."),
			@ApiResponse(responseCode = "400", description = "Could not parse the given option.") }, tags = "Administration")
	@Path("{optionId}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_SERVER_OPTIONS)
	public void editServerOption(
			@Parameter(description = "Name of the option to edit") @PathParam("optionId") String optionId,
			@Parameter(description = "If the option should be saved despite failing validation") @QueryParam("save-if-validation-fails") boolean saveIfValidationFails,
			@RequestBody(description = "List of objects represented as JSON", required = true, content = @Content(mediaType = "application/json", schema = @Schema(implementation = Object.class))) byte[] optionJson)
			throws StorageException {
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		editOption(ServerOptionRegistry.getInstance(), optionJson, "server", optionId,
				saveIfValidationFails, serverOptionIndex);
	}

	@DELETE
	@Operation(summary = "Delete option", description = "Deletes the specified server option", tags = "Administration")
	@Path("{optionId}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_SERVER_OPTIONS)
	public void deleteServerOption(
			@Parameter(description = "Name of the option to delete") @PathParam("optionId") String optionId)
			throws StorageException {
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		// Deleting an id that has no stored value still calls removal, but skips the option's
		// pre-deletion actions.
		deleteOption(ServerOptionRegistry.getInstance(), "server", optionId, serverOptionIndex);
	}
}
