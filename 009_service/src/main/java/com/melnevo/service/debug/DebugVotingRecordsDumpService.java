/*
 * Administrator-only text endpoint that dumps every voting record of a project's voting record
 * index. DebugDumpServiceBase drives the request, and generateDump supplies the lines, one per
 * stored record.
 */
package com.melnevo.service.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.io.PrintWriter;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Service to list all voting records for a project.
 */
@Path("api/projects/{project}/debug/voting-records")
public class DebugVotingRecordsDumpService extends DebugDumpServiceBase {

	/** Returns the voting records for a project. */
	@GET
	@Operation(summary = "Get voting records", description = "Returns the voting records for a project.", tags =
			"Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getVotingRecords() throws StorageException {
		// The base class produces the response text, using the content that generateDump below
		// writes.
		return getDebugDumpResults();
	}

	/**
	 * Hook from DebugDumpServiceBase; everything written to the writer becomes part of the
	 * response.
	 */
	@Override
	protected void generateDump(PrintWriter writer) throws StorageException {
		VotingRecordIndex votingRecordIndex = openProjectIndex(VotingRecordIndex.class, null);
		PairList<CommitDescriptor, VotingRecord> allRecordings = votingRecordIndex.getAllRecords();
		// Each line is the commit, a colon, then the whole pair's string form, so the commit
		// appears twice per line.
		allRecordings.forEach(entry -> {
			writer.print(entry.getFirst().toString());
			writer.print(": ");
			writer.println(entry.toString());
		});
	}
}
