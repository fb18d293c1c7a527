/*
 * Admin-only debug endpoint that prints a project's VotingRecordIndex as plain text. The GET
 * delegates to the inherited dump helper, which relies on the generateDump override. That override
 * opens the index, reads every record, and writes one line per commit and its voting record.
 */
package com.melnevo.service.merge_request.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;
import com.melnevo.service.base.debug.DebugDumpServiceBase;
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
 * Debugging service to view the current contents of the
 * {@link VotingRecordIndex}.
 */
@Path("api/projects/{project}/merge-requests/debug/voting-records")
public class DebugVotingRecordsDumpService extends DebugDumpServiceBase {
	/**
	 * Returns the entire VotingRecordIndex contents (for a given project).
	 */
	@GET
	@Operation(summary = "Get voting records", description = "Returns the voting records for a project.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getVotingRecords() throws StorageException {
		return getDebugDumpResults();
	}

	/**
	 * An empty index produces empty output, because no header is written.
	 */
	@Override
	protected void generateDump(PrintWriter writer) throws StorageException {
		VotingRecordIndex votingRecordIndex = openProjectIndex(VotingRecordIndex.class, null);
		// Records come back as pairs of commit descriptor and voting record, in the order the
		// index returns them.
		PairList<CommitDescriptor, VotingRecord> allRecordings = votingRecordIndex.getAllRecords();
		allRecordings.forEach(entry -> {
			// The line is "commit: record", both rendered via their toString forms.
			writer.print(entry.getFirst().toString());
			writer.print(": ");
			writer.println(entry.getSecond());
		});
	}
}
