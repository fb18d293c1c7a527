/*
 * Reports as plain text whether the shadow mode option is enabled in the global storage system,
 * without requiring a login.
 */
package com.melnevo.service.admin.config;

import com.melnevo.core.options.ShadowModeOption;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Exposes an API to get whether the server is in shadow mode.
 */
@Path("api/shadow-mode")
public class ShadowModeService extends ApiBase {

	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@Operation(summary = "Get shadow mode state", description = "Allows to determine whether"
			+ " the server is in shadow mode state or not.")
	@RequiresNoLogin
	public boolean getShadowModeState() {
		try {
			return ShadowModeOption.isShadowModeEnabled(getGlobalStorageSystem());
		} catch (StorageException e) {
			// A storage failure is turned into an HTTP 500 carrying the storage message and the
			// original exception as the cause, instead of an answer of false.
			throw new InternalServerErrorException(
					"Could not retrieve the shadow mode setting from the database: " + e.getMessage(), e);
		}
	}
}
