/*
 * Looks up the processed commits recorded for one revision string in the project's revision index
 * and returns each distinct commit descriptor once, in the order the index returns them.
 */
package com.melnevo.service.repository;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** Resolves Melnevo timestamps {@link CommitDescriptor} for a given revision. */
@Path("api/projects/{project}/revision/{revision}/commits")
public class RepositoryTimestampByRevisionService extends ApiBase {

	@GET
	@Operation(summary = "Get melnevo commits", tags = {
			"Connectors" }, description = "Returns the melnevo commit representations for a given revision. As a revision can occur in multiple repositories, more than one commit may be returned.")
	@RequiresProjectPermission(value = EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_6)
	public List<CommitDescriptor> getCommitsForRevision(@PathParam("revision") String revision)
			throws StorageException {

		RepositoryRevisionIndex index = openProjectIndex(RepositoryRevisionIndex.class, null);
		// distinct() removes duplicates by equals() and keeps the first occurrence, so the index's
		// order is kept. Stream.toList() returns an unmodifiable list.
		return index.getProcessedCommits(revision).extractFirstList()
				.stream()
				.distinct()
				.toList();
	}


}
