/*
 * Returns user name suggestions for a partial input by querying a remote user management server of
 * the given type and name. The provider chosen by server type creates a user auto-completion
 * strategy for that server, and the strategy produces the list directly. Blank input
 * short-circuits to an empty list. A missing entity becomes 404 and a tool client error becomes
 * 400, while storage failures and other tool failures are thrown on.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.AuthenticationEntityNotFoundException;
import com.melnevo.core.authenticate.base.AuthenticationToolClientException;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;
import com.melnevo.core.authenticate.base.IAutoCompletionStrategy;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/** REST API to auto-complete a user name with user management server. */
@Path("api/auth/import/users/auto-completion-suggestions")
public class ImportUsersAutoCompletionService extends ApiBase {

	/**
	 * Because of the {input: .*} regex the input may contain slashes, e.g. "a/b" arrives unsplit.
	 * The limit falls back to 200 when the query parameter is missing.
	 */
	@GET
	@Operation(summary = "Get auto-completion suggestions", description = "Returns a list of suggested user names for auto-completion.", responses = {
			@ApiResponse(responseCode = "404", description = "The given server could not be found") }, tags = { "Users" })
	@Path("{input: .*}")
	@RequiresGlobalPermission(EGlobalPermission.CREATE_USERS)
	public List<String> getUserAutoCompletionSuggestions(
			@Parameter(description = "The current input that should be auto-completed.", required = true) @PathParam("input") String toComplete,
			@Parameter(description = "Maximum number of results to return.") @QueryParam("limit") @DefaultValue("200") int limit,
			@Parameter(description = "The name of the remote server.", required = true) @QueryParam("server-name") String serverName,
			@Parameter(description = "The type of the remote server (e.g. ldap or crowd).", required = true) @QueryParam("server-type") EAuthenticationTool serverType)
			throws AuthenticationToolException, StorageException {

		// Empty or whitespace-only input yields no suggestions and skips the provider lookup
		// entirely.
		if (toComplete.isBlank()) {
			return Collections.emptyList();
		}

		try {
			// Creating the provider needs the global storage system and the message broker from
			// the service info.
			IAuthenticationToolProvider toolProvider = AuthenticationToolUtils.getProvider(serverType,
					getGlobalStorageSystem(), serviceInfo.getMessageBroker());
			IAutoCompletionStrategy userAutoCompletionStrategy = toolProvider.createUserAutoCompletionStrategy(
					serverName);
			// The strategy decides the suggestions and how many to return; limit is forwarded as
			// received.
			return userAutoCompletionStrategy.getAutoCompletionsAndHandleErrors(toComplete, limit);
		} catch (AuthenticationEntityNotFoundException e) {
			throw new NotFoundException(e.getMessage(), e);
		} catch (AuthenticationToolClientException e) {
			// Client-side tool errors become 400, keeping the original message and cause.
			throw new BadRequestException(e.getMessage(), e);
		}
	}

}
