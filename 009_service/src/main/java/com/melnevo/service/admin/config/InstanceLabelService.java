/*
 * Serves the instance label stored in the global storage system as plain text, without requiring a
 * login.
 */
package com.melnevo.service.admin.config;

import com.melnevo.core.options.InstanceLabelOption;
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
 * Exposes an API to retrieve the server's {@link InstanceLabelOption}.
 */
@Path("api/instance-label")
public class InstanceLabelService extends ApiBase {

	@GET
	@Operation(summary = "Get instance label", description = "Allows to retrieve"
			+ " the server's instance label, as set in the admin settings.", tags = {
					"System" })
	@Produces(MediaType.TEXT_PLAIN)
	@RequiresNoLogin
	public String getInstanceLabel() {
		try {
			return InstanceLabelOption.getLabel(getGlobalStorageSystem());
		} catch (StorageException e) {
			// A storage failure becomes an HTTP 500 whose message carries the storage error text,
			// with the original exception kept as the cause.
			throw new InternalServerErrorException(
					"Could not retrieve the instance label from the database: " + e.getMessage(), e);
		}
	}
}
