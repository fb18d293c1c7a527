/*
 * Builds a semicolon-separated text report of the project's rollback log for an administrative GET
 * endpoint. One header row is written first. Then every entry from the project's RollbackLogIndex
 * gets one row, in the order the index returns them. The header and row writers must list fields
 * in the same sequence, including one column per commit tree node state, so that values line up
 * under their headings.
 */
package com.melnevo.service.system.scheduler.debug;

import com.melnevo.core.committree.ECommitTreeNodeState;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.impl.rollback.RollbackLogIndex;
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
 * Exposes the rollback log as a debugging report as CSV.
 */
@Path("api/projects/{project}/scheduler/debug/rollback-log.csv")
public class DebugRollbackLogService extends ApiBase {

	private static final String SEPARATOR = ";";

	/**
	 * Returns the rollback log as CSV.
	 */
	@GET
	@Operation(summary = "Get rollback log as CSV", description = "Returns rollback information as a CSV file.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getRollbackLogAsCsv() throws StorageException {
		StringBuilder builder = new StringBuilder();

		appendHeader(builder);

		for (RollbackLogIndex.RollbackLogEntry entry : openProjectIndex(RollbackLogIndex.class, null).getAllEntries()) {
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

		// Iterating values() gives one heading per enum constant in declaration order, matching
		// the per-state counts that appendEntry writes in the same loop order.
		for (ECommitTreeNodeState state : ECommitTreeNodeState.values()) {
			builder.append(SEPARATOR).append("Rolled back commits in state ").append(state);
		}

		builder.append(SEPARATOR).append("affected branch count");
		builder.append(SEPARATOR).append("affected branches");

		builder.append("\n");
	}

	private static void appendEntry(StringBuilder builder, RollbackLogIndex.RollbackLogEntry entry) {
		builder.append(entry.getTimestamp());
		builder.append(SEPARATOR).append(entry.getRollbackId());
		// The first column holds the raw epoch milliseconds; this column renders the same value
		// through Date.toString in the JVM's default time zone.
		builder.append(SEPARATOR).append(new Date(entry.getTimestamp()));
		// If the execution time is fractional, the cast drops the fraction, so 12.9 becomes 12.
		builder.append(SEPARATOR).append((long) entry.getExecutionTimeSeconds());
		builder.append(SEPARATOR).append(entry.getMinimalTimestamp());
		builder.append(SEPARATOR).append(new Date(entry.getMinimalTimestamp()));
		builder.append(SEPARATOR).append(entry.isPrecommitRollback());

		for (ECommitTreeNodeState state : ECommitTreeNodeState.values()) {
			builder.append(SEPARATOR).append(entry.getRolledBackStateCount().getValue(state));
		}

		builder.append(SEPARATOR).append(entry.getAffectedBranchCount());
		// Each branch becomes its own field, so a row has one trailing field per branch while the
		// header has a single "affected branches" heading; a row with no branches ends at the
		// count.
		entry.getAffectedBranches().forEach(branch -> builder.append(SEPARATOR).append(branch));

		builder.append("\n");
	}

}
