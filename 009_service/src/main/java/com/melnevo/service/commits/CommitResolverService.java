/*
 * Exposes a GET endpoint that turns a commit string from the URL path into a resolved
 * CommitDescriptor. The string is a millisecond timestamp, optionally prefixed by a branch name
 * and a colon. JAX-RS parameter binding converts the path segment into an
 * UnresolvedCommitDescriptor, and resolution is delegated to the inherited resolve.
 */
package com.melnevo.service.commits;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Resolves commit descriptor strings to proper commits.
 */
@Path("api/projects/{project}/commit-resolver/{unresolvedCommit}")
public class CommitResolverService extends ApiBase {

	@GET
	@Operation(
			description = "Returns the a resolved commit Descriptor for the given commit descriptor string."
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public CommitDescriptor resolveCommit(@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
										  @PathParam("unresolvedCommit") UnresolvedCommitDescriptor unresolvedCommit) throws StorageException {
		return resolve(unresolvedCommit);
	}

}
