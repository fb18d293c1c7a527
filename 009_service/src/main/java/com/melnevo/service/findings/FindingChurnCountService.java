/*
 * REST endpoint that returns the finding churn count entries for the commits passed as query
 * parameters. It reads them from the finding churn count index and requires VIEW permission on the
 * project.
 */
package com.melnevo.service.findings;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** Return the amount of findings touched in it's commit */
@Path("api/projects/{project}/finding-churn/count")
public class FindingChurnCountService extends ApiBase {

	/**
	 * Commits are passed as repeated "commit" query parameters and gathered into one list.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(description = "This service provides access to the finding churn count.")
	public List<FindingChurnCount> getFindingChurnCount(
			@QueryParam("commit") List<UnresolvedCommitDescriptor> commits) throws StorageException {

		// Each unresolved descriptor is turned into a concrete commit before the index is asked,
		// so the index only ever sees resolved commits.
		List<CommitDescriptor> commitDescriptors = resolveCommits(commits);
		// Opened with a null history option and queried once for all commits together.
		return openProjectIndex(FindingChurnCountIndex.class, null).getEntries(commitDescriptors);
	}
}
