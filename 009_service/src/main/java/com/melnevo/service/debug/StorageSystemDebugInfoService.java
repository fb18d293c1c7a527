/*
 * Returns administrator-only plain-text details about the raw storage system. It asks the storage
 * provider for an optional info capability. When the storage system does not offer it, a fixed
 * message comes back instead of an error.
 */
package com.melnevo.service.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IStorageInfoCapability;

/**
 * Provides information about the state of the storage system, if the storage system supports this.
 */
@Path("api/debug/storage-system")
public class StorageSystemDebugInfoService extends ApiBase {

	/** GET debug info */
	@GET
	@RequiresGlobalPermission({ EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES })
	@Operation(summary = "Get storage system debug info", description = "Provides debug information about the storage system", tags = {
			"Debugging" })
	@Produces("text/plain")
	public String getStorageInfo() throws StorageException {
		// The capability is looked up by interface type, and an empty Optional means this storage
		// system does not support it.
		Optional<IStorageInfoCapability> storageInfo = serviceInfo.getIndexLayer().getRawStorageSystemProvider()
				.getCapability(IStorageInfoCapability.class);
		// This check is needed because calling get() on an empty Optional would throw
		// NoSuchElementException.
		if (storageInfo.isEmpty()) {
			return "Info capability not supported by the storage system!";
		}
		return storageInfo.get().getStorageInfo();
	}
}
