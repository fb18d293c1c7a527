/*
 * Serves an administrator-only plain-text dump of one project's repository revision index. The GET
 * handler opens the index and writes two fixed sections, known revisions then processed revisions,
 * into one StringBuilder. A static helper appends each commit-to-revision pair of a section as its
 * own line.
 */
package com.melnevo.service.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Prints the contents of the repository revision index.
 */
@Path("api/projects/{project}/debug/repository-revision-index")
public class RepositoryRevisionDebugDumpService extends ApiBase {

	@GET
	@Operation(summary = "Prints the contents of the repository revision index.", description = "Prints the contents of the repository revision index.", tags = {
			"Debugging" })
	@RequiresGlobalPermission({ EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES })
	@Produces("text/plain")
	public String printMergeRequestIndexContents() throws StorageException {
		RepositoryRevisionIndex repositoryRevisionIndex = getProjectStorageSystem()
				.openProjectIndex(RepositoryRevisionIndex.class, null);
		StringBuilder builder = new StringBuilder();
		builder.append("Known Revisions\n").append("===============");
		addEntriesToStringBuilder(builder, repositoryRevisionIndex.getAllKnownRepositoryRevisions());

		// The leading blank line separates this section from the last known-revision entry, which
		// ends without a newline.
		builder.append("\n\nProcessed Revisions\n").append("===============");
		addEntriesToStringBuilder(builder, repositoryRevisionIndex.getAllProcessedRevisions());
		return builder.toString();
	}

	/**
	 * Each entry is written on its own line starting with a newline, so the heading underline ends
	 * up on a line of its own. An empty list leaves the heading with nothing after it.
	 */
	private static void addEntriesToStringBuilder(StringBuilder builder,
			PairList<CommitDescriptor, RepositoryRevisionIndex.RevisionAndRepository> entries) {
		for (Pair<CommitDescriptor, RepositoryRevisionIndex.RevisionAndRepository> entry : entries) {
			builder.append("\n");
			// For example, repository identifier r1, revision abc and commit c gives the line "r1
			// > abc -> c", so the revision and repository come first and the commit descriptor
			// last.
			builder.append(
					String.format("%s > %s -> %s", entry.getSecond().repositoryIdentifier(), entry.getSecond().revision(),
							entry.getFirst()));
		}
	}
}
