package com.melnevo.service.testgap;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/** Service to retrieve the test coverage partitions of a project across all branches. */
@Path("api/projects/{project}/test-coverage/line-based/partitions/all")
public class TgaCrossBranchPartitionsService extends ApiBase {

	/**
	 * Get the test coverage partitions of the project across all branches.
	 */
	@GET
	@Operation(summary = "Get all test coverage partitions", description = "Returns the all available test coverage " +
			"partitions of the project across all branches.", tags = { "Test Coverage" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<String> getAllCrossBranchPartitions() throws StorageException {

		// Opened with a null branch, so the partitions of all branches of the project are returned
		// rather than those of a single branch.
		ExternalAnalysisPartitionIndex partitionIndex = openProjectIndex(ExternalAnalysisPartitionIndex.class, null);
		return partitionIndex.getCoveragePartitions();
	}
}
