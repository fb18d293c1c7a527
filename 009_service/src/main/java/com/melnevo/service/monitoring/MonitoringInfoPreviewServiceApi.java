/*
 * Declares the GET contract for the monitoring preview, open only to callers holding the
 * administrative-services global permission and documented under the OpenAPI Monitoring tag; the
 * implementing class supplies the path.
 */
package com.melnevo.service.monitoring;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;

import org.solmerio.engine.persistence.store.StorageException;

/** Returns a preview of the data we send to our monitoring back-end. */
public interface MonitoringInfoPreviewServiceApi {

	/**
	 * A StorageException raised while reading the index reaches the caller unchanged.
	 */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(
			summary = "Returns a preview of the data we would send",
			description = "Returns a the preview of the data we would send to our monitoring back-end.",
			tags = "Monitoring"
	)
	String getMonitoringPreview() throws StorageException;
}
