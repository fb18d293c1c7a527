/*
 * Serves a plain-text GET endpoint, limited to callers with administrative service access, that
 * dumps the project's repository revision index. The handler opens the index once and writes two
 * headed sections, known and processed revisions. A shared helper fills each section with one
 * formatted line per commit entry.
 */
package com.melnevo.service.repository.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Provides a debug dump of the repository revision index.
 */
@Path("api/projects/{project}/repository/debug/revision-index")
public class RepositoryRevisionDebugDumpService extends ApiBase {

	/** Dumps the known and processed revisions as plain text. */
	@GET
	@Operation(summary = "Prints the contents of the repository revision index.",
			description = "Prints the contents of the repository revision index.",
			tags = {"Debugging"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String printMergeRequestIndexContents() throws StorageException {
		// Both sections below read from this single opened index instance.
		RepositoryRevisionIndex repositoryRevisionIndex =
				getProjectStorageSystem().openProjectIndex(RepositoryRevisionIndex.class, null);

		StringBuilder builder = new StringBuilder();
		builder.append("Known Revisions\n");
		// No newline follows the underline, because the helper starts each entry with one, so an
		// empty section ends right at the underline.
		builder.append("===============");
		addEntriesToStringBuilder(builder, repositoryRevisionIndex.getAllKnownRepositoryRevisions());

		// The two leading newlines end the last line of the previous section and leave a blank
		// line before this header.
		builder.append("\n\nProcessed Revisions\n");
		builder.append("===============");
		addEntriesToStringBuilder(builder, repositoryRevisionIndex.getAllProcessedRevisions());
		return builder.toString();
	}

	/** Adds one line per entry in the provided list to the given builder. */
	private static void addEntriesToStringBuilder(StringBuilder builder,
												  PairList<CommitDescriptor,
														  RepositoryRevisionIndex.RevisionAndRepository> entries) {
		for (Pair<CommitDescriptor, RepositoryRevisionIndex.RevisionAndRepository> entry : entries) {
			builder.append("\n");
			// For an entry pairing commit C with repository R at revision V, this appends "R > V
			// -> C", using each part's string form.
			builder.append(String.format("%s > %s -> %s", entry.getSecond().repositoryIdentifier(),
					entry.getSecond().revision(),
					entry.getFirst()));
		}
	}
}
