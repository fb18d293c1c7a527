/*
 * Returns a plain-text description of the raw storage system for administrators, taken from the
 * storage provider's optional IStorageInfoCapability.
 */
package com.melnevo.service.system.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IStorageInfoCapability;

@Path("api/system/debug/storage")
public class StorageSystemDebugInfoService extends ApiBase {

	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get storage system debug info", description = "Provides debug information about the storage system.", tags = {
			"Debugging"})
	@Produces(MediaType.TEXT_PLAIN)
	public String getStorageInfo() throws StorageException {
		Optional<IStorageInfoCapability> storageInfoCapability = serviceInfo.getIndexLayer().getRawStorageSystemProvider()
				.getCapability(IStorageInfoCapability.class);
		// A storage system without the capability gets a normal text reply instead of an error, so
		// the caller receives an HTTP 200 carrying this message.
		if (storageInfoCapability.isEmpty()) {
			return "Info capability not supported by the storage system!";
		}
		return storageInfoCapability.get().getStorageInfo();
	}
}
