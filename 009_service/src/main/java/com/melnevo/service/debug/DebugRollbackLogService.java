/*
 * Builds a semicolon-separated CSV with one row per entry in the project's rollback log. A header
 * row comes first, then appendEntry adds a row for each entry from RollbackLogIndex. appendHeader
 * and appendEntry emit the same columns in the same order. Both loop over
 * ECommitTreeNodeState.values(), so a new state adds a column to the header and to every row
 * alike. The last column is followed by one field per affected branch, so its width varies per
 * row.
 */
package com.melnevo.service.debug;

import com.melnevo.core.committree.ECommitTreeNodeState;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.impl.rollback.RollbackLogIndex;
import com.melnevo.core.runtime.impl.rollback.RollbackLogIndex.RollbackLogEntry;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.Date;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Service that can be used to access rollback information as csv.
 *
 * @see RollbackLogIndex
 */
@Path("api/projects/{project}/debug/rollback-log.csv")
public class DebugRollbackLogService extends ApiBase {

	/**
	 * Placed between every pair of fields in both the header and the rows.
	 */
	private static final String SEPARATOR = ";";

	/**
	 * Returns information about all rollbacks executed since the index storing the rollback information was created.
	 */
	@GET
	@Operation(summary = "Get rollback log as CSV", description = "Returns rollback information as a CSV file.", tags = {
			"Debugging" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getRollbackLogAsCsv() throws StorageException {
		StringBuilder builder = new StringBuilder();
		// The header is written before the index is opened, so it is part of every response,
		// including one with no entries.
		appendHeader(builder);
		RollbackLogIndex rollbackLogIndex = openProjectIndex(RollbackLogIndex.class, null);
		for (RollbackLogEntry entry : rollbackLogIndex.getAllEntries()) {
			appendEntry(builder, entry);
		}
		return builder.toString();
	}

	private static void appendHeader(StringBuilder builder) {
		builder.append("timestamp of execution");
		builder.append(SEPARATOR).append("rollback ID");
		builder.append(SEPARATOR).append("formatted timestamp of execution");
		builder.append(SEPARATOR).append("execution time of rollback (sec)");
		builder.append(SEPARATOR).append("minimal rollback timestamp");
		builder.append(SEPARATOR).append("formatted minimal rollback timestamp");
		builder.append(SEPARATOR).append("precommit rollback");
		// One column per enum constant in declaration order; this must mirror the loop in
		// appendEntry or values land under the wrong headings.
		for (ECommitTreeNodeState state : ECommitTreeNodeState.values()) {
			builder.append(SEPARATOR).append("Rolled back commits in state ").append(state);
		}
		builder.append(SEPARATOR).append("affected branch count");
		// Only one heading covers the branches, while each branch becomes its own field, so a row
		// with three branches has two more fields than the header.
		builder.append(SEPARATOR).append("affected branches");
		builder.append("\n");
	}

	private static void appendEntry(StringBuilder builder, RollbackLogEntry entry) {
		builder.append(entry.getTimestamp());
		builder.append(SEPARATOR).append(entry.getRollbackId());
		// Timestamps appear twice, as raw milliseconds and as Date's string form, which uses the
		// server's default time zone.
		builder.append(SEPARATOR).append(new Date(entry.getTimestamp()));
		builder.append(SEPARATOR).append(entry.getExecutionTimeSeconds());
		builder.append(SEPARATOR).append(entry.getMinimalTimestamp());
		builder.append(SEPARATOR).append(new Date(entry.getMinimalTimestamp()));
		builder.append(SEPARATOR).append(entry.isPrecommitRollback());
		for (ECommitTreeNodeState state : ECommitTreeNodeState.values()) {
			// Writes the number of rolled-back commits counted for each state, in the same order
			// as the header's state columns.
			builder.append(SEPARATOR).append(entry.getRolledBackStateCount().getValue(state));
		}
		builder.append(SEPARATOR).append(entry.getAffectedBranchCount());
		// Example: branches "main" and "dev" append ";main;dev"; with no branches the row ends
		// right after the branch count.
		entry.getAffectedBranches().forEach(branch -> builder.append(SEPARATOR).append(branch));
		builder.append("\n");
	}
}
