package com.melnevo.service.admin.sap;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.EComplexPermission;
import com.melnevo.service.framework.authorization.RequiresComplexPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Web service for getting all SAP connection identifiers, exact name and characteristics can vary based on the actual
 * implementation of the SAP connection.
 */
@Path("api/sap-connection-identifiers")
public class SapConnectionService extends ApiBase {

	/**
	 * Returns a list of SAP connection identifiers that are currently configured for this instance.
	 */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_6_4_0)
	@Operation(summary = "Get all existing SAP connection identifiers.", description = "Returns all SAP"
			+ " connection identifiers configured in the instance.", tags = {"SAP", "System"})
	@RequiresComplexPermission(EComplexPermission.MAY_CONFIGURE_PROJECTS)
	public List<String> getAllSapSystemConnectionIdentifiers() throws StorageException {
		// The keys of getAllInstances are full descriptors. Only the text after the last '/' is
		// exposed as the identifier.
		ServerOptionIndex serverOptionIndex = getIndexLayer().openGlobalIndex(ServerOptionIndex.class);
		// Two descriptors with the same last segment appear twice, because the keys are mapped
		// without removing duplicates.
		return CollectionUtils.map(AbapSystemDescription.getAllInstances(serverOptionIndex).keySet(),
				sapConnectionDescriptor -> StringUtils.getLastPart(sapConnectionDescriptor, '/'));
	}
}
