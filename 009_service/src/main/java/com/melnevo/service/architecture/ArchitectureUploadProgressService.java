/*
 * Offers a read-only endpoint that reports architecture uploads still pending analysis, as a map
 * from String keys to upload types computed by ArchitectureAssessmentUtils.
 */
package com.melnevo.service.architecture;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Map;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * REST API to query the progress of architecture uploads in process.
 */
@Path("api/projects/{project}/architecture-analysis-progress")
public class ArchitectureUploadProgressService extends ApiBase {

	/**
	 * Requires only VIEW permission, not EDIT_ARCHITECTURES. The t parameter is converted by
	 * determineHistoryOption before the lookup, which reads from the project's storage system.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get architecture analysis progress.", description = "Returns pending architecture uploads.", tags = {
			"Architecture"})
	public Map<String, ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType> getPendingArchitectureUploads(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit
	) throws StorageException {
		return ArchitectureAssessmentUtils.getUploadsInProgress(getProjectStorageSystem(),
				determineHistoryOption(commit));
	}
}
