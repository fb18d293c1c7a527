/*
 * Admin-only debug endpoints for a project's postponed votes. They list every stored vote as plain
 * text, wipe the whole store, or add a vote for one merge request. Each request opens the
 * project's PostponedVotingIndex. The delete works on the underlying store directly instead of
 * going through that index.
 */
package com.melnevo.service.merge_request.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.merge_request.voting.PostponedVotingIndex;
import com.melnevo.service.base.debug.DebugDumpServiceBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.io.PrintWriter;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Debug Services relating to the {@link PostponedVotingIndex}. */
@Path("api/projects/{project}/merge-requests/debug/postponed-votes")
public class DebugPostponedVotesService extends DebugDumpServiceBase {

	/** Generates a debug dump of the postponed votes in a melnevo Project */
	@GET
	@Operation(summary = "Get postponed votes", description = "Returns all postponed votes for merge requests in the " +
			"project.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getMergeRequestsWithPostponedVotes() throws StorageException {
		// Delegates to the inherited dump helper. This class's own output comes from its
		// generateDump override.
		return getDebugDumpResults();
	}

	/**
	 * Writes a fixed two-line header, then one line per postponed vote. An empty index yields only
	 * the header.
	 */
	@Override
	protected void generateDump(PrintWriter writer) throws StorageException {
		PostponedVotingIndex postponedVotingIndex = openProjectIndex(PostponedVotingIndex.class, null);
		writer.println("# Postponed Votes:");
		writer.println("===========================");
		// Each vote is printed through println(Object), so its line is whatever the vote's
		// toString returns.
		postponedVotingIndex.getAllPostponedVotes().forEach(writer::println);
	}

	/** Clear all stored postponed votes in the project */
	@DELETE
	@Operation(summary = "Clear the entire PostponedVotingIndex", description = "Deletes all stored postponed votes " +
			"in the project by clearing the entire PostponedVotingIndex.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void clearIndex() throws StorageException {
		// The store is addressed by its literal name rather than through the index. This name has
		// to stay in step with the store the index reads, or a DELETE will not affect what the GET
		// lists.
		StorageUtils.clearStore(getProjectStorageSystem().openStore("postponed-votes"));
	}

	/** Adds a postponed vote for the given merge request in the {@link PostponedVotingIndex} */
	@POST
	@Path("{mergeRequestIdentifier}")
	@Operation(summary = "Record postponed vote", description = "Adds a postponed vote for the given merge request in" +
			" the PostponedVotingIndex.")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void addPostponedVote(@PathParam("mergeRequestIdentifier") MergeRequestIdentifier mergeRequestIdentifier)
			throws StorageException {
		PostponedVotingIndex postponedVotingIndex = openProjectIndex(PostponedVotingIndex.class, null);
		// Adds the vote for the identifier converted from the path segment. No check is made here
		// on whether the merge request exists.
		postponedVotingIndex.addPostponedVote(mergeRequestIdentifier);
	}

}
