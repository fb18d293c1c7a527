/*
 * Hidden from the OpenAPI documentation, these admin-only endpoints expose the Radar entity
 * name-to-id mapping index. GET returns the index contents as a name-to-id map, read through
 * RadarEntityNameIdMappingIndex. DELETE empties the store opened by its name directly from the
 * global storage system.
 */
package com.melnevo.service.issues.radar.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.issues.radar.cache.RadarEntityNameIdMappingIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

@Path("api/radar/debug/component-id-index")
@Hidden
public class DebugRadarComponentIdIndexService extends ApiBase {

	@GET
	@Operation(summary = "Returns all the stored keys", tags = {"Debugging"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public Map<String, Long> getCacheInformation() throws StorageException {
		RadarEntityNameIdMappingIndex index = openGlobalIndex(RadarEntityNameIdMappingIndex.class);
		return index.getIndexContents();
	}

	@DELETE
	@Operation(summary = "Clears the component ID index", tags = {"Debugging"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void clearIndex() throws StorageException {
		// This clears the raw store by name and bypasses the index class that the GET endpoint
		// reads from.
		StorageUtils.clearStore(getGlobalStorageSystem().openStore("rdr-entity-id-mapping"));
	}

}
