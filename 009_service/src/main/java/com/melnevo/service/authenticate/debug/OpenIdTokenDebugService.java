/*
 * Serves one admin-only debugging endpoint that deletes the stored OpenID data for a user: the
 * DELETE handler opens the global OpenIdSessionIndex, removes that user's entries, then logs the
 * deletion.
 */
package com.melnevo.service.authenticate.debug;

import com.melnevo.core.authenticate.openid.OpenIdSessionIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The handler's own path is appended to this base, so a request takes the form DELETE
 * api/authenticate/debug/openid-data/{username}.
 */
@Path("api/authenticate/debug/openid-data")
public class OpenIdTokenDebugService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Deletes all OpenID data (ID token, refresh token) for a given user. This is useful for debugging authentication
	 * issues or forcing a user to re-authenticate for OIDC step-up authentication.
	 */
	@DELETE
	@Path("{username}")
	@Operation(summary = "Delete all OpenID data for a user", description = "Removes all OpenID Connect data (ID token, refresh token) for the given Melnevo user. This is useful for debugging authentication issues or forcing a user to re-authenticate for OIDC step-up authentication.", tags = {
			"Debugging" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void deleteAllOpenIdDataForUser(
			@Parameter(description = "The Melnevo username") @PathParam("username") String username)
			throws StorageException {
		// A StorageException from opening or updating the index is not caught here; the method
		// declares it to its caller.
		OpenIdSessionIndex sessionIndex = openGlobalIndex(OpenIdSessionIndex.class);
		sessionIndex.removeDataByUsername(username);
		// Reached only when the removal returned without throwing.
		LOGGER.info("Deleted all OpenID data for user '{}' via debug service.", username);
	}
}
