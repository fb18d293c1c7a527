package com.melnevo.service.findings;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Service to get findings from finding ids.
 */
public interface IFindingsServiceApi {

	/**
	 * Retrieves a finding by its id
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get finding",
			description = "Retrieves a finding by its ID.",
			tags = "Findings"
	)
	@PublicApi(since = EMelnevoVersion.VERSION_5_3_0)
	TrackedFinding getFinding(@PathParam("id") String id,
							  @QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commitDescriptor) throws StorageException;

	/**
	 * Retrieves a finding by its id including the introduction and removal information
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get finding with diff information",
			description = "Retrieves a finding by its ID with additional information on when and where the finding " +
					"was introduced or removed.",
			tags = "Findings"
	)
	@PublicApi(since = EMelnevoVersion.VERSION_5_3_0)
	@Path("with-diff-info")
	FindingsIntroductionRemovalServiceBase.TrackedFindingWithDiffInfo getFindingWithDiffInfo(@PathParam("id") String id,
															@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commitDescriptor) throws StorageException;

	/** Returns all sibling findings of the given finding. Only searches for siblings in the same findings partition. The finding
	 * with the given finding id is not included in the list.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get sibling findings",
			description = "Returns all sibling findings of the given finding. Only searches for siblings in the same " +
					"findings partition. The finding with the given finding id is not included in the list.",
			tags = "Findings"
	)
	@Path("siblings")
	List<TrackedFinding> getFindingSiblings(@PathParam("id") String id,
										   @QueryParam("t") UnresolvedCommitDescriptor commitDescriptor
	) throws StorageException;

}
