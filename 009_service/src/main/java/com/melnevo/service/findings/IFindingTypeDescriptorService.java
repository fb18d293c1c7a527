package com.melnevo.service.findings;

import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.POST;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Service to get finding descriptions from finding IDs.
 */
public interface IFindingTypeDescriptorService {
	/**
	 * Retrieves finding descriptions of findings based on their findingTypeIds of a project.
	 * You can use the {@code FindingTypeDescription} to display finding names in the UI to users instead of
	 * finding type IDs.
	 *
	 * @param findingTypeIds The IDs of finding types to get descriptions for
	 * @return List of finding descriptions
	 */
	@POST
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_6_5_0)
	@Operation(summary = "Get finding descriptions",
			description = "Returns user readable finding names and descriptions for given finding type IDs")
	List<FindingTypeDescription> getFindingTypeDescriptions(
			@RequestBody(required = true) List<String> findingTypeIds) throws StorageException;
}
