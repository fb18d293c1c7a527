/*
 * Exposes a REST resource under api/users for reading and changing per-user options. The schema
 * endpoint returns the descriptors held by the UserOptionRegistry singleton and needs no
 * permission. The get, edit and delete endpoints each open the global UserOptionIndex for the
 * request and hand it, together with the registry and the user name from the path, to the registry
 * or to the editOption and deleteOption methods inherited from OptionServiceBase. All three
 * per-user endpoints carry the same EDIT user permission, so reading a user's options is gated the
 * same way as changing them.
 */
package com.melnevo.service.user;

import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionDescriptor;
import com.melnevo.core.option.user.UserOptionIndex;
import com.melnevo.core.option.user.UserOptionRegistry;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.authorization.RequiresUserPermission;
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

/**
 * Handles access to options for a certain user.
 */
@Path("api/users")
public class UserOptionService extends OptionServiceBase {

	/**
	 * Returns the option schema in the usual format.
	 */
	@GET
	@Operation(summary = "Get schema", description = "Retrieves the user option schema.", tags = { "Users",
			"Administration" })
	@RequiresNoPermission
	@Path("options/schema")
	public List<OptionDescriptor> getUserOptionSchema() {
		// The schema comes straight from the registry and touches no index, so this endpoint works
		// the same for every caller and needs no user-specific permission.
		return UserOptionRegistry.getInstance().getOptionDescriptors();
	}

	/**
	 * Returns the currently chosen options for a given user.
	 */
	@GET
	@Path("{user}/options")
	@Operation(summary = "Get options", description = "Retrieves all available user options.", tags = { "Users",
			"Administration" })
	@RequiresUserPermission(EBasicPermission.EDIT)
	public Map<String, IOption> getUserOptions(
			@Parameter(description = "Name of the user to retrieve options for") @PathParam("user") String userName)
			throws StorageException {
		// The index is opened per request rather than held in a field; the registry needs it to
		// find the values stored for this user name.
		UserOptionIndex userOptionIndex = openGlobalIndex(UserOptionIndex.class);
		return UserOptionRegistry.getInstance().getOptions(userName, userOptionIndex);
	}

	/**
	 * Updates the given option identified by its ID with the json given in the request body.
	 */
	@PUT
	@Path("{user}/options/{optionId}")
	@Operation(summary = "Edit option", description = "Edits the user option identified by the given name", tags = { "Users",
			"Administration" }, responses = { @ApiResponse(responseCode = "404", description = "No descriptor for option found."),
			@ApiResponse(responseCode = "400", description = "Could not parse the given option.") })
	@RequiresUserPermission(EBasicPermission.EDIT)
	public void editUserOption(
			@Parameter(description = "Name of the user to edit the option for") @PathParam("user") String userName,
			@Parameter(description = "Name of the option to edit") @PathParam("optionId") String optionId,
			@RequestBody(required = true, content = @Content(schema = @Schema(type = "object"))) byte[] optionJson)
			throws StorageException {
		UserOptionIndex userOptionIndex = openGlobalIndex(UserOptionIndex.class);
		// The body arrives as raw bytes and is handed on unparsed, so any reading of the JSON
		// happens inside editOption, which gets the same registry and index that the read endpoint
		// uses.
		editOption(UserOptionRegistry.getInstance(), optionJson, userName, optionId, false, userOptionIndex);
	}

	/**
	 * Deletes the given option identified by its ID.
	 */
	@DELETE
	@Path("{user}/options/{optionId}")
	@Operation(summary = "Delete option", description = "Deletes the user option identified by the given name", tags = { "Users", "Administration" })
	@RequiresUserPermission(EBasicPermission.EDIT)
	public void deleteUserOption(@PathParam("user") String userName, @PathParam("optionId") String optionId)
			throws StorageException {
		UserOptionIndex userOptionIndex = openGlobalIndex(UserOptionIndex.class);
		// Deletion mirrors the edit endpoint, with the same registry singleton, the same user name
		// from the path and a freshly opened index, but it carries no request body.
		deleteOption(UserOptionRegistry.getInstance(), userName, optionId, userOptionIndex);
	}

}
