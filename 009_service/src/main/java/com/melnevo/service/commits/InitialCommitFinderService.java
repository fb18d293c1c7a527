/*
 * GET endpoint that resolves the branch named or implied by the path's commit descriptor. With a
 * uniformPath it returns the oldest commit on that branch touching that file, and without one it
 * returns the branch's first listed commit. It opens the commit descriptor index and the
 * repository log file index, resolves the unresolved descriptor against project storage, and loads
 * every commit of the branch. The query parameter then decides which lookup answers.
 */
package com.melnevo.service.commits;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Resource that receives requests for the initial commit that added the current file
 */
@Path(value = "api/projects/{project}/initial-commit-finder/{unresolvedCommit}")
public class InitialCommitFinderService extends ApiBase {

	@GET
	@Operation(description = "Returns the initial commit which added the file at the given path.")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@ApiResponse(responseCode = "204", description = "If there is no commit known for the given branch")
	public CommitDescriptor findInitialCommit(
			@PathParam(value = "unresolvedCommit") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor unresolvedCommitDescriptor,
			@QueryParam(value = "uniformPath") @Parameter(description = "The path of the file") String uniformPath)
			throws StorageException {
		// Both indexes are opened on every request, so a failure in either surfaces as
		// StorageException before any lookup runs.
		CommitDescriptorIndex commitDescriptorIndex = this
				.<CommitDescriptorIndex>openProjectIndex(CommitDescriptorIndex.class, null);
		RepositoryLogFileIndex repositoryLogFileIndex = this
				.<RepositoryLogFileIndex>openProjectIndex(RepositoryLogFileIndex.class, null);

		// Turns the timestamp, optionally prefixed with "branch:", into a concrete descriptor.
		// Only its branch name is used below, so the timestamp itself does not narrow the commits
		// considered.
		CommitDescriptor commitDescriptor = UnresolvedCommitDescriptorUtils
				.resolve(unresolvedCommitDescriptor, () -> getProjectStorageSystem());

		// The full commit list of the branch is the candidate set for both cases below.
		List<ParentedCommitDescriptor> commitsOnBranch = commitDescriptorIndex
				.getCommitsForBranch(commitDescriptor.getBranchName());
		if (uniformPath != null) {
			// The search for the oldest commit touching the path is delegated to the file index,
			// restricted to the branch's commits.
			return repositoryLogFileIndex.getOldestCommitForPath(commitsOnBranch, uniformPath);
		} else if (!commitsOnBranch.isEmpty()) {
			// The first element in the order the index returns it; no sorting is done here.
			return commitsOnBranch.get(0);
		}
		// Reached only with no path and an empty branch; the declared 204 response covers this
		// null result.
		return null;
	}

}
