/*
 * Describes a worker run that is logged only for a critical event. It passes fixed values to
 * ShortWorkerLog: not failed, zero log counts and input delta size 0. It adds a scheduling reason
 * and an optional rollback id, which extend both the filter criteria and the appended display
 * text.
 */
package com.melnevo.core.log.worker;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.log.LogCount;
import com.melnevo.core.log.LogEntryIdentifier;

import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/** Short worker log for critical events, carrying the scheduling reason and an optional rollback id. */
@IndexValueClass
public class ShortCriticalEventWorkerLog extends ShortWorkerLog {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	private final String schedulingReason;

	@JsonProperty
	private final @Nullable UUID rollbackId;

	public ShortCriticalEventWorkerLog(
			String workerId, InternalProjectId projectId, TriggerId<?> triggerId,
			LogEntryIdentifier identifier, long finishTime, CommitDescriptor analyzedCommit,
			String schedulingReason, @Nullable UUID rollbackId) {
		// Because hasFailed is passed as false, the inherited index log level is never raised to
		// FATAL for these entries.
		super(workerId, projectId, triggerId, identifier, finishTime, false, LogCount.ofZero(), analyzedCommit, 0);

		// The reason is stored after formatTimestampsAsDates rewrites it, so filtering and display
		// both use the rewritten text.
		this.schedulingReason = formatTimestampsAsDates(schedulingReason);
		this.rollbackId = rollbackId;
	}

	@Override
	protected Stream<String> getFilterCriteria() {
		// A missing rollback id contributes an empty string to the filter criteria, not null.
		return Stream.concat(super.getFilterCriteria(),
				Stream.of(schedulingReason, Optional.ofNullable(rollbackId).map(UUID::toString).orElse("")));
	}

	@Override
	protected void appendFields(StringBuilder builder) {
		super.appendFields(builder);
		// When the rollback id is null, StringBuilder.append prints it as "null" inside the
		// parentheses.
		builder.append(schedulingReason).append(" (").append(rollbackId).append(") ");
	}

}
